package org.asynchttpclient;

/** Receives each part of a response body as it arrives, with the control over the reading. */
@FunctionalInterface
public interface ResponseBodyHandler {

  /** Called on the I/O thread; an exception thrown here fails the response. */
  void onBodyPartReceived(HttpResponseBodyPart part, ResponseBodyControl control);
}
