package org.asynchttpclient.netty.handler.intercept;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.Cookie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.StoreCookies;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.uri.Uri;
import org.asynchttpclient.util.HttpUtils;

/**
 * Derives the cookie state of a redirect/auth retry from the caller's original
 * request.
 *
 * <p>Cookies the response replaced are dropped. A name counts as replaced when
 * the response carries a {@code Set-Cookie} for it that either expires it
 * (scoped to the answered or the next target) or scopes to the next target and
 * holds the value the {@link CookieStore} now has for it. Everything else the
 * caller set is carried to the retry, and cookies from the store that are not
 * already present are appended.
 */
final class CallerCookies {

    private CallerCookies() {
        // static utility; not instantiable
    }

    /**
     * The caller's cookies minus {@link StoreCookies#isMarked marked} ones and
     * those whose name the response replaced.
     */
    private static List<Cookie> of(List<Cookie> cookies, Set<String> setByResponse) {
        if (cookies.isEmpty()) {
            // Returns the caller's list itself rather than a copy.
            return cookies;
        }
        List<Cookie> callers = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            // Marked cookies came from the store on an earlier refresh; they are dropped here and
            // re-added fresh from the store at the end of refresh.
            if (!StoreCookies.isMarked(cookie)
                    && !setByResponse.contains(cookie.name().toLowerCase(Locale.ROOT))) {
                callers.add(cookie);
            }
        }
        return callers;
    }

    /**
     * The lower-cased names the response replaced: an expiring {@code Set-Cookie}
     * scoped to {@code current} or {@code next}, or a {@code Set-Cookie} scoped to
     * {@code next} whose value {@code nextCookies} holds.
     */
    private static Set<String> replacedNames(HttpResponse response, List<Cookie> nextCookies, Uri current, Uri next,
            ClientCookieDecoder cookieDecoder) {
        Set<String> setByResponse = new HashSet<>();
        for (String header : response.headers().getAll(HttpHeaderNames.SET_COOKIE)) {
            Cookie cookie;
            try {
                cookie = cookieDecoder.decode(header);
            } catch (IllegalArgumentException e) { // skip malformed Set-Cookie headers
                continue;
            }
            if (cookie == null) {
                continue;
            }
            String name = cookie.name().toLowerCase(Locale.ROOT);
            // Netty uses Long.MIN_VALUE for "no Max-Age", so only an explicit Max-Age of zero or
            // less counts as expiring; a plain session cookie falls through to the value check.
            if (cookie.maxAge() != Long.MIN_VALUE && cookie.maxAge() <= 0) {
                // An expiring cookie only counts where it is in scope.
                if (appliesTo(cookie, current, current) || appliesTo(cookie, current, next)) {
                    // An expiry scoped only to the answered URI still removes the name, even when
                    // the retry goes elsewhere.
                    setByResponse.add(name);
                }
                continue;
            }
            // A non-expiring Set-Cookie replaces the caller's cookie only when the store for the
            // next target now holds exactly that value; otherwise the caller's cookie is kept.
            if (appliesTo(cookie, current, next) && holdsSameValue(nextCookies, cookie)) {
                setByResponse.add(name);
            }
        }
        return setByResponse;
    }

    /** Refresh for a retry that goes to {@code request}'s own URI. */
    static void refresh(RequestBuilder retry, Request request, HttpResponse response, CookieStore cookieStore,
            ClientCookieDecoder cookieDecoder) {
        refresh(retry, request, response, cookieStore, request.getUri(), cookieDecoder);
    }

    /**
     * Rebuilds cookie state for the retry: caller cookies not marked and not
     * replaced survive, replaced pairs are removed from the caller's
     * {@code Cookie} headers, and store cookies not already present are
     * appended.
     *
     * @param next where this retry goes
     */
    static void refresh(RequestBuilder retry, Request request, HttpResponse response, CookieStore cookieStore, Uri next,
            ClientCookieDecoder cookieDecoder) {
        // Read once: the same store snapshot drives both the replaced-value check and the cookies
        // appended.
        List<Cookie> nextCookies = cookieStore.get(next);
        Set<String> setByResponse = replacedNames(response, nextCookies, request.getUri(), next, cookieDecoder);
        // Caller cookies must be set before the store cookies are added, so that addCookieIfUnset
        // lets the caller's value win for a shared name.
        retry.setCookies(of(request.getCookies(), setByResponse));
        retry.setHeader(HttpHeaderNames.COOKIE,
                headerCookies(request.getHeaders().getAll(HttpHeaderNames.COOKIE), setByResponse));
        for (Cookie cookie : nextCookies) {
            // Marking lets a later refresh of this retry tell store cookies from the caller's own.
            retry.addCookieIfUnset(StoreCookies.mark(cookie));
        }
    }

    /**
     * The caller-supplied {@code Cookie} headers minus the replaced cookies'
     * pairs: {@code Cookie: c1=1; c2=2} loses {@code c1} when it was replaced
     * and is re-rendered as {@code c2=2}. Headers without a replaced pair are
     * kept verbatim; headers left empty are dropped.
     */
    private static List<String> headerCookies(List<String> headers, Set<String> replaced) {
        if (replaced.isEmpty() || headers.isEmpty()) {
            // Nothing to strip, so the caller's headers are returned as they are.
            return headers;
        }
        List<String> remaining = new ArrayList<>(headers.size());
        for (String header : headers) {
            String[] pairs = HttpUtils.cookiePairs(header);
            if (!anyReplaced(pairs, replaced)) {
                remaining.add(header);
                continue;
            }
            StringBuilder kept = new StringBuilder(header.length());
            for (String pair : pairs) {
                if (!isReplaced(pair, replaced)) {
                    if (kept.length() > 0) {
                        kept.append(';');
                    }
                    kept.append(pair);
                }
            }
            // Trim separators and whitespace; a header of only those is empty.
            int from = 0;
            int to = kept.length();
            while (from < to && (kept.charAt(from) == ';' || kept.charAt(from) <= ' ')) {
                from++;
            }
            while (to > from && (kept.charAt(to - 1) == ';' || kept.charAt(to - 1) <= ' ')) {
                to--;
            }
            if (from < to) {
                remaining.add(kept.substring(from, to));
            }
        }
        return remaining;
    }

    private static boolean anyReplaced(String[] pairs, Set<String> replaced) {
        for (String pair : pairs) {
            if (isReplaced(pair, replaced)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReplaced(String pair, Set<String> replaced) {
        String name = HttpUtils.cookiePairName(pair);
        // A pair without a name is never treated as replaced.
        return !name.isEmpty() && replaced.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether {@code cookie}, set in the response to {@code answered}, applies to
     * {@code uri} by domain and path.
     */
    private static boolean appliesTo(Cookie cookie, Uri answered, Uri uri) {
        String domain = cookie.domain() == null ? "" : canonicalHost(cookie.domain());
        // A leading dot in the Domain attribute is ignored, so ".example.com" also matches
        // "example.com".
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        // With no Domain attribute, any host passes the domain check and only the path decides.
        if (!domain.isEmpty()) {
            String host = canonicalHost(uri.getHost());
            // A suffix match needs a dot boundary, so "example.com" matches "a.example.com" but
            // not "badexample.com".
            if (!host.equals(domain) && !host.endsWith("." + domain)) {
                return false;
            }
        }
        // Without a valid Path attribute, the default path is the directory of the answered URI.
        String path = cookie.path();
        if (path == null || path.isEmpty() || path.charAt(0) != '/') {
            String answeredPath = answered.getPath();
            int lastSlash = answeredPath.lastIndexOf('/');
            // Default path is the answered path up to its last slash: "/a/b/c" gives "/a/b", while
            // "/a" or a path without a leading slash gives "/".
            path = answeredPath.startsWith("/") && lastSlash > 0 ? answeredPath.substring(0, lastSlash) : "/";
        }
        String uriPath = uri.getPath().isEmpty() ? "/" : uri.getPath();
        // Path match on segment boundaries: "/a" matches "/a" and "/a/b" but not "/ab"; "/a/"
        // matches "/a/b".
        return uriPath.startsWith(path)
                && (uriPath.length() == path.length()
                        || path.charAt(path.length() - 1) == '/'
                        || uriPath.charAt(path.length()) == '/');
    }

    /** Lower-cases {@code host} and strips trailing dots. */
    private static String canonicalHost(String host) {
        String lowered = host.toLowerCase(Locale.ROOT);
        int end = lowered.length();
        while (end > 0 && lowered.charAt(end - 1) == '.') {
            end--;
        }
        return lowered.substring(0, end);
    }

    /** Does {@code stored} hold a cookie with {@code cookie}'s name and exact value? */
    private static boolean holdsSameValue(List<Cookie> stored, Cookie cookie) {
        for (Cookie candidate : stored) {
            if (candidate.name().equals(cookie.name()) && candidate.value().equals(cookie.value())) {
                return true;
            }
        }
        return false;
    }
}
