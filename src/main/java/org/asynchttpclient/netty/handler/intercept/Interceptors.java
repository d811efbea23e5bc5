package org.asynchttpclient.netty.handler.intercept;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.uri.Uri;
import org.jetbrains.annotations.Nullable;

/**
 * Decide whether a response head asks for a retry, and build it from the request as it was
 * sent, with the cookies {@link CallerCookies} derives when there is a store.
 */
public final class Interceptors {

    private static final Set<Integer> REDIRECTS = Set.of(301, 302, 303, 307, 308);

    private Interceptors() {
        // static utility; not instantiable
    }

    /** The request that follows a redirect with a {@code Location}, else null. */
    @Nullable
    public static Request redirect(Request request, HttpResponse response, @Nullable CookieStore cookieStore,
            ClientCookieDecoder cookieDecoder) {
        String location = response.headers().get(HttpHeaderNames.LOCATION);
        if (location == null || !REDIRECTS.contains(response.status().code())) {
            return null;
        }
        Uri next = request.getUri().resolve(location);
        RequestBuilder retry = request.toBuilder().setUrl(next.toUrl());
        if (response.status().code() == 303) {
            retry.setMethod("GET");
        }
        if (cookieStore != null) {
            CallerCookies.refresh(retry, request, response, cookieStore, next, cookieDecoder);
        }
        return retry.build();
    }

    /**
     * The request that answers a Basic challenge with the URI's user info, else null; a request that
     * already carries an {@code Authorization} is not retried.
     */
    @Nullable
    public static Request unauthorized(Request request, HttpResponse response, @Nullable CookieStore cookieStore,
            ClientCookieDecoder cookieDecoder) {
        String userInfo = request.getUri().getUserInfo();
        if (response.status().code() != 401 || userInfo == null
                || request.getHeaders().contains(HttpHeaderNames.AUTHORIZATION)
                || response.headers().getAll(HttpHeaderNames.WWW_AUTHENTICATE).stream()
                        .noneMatch(challenge -> challenge.regionMatches(true, 0, "Basic", 0, 5))) {
            return null;
        }
        RequestBuilder retry = request.toBuilder().setHeader(HttpHeaderNames.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8)));
        if (cookieStore != null) {
            CallerCookies.refresh(retry, request, response, cookieStore, cookieDecoder);
        }
        return retry.build();
    }
}
