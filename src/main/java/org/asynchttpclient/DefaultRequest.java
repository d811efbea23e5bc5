/*
 * Holds one request's method, URI, headers and cookies in final fields. RequestBuilder.build
 * passes it a copy of the builder's headers, and the constructor copies the cookie list, so later
 * changes to the builder do not reach a built request.
 */
package org.asynchttpclient;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.Cookie;

import java.util.List;

import org.asynchttpclient.uri.Uri;

/** The {@link Request} that {@link RequestBuilder#build()} makes. */
public final class DefaultRequest implements Request {

  private final String method;
  private final Uri uri;
  private final HttpHeaders headers;
  private final List<Cookie> cookies;

  DefaultRequest(String method, Uri uri, HttpHeaders headers, List<Cookie> cookies) {
    this.method = method;
    this.uri = uri;
    this.headers = headers;
    // List.copyOf returns an unmodifiable list and throws NullPointerException on a null list or a
    // null cookie.
    this.cookies = List.copyOf(cookies);
  }

  /** This request with {@code cookies} in place of its own. */
  public DefaultRequest withCookies(List<Cookie> cookies) {
    // The new request shares this request's headers object.
    return new DefaultRequest(method, uri, headers, cookies);
  }

  @Override
  public String getMethod() {
    return method;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public HttpHeaders getHeaders() {
    return headers;
  }

  @Override
  public List<Cookie> getCookies() {
    return cookies;
  }

  @Override
  public RequestBuilder toBuilder() {
    return new RequestBuilder(this);
  }
}
