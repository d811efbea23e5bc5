package org.asynchttpclient;

import io.netty.handler.codec.http.cookie.Cookie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.util.MiscUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Marks request cookies that came from a {@link CookieStore}, so that they can be told apart from
 * cookies set explicitly on the request and be re-bound from the store on a follow-up request.
 *
 * Marking is a decorator ({@link Cookie} is an interface) that forwards every method to the
 * wrapped cookie; the marker can only be detected via {@code instanceof}.
 */
public final class StoreCookies {

  private StoreCookies() {}

  /** Mark {@code cookie}; an already marked cookie is returned as is. */
  public static Cookie mark(Cookie cookie) {
    // Never wraps twice, so isMarked stays a single instanceof check and repeated rebinds do not
    // nest decorators.
    return cookie instanceof Marked ? cookie : new Marked(cookie);
  }

  /** Whether {@code cookie} was produced by {@link #mark(Cookie)}. */
  public static boolean isMarked(Cookie cookie) {
    return cookie instanceof Marked;
  }

  /**
   * Returns {@code request} with its {@linkplain #mark(Cookie) marked} cookies replaced by the
   * cookies the store currently holds for the request's URI. Cookies set explicitly on the request
   * win over stored cookies with the same name. A stored cookie is not re-added when
   * {@code previous} (with the same base URI) sent it marked and {@code request} no longer carries
   * it marked. If nothing changes, {@code request} is returned as-is.
   */
  public static Request rebind(Request request, @Nullable Request previous, @Nullable CookieStore cookieStore) {
    List<Cookie> cookies = cookiesOf(request);
    // A null store yields no stored cookies, so rebind then only strips the request's own marked
    // copies.
    List<Cookie> stored = cookieStore == null ? Collections.emptyList() : cookieStore.get(request.getUri());
    // Names removed since the previous hop: without this, the merge below would re-apply their stored copies.
    Set<String> removed = previous == null || previous == request || !previous.getUri().isSameBase(request.getUri())
        ? Collections.emptySet()
        : removedNames(cookiesOf(previous), cookies);
    List<Cookie> rebound = null; // drop request's own marked copies; copy only if any
    for (int i = 0, size = cookies.size(); i < size; i++) {
      Cookie cookie = cookies.get(i);
      // The first marked cookie starts the copy. The cookies before it are all unmarked and are
      // taken over, and every marked one is left out.
      if (cookie instanceof Marked) {
        if (rebound == null) {
          rebound = new ArrayList<>(size + stored.size());
          rebound.addAll(cookies.subList(0, i));
        }
      } else if (rebound != null) {
        rebound.add(cookie);
      }
    }
    // merge: stored cookies for names not explicitly set, marked
    for (Cookie cookie : stored) {
      // Removals match on folded names, but the explicit-name check is case-sensitive, so a stored
      // "ID" is still added beside an explicit "id".
      if (!removed.contains(fold(cookie.name())) && !hasCookieNamed(rebound == null ? cookies : rebound, cookie.name())) {
        if (rebound == null) {
          // Reached only when the request carried no marked cookie: all its cookies are kept and
          // stored ones are appended.
          rebound = new ArrayList<>(cookies.size() + stored.size());
          rebound.addAll(cookies);
        }
        rebound.add(mark(cookie));
      }
    }
    // With no marked cookie and nothing stored to add, the same instance comes back, so identity
    // shows that nothing changed.
    if (rebound == null) return request;
    // DefaultRequest swaps only its cookies; any other Request is rebuilt via toBuilder().
    return request.getClass() == DefaultRequest.class
        ? ((DefaultRequest) request).withCookies(rebound)
        : request.toBuilder().setCookies(rebound).build();
  }

  private static List<Cookie> cookiesOf(Request request) {
    // Null and empty cookie lists both become the shared empty list, so the loops never see null.
    return MiscUtils.isNonEmpty(request.getCookies()) ? request.getCookies() : Collections.emptyList();
  }

  /** Folded names of marked cookies in {@code sent} that are not marked in {@code cookies}. */
  private static Set<String> removedNames(List<Cookie> sent, List<Cookie> cookies) {
    Set<String> removed = null;
    for (Cookie cookie : sent) {
      if (cookie instanceof Marked) {
        if (removed == null) removed = new HashSet<>(4);
        removed.add(fold(cookie.name()));
      }
    }
    if (removed == null) return Collections.emptySet();
    // Names still marked on the new request were kept, so they do not count as removed.
    for (Cookie cookie : cookies) if (cookie instanceof Marked) removed.remove(fold(cookie.name()));
    return removed;
  }

  private static String fold(String name) {
    // Locale.ROOT keeps folding independent of the default locale, so "ID" folds to "id" even
    // under a Turkish locale.
    return name.toLowerCase(Locale.ROOT);
  }

  private static boolean hasCookieNamed(List<Cookie> cookies, String name) {
    for (Cookie cookie : cookies) {
      // Exact, case-sensitive match, unlike the folded names used for removals.
      if (cookie.name().equals(name)) return true;
    }
    return false;
  }

  /**
   * A {@link Cookie} that forwards every method to the wrapped instance. equals/hashCode/compareTo
   * compare against the wrapped cookie, so a marked cookie is equal to its unmarked form.
   */
  private static final class Marked implements Cookie {

    private final Cookie cookie;

    Marked(Cookie cookie) {
      this.cookie = cookie;
    }

    @Override
    public String name() {
      return cookie.name();
    }

    @Override
    public String value() {
      return cookie.value();
    }

    @Override
    public void setValue(String value) {
      cookie.setValue(value);
    }

    @Override
    public boolean wrap() {
      return cookie.wrap();
    }

    @Override
    public void setWrap(boolean wrap) {
      cookie.setWrap(wrap);
    }

    @Override
    @Nullable
    public String domain() {
      return cookie.domain();
    }

    @Override
    public void setDomain(String domain) {
      cookie.setDomain(domain);
    }

    @Override
    @Nullable
    public String path() {
      return cookie.path();
    }

    @Override
    public void setPath(String path) {
      cookie.setPath(path);
    }

    @Override
    public long maxAge() {
      return cookie.maxAge();
    }

    @Override
    public void setMaxAge(long maxAge) {
      cookie.setMaxAge(maxAge);
    }

    @Override
    public boolean isSecure() {
      return cookie.isSecure();
    }

    @Override
    public void setSecure(boolean secure) {
      cookie.setSecure(secure);
    }

    @Override
    public boolean isHttpOnly() {
      return cookie.isHttpOnly();
    }

    @Override
    public void setHttpOnly(boolean httpOnly) {
      cookie.setHttpOnly(httpOnly);
    }

    /** Compares the wrapped cookies, ignoring the mark. */
    @Override
    public int compareTo(Cookie other) {
      // Unwrapping the argument makes a marked and an unmarked form of the same cookie compare as
      // 0.
      return cookie.compareTo(other instanceof Marked ? ((Marked) other).cookie : other);
    }

    /** Compares the wrapped cookies, ignoring the mark; consistent with {@link #hashCode()}. */
    @Override
    public boolean equals(@Nullable Object other) {
      return other != null && cookie.equals(other instanceof Marked ? ((Marked) other).cookie : other);
    }

    @Override
    public int hashCode() {
      // Same hash as the wrapped cookie, matching equals, which also ignores the mark.
      return cookie.hashCode();
    }

    @Override
    public String toString() {
      return cookie.toString();
    }
  }
}
