package org.asynchttpclient;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.InputStream;

import org.asynchttpclient.uri.Uri;

/** A received HTTP response with its whole body. */
public interface Response {

  int getStatusCode();

  HttpHeaders getHeaders();

  /** The URI that answered, the last one when redirects were followed. */
  Uri getUri();

  /** The body decoded in the Content-Type charset, UTF-8 by default. */
  String getResponseBody();

  /** A new stream over the body. */
  InputStream getResponseBodyAsStream();
}
