/*
 * Checks CallerCookies.refresh, which adjusts a retry's cookies and Cookie headers after a
 * redirect answer carries Set-Cookie. Each request sends cookie c=1 plus a Cookie header, and the
 * retry is a copy pointed at the next URL. The result prints as the retry's cookie list followed
 * by its Cookie header values.
 */
package org.asynchttpclient.netty.handler.intercept;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.DefaultCookie;

import java.util.stream.Collectors;

import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.asynchttpclient.uri.Uri;
import org.junit.jupiter.api.Test;

class CallerCookiesTest {

    /**
     * Without a Path attribute, a Set-Cookie answered here has the default path /x. So /x/next
     * lies inside it and /other does not.
     */
    private static final Uri ANSWERED = Uri.create("http://a.test/x/page");
    private final CookieStore store = new ThreadSafeCookieStore();

    /** The retry's cookies and Cookie headers, after a refresh for the answer {@code setCookie} toward {@code next}. */
    private String refresh(String setCookie, String next, String cookieHeader) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FOUND);
        response.headers().add(HttpHeaderNames.SET_COOKIE, setCookie);
        Request request = new RequestBuilder().setUrl(ANSWERED.toUrl()).addCookie(new DefaultCookie("c", "1"))
                .setHeader(HttpHeaderNames.COOKIE, cookieHeader).build();
        RequestBuilder retry = request.toBuilder().setUrl(next);
        CallerCookies.refresh(retry, request, response, store, Uri.create(next), ClientCookieDecoder.STRICT);
        Request built = retry.build();
        return built.getCookies().stream().map(cookie -> cookie.name() + '=' + cookie.value()).collect(Collectors.toList())
                + " " + built.getHeaders().getAll(HttpHeaderNames.COOKIE);
    }

    @Test
    void anExpiryScopedToTheAnsweredUriRemovesTheCookieAndItsPairElsewhereToo() {
        // The expiry strips c from the cookie list and from the header even though /other lies
        // outside /x, and d=2 stays.
        assertEquals("[] [d=2]", refresh("c=; Max-Age=0", "http://a.test/other", "c=1; d=2"));
        // With c as the only pair, the Cookie header goes away entirely.
        assertEquals("[] []", refresh("c=; Max-Age=0", "http://a.test/other", "c=1"));
    }

    @Test
    void aSetCookieReplacesOnlyTheValueTheStoreForTheNextTargetHolds() {
        // The store is still empty, so c=new changes nothing.
        assertEquals("[c=1] [c=1; d=2]", refresh("c=new", "http://a.test/x/next", "c=1; d=2"));
        store.add(ANSWERED, new DefaultCookie("c", "new"));
        // Now the store holds c=new on a path the next target matches. The cookie takes that
        // value, and c=1 leaves the header.
        assertEquals("[c=new] [d=2]", refresh("c=new", "http://a.test/x/next", "c=1; d=2"));
    }

    @Test
    void aSetCookieOutsideTheNextTargetsDomainOrPathReplacesNothing() {
        store.add(Uri.create("http://a.test/"), new DefaultCookie("c", "new"));
        // The root-path c=new in the store matches /y, but Path=/x and Domain=b.test each rule out
        // the next target.
        assertEquals("[c=1] [c=1]", refresh("c=new; Path=/x", "http://a.test/y", "c=1"));
        assertEquals("[c=1] [c=1]", refresh("c=new; Domain=b.test", "http://a.test/y", "c=1"));
    }
}
