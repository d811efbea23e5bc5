/*
 * Checks StoreCookies.rebind, which merges cookies held in a CookieStore into a request. Cookies
 * taken from the store come back marked, a marked cookie gives way to the store's current one, and
 * a cookie the request set itself keeps priority.
 */
package org.asynchttpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;

import java.util.List;

import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.asynchttpclient.uri.Uri;
import org.junit.jupiter.api.Test;

class StoreCookiesTest {

  private final CookieStore store = new ThreadSafeCookieStore();

  private static Request request(String url, Cookie... cookies) {
    return new RequestBuilder().setUrl(url).setCookies(List.of(cookies)).build();
  }

  private static String names(Request request) {
    StringBuilder names = new StringBuilder();
    for (Cookie cookie : request.getCookies()) {
      // A marked cookie prints with a trailing star, so the expected strings show which cookies
      // came from the store.
      names.append(cookie.name()).append('=').append(cookie.value()).append(StoreCookies.isMarked(cookie) ? "* " : " ");
    }
    return names.toString().trim();
  }

  @Test
  void rebindReplacesMarkedCookiesAndLetsTheRequestsOwnWin() {
    store.add(Uri.create("http://a.test/"), new DefaultCookie("s", "new"));
    store.add(Uri.create("http://a.test/"), new DefaultCookie("id", "stored"));
    store.add(Uri.create("http://a.test/"), new DefaultCookie("ID", "stored"));
    Request request = request("http://a.test/", StoreCookies.mark(new DefaultCookie("s", "old")), new DefaultCookie("id", "mine"));

    // Marked s=old gives way to stored s=new, and unmarked id=mine beats stored id. ID differs
    // from id by case, so it is added marked after the request's own cookies.
    assertEquals("id=mine s=new* ID=stored*", names(StoreCookies.rebind(request, null, store)));
  }

  @Test
  void rebindDoesNotReAddWhatThePreviousHopToSameBaseSentMarked() {
    store.add(Uri.create("http://a.test/"), new DefaultCookie("s", "1"));
    Request previous = request("http://a.test/", StoreCookies.mark(new DefaultCookie("s", "1")));
    Request request = request("http://a.test/next");

    // The previous hop to the same base already sent s=1 marked, so rebind adds nothing and
    // returns the same request object.
    assertSame(request, StoreCookies.rebind(request, previous, store));
    Request otherBase = request("http://a.test:8080/");
    // Port 8080 makes a different base, so s=1 is added again, marked.
    assertEquals("s=1*", names(StoreCookies.rebind(otherBase, previous, store)));
    Request nothingStored = request("http://b.test/", new DefaultCookie("x", "1"));
    // The store holds nothing for b.test, so the request comes back unchanged.
    assertSame(nothingStored, StoreCookies.rebind(nothingStored, null, store));
  }
}
