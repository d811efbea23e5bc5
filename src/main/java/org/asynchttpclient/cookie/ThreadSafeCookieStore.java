package org.asynchttpclient.cookie;

import io.netty.handler.codec.http.cookie.Cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.asynchttpclient.uri.Uri;

/** An in-memory {@link CookieStore} that matches cookies to URIs as RFC 6265 does. */
public final class ThreadSafeCookieStore implements CookieStore {

  /** Keyed by domain, path and name, the identity of a cookie in RFC 6265. */
  private final Map<String, Stored> cookies = new LinkedHashMap<>();

  private record Stored(Cookie cookie, String domain, boolean hostOnly, String path, long expiresAt) {}

  @Override
  public synchronized void add(Uri uri, Cookie cookie) {
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    String domain = cookie.domain() == null ? "" : cookie.domain().toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
    // Without a Domain the cookie goes back to this host alone; a Domain this host is not within is rejected.
    boolean hostOnly = domain.isEmpty();
    if (hostOnly) {
      domain = host;
    } else if (!domainMatches(host, domain)) {
      return;
    }
    String path = cookie.path() != null && cookie.path().startsWith("/") ? cookie.path() : defaultPath(uri.getPath());
    String key = domain + ';' + path + ';' + cookie.name();
    // Netty reports no Max-Age (nor Expires) as Long.MIN_VALUE; an explicit one of zero or less expires the cookie.
    if (cookie.maxAge() != Long.MIN_VALUE && cookie.maxAge() <= 0) {
      cookies.remove(key);
    } else {
      long expiresAt = cookie.maxAge() == Long.MIN_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + cookie.maxAge() * 1000;
      cookies.put(key, new Stored(cookie, domain, hostOnly, path, expiresAt));
    }
  }

  @Override
  public synchronized List<Cookie> get(Uri uri) {
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    String path = uri.getPath().isEmpty() ? "/" : uri.getPath();
    boolean secure = "https".equalsIgnoreCase(uri.getScheme());
    long now = System.currentTimeMillis();
    List<Cookie> matching = new ArrayList<>();
    for (Iterator<Stored> it = cookies.values().iterator(); it.hasNext();) {
      Stored stored = it.next();
      if (stored.expiresAt <= now) {
        it.remove();
      } else if ((stored.hostOnly ? host.equals(stored.domain) : domainMatches(host, stored.domain))
          && pathMatches(path, stored.path) && (secure || !stored.cookie.isSecure())) {
        matching.add(stored.cookie);
      }
    }
    return matching;
  }

  private static boolean domainMatches(String host, String domain) {
    return host.equals(domain) || host.endsWith("." + domain);
  }

  private static boolean pathMatches(String path, String cookiePath) {
    return path.startsWith(cookiePath)
        && (path.length() == cookiePath.length() || cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/');
  }

  /** The directory of the request path, as RFC 6265 5.1.4 defines it. */
  private static String defaultPath(String path) {
    int lastSlash = path.lastIndexOf('/');
    return path.startsWith("/") && lastSlash > 0 ? path.substring(0, lastSlash) : "/";
  }
}
