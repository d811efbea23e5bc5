package org.asynchttpclient;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.Cookie;

import java.util.List;

import org.asynchttpclient.uri.Uri;

/** An immutable HTTP request; {@link RequestBuilder} makes one. */
public interface Request {

  String getMethod();

  Uri getUri();

  HttpHeaders getHeaders();

  /** The cookies to send, never null. */
  List<Cookie> getCookies();

  /** A builder holding a copy of this request. */
  RequestBuilder toBuilder();
}
