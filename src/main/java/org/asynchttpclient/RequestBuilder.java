package org.asynchttpclient;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.Cookie;

import java.util.ArrayList;
import java.util.List;

import org.asynchttpclient.uri.Uri;

/** Builds a {@link Request}; a GET unless {@link #setMethod} says otherwise. */
public final class RequestBuilder {

  private String method = "GET";
  private Uri uri;
  private final HttpHeaders headers = new DefaultHttpHeaders();
  private final List<Cookie> cookies = new ArrayList<>();

  public RequestBuilder() {}

  RequestBuilder(Request request) {
    method = request.getMethod();
    uri = request.getUri();
    headers.set(request.getHeaders());
    cookies.addAll(request.getCookies());
  }

  public RequestBuilder setUrl(String url) {
    uri = Uri.create(url);
    return this;
  }

  public RequestBuilder setMethod(String method) {
    this.method = method;
    return this;
  }

  public RequestBuilder setHeader(CharSequence name, String value) {
    headers.set(name, value);
    return this;
  }

  /** Sets every value of {@code name}; an empty {@code values} removes the header. */
  public RequestBuilder setHeader(CharSequence name, Iterable<?> values) {
    headers.set(name, values);
    return this;
  }

  public RequestBuilder addCookie(Cookie cookie) {
    cookies.add(cookie);
    return this;
  }

  /** Adds {@code cookie} unless a cookie of exactly its name is set. */
  public RequestBuilder addCookieIfUnset(Cookie cookie) {
    for (Cookie set : cookies) {
      if (set.name().equals(cookie.name())) return this;
    }
    return addCookie(cookie);
  }

  /** Replaces the cookies with a copy of {@code cookies}. */
  public RequestBuilder setCookies(List<Cookie> cookies) {
    this.cookies.clear();
    this.cookies.addAll(cookies);
    return this;
  }

  public Request build() {
    return new DefaultRequest(method, uri, headers.copy(), cookies);
  }
}
