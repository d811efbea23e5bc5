package org.asynchttpclient.cookie;

import io.netty.handler.codec.http.cookie.Cookie;

import java.util.List;

import org.asynchttpclient.uri.Uri;

/** Keeps the cookies that responses set, to send them with later requests. */
public interface CookieStore {

  /** Stores {@code cookie}, set by the response to {@code uri}. */
  void add(Uri uri, Cookie cookie);

  /** The stored cookies to send to {@code uri}. */
  List<Cookie> get(Uri uri);
}
