/*
 * Presents a received response: status and headers come from netty's response head, and the body
 * from the list of received parts. Each body read wraps that list in a new BodyPartsInputStream,
 * so the body can be read more than once.
 */
package org.asynchttpclient.netty;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.Response;
import org.asynchttpclient.uri.Uri;

/** A {@link Response} made of netty's response head and the received body parts. */
public final class NettyResponse implements Response {

  private final HttpResponse head;
  private final Uri uri;
  private final List<HttpResponseBodyPart> parts;

  public NettyResponse(final HttpResponse head, final Uri uri, final List<HttpResponseBodyPart> parts) {
    this.head = head;
    this.uri = uri;
    // Keeps the given list itself, so parts added to it after construction are read as well.
    this.parts = parts;
  }

  @Override
  public int getStatusCode() {
    return head.status().code();
  }

  @Override
  public HttpHeaders getHeaders() {
    return head.headers();
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public String getResponseBody() {
    // HttpUtil.getCharset takes the charset from the Content-Type header and falls back to UTF-8
    // when the header names none.
    return new String(new BodyPartsInputStream(parts).readAllBytes(), HttpUtil.getCharset(head, StandardCharsets.UTF_8));
  }

  @Override
  public InputStream getResponseBodyAsStream() {
    return new BodyPartsInputStream(parts);
  }
}
