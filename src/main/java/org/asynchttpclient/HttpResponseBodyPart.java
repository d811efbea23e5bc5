package org.asynchttpclient;

/** One received part of a response body. */
public final class HttpResponseBodyPart {

  private final byte[] bytes;

  public HttpResponseBodyPart(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBodyPartBytes() {
    return bytes;
  }
}
