/*
 * Checks that BodyPartsInputStream reads a list of response body parts as one stream, stepping
 * over empty parts, and supports mark, reset and skip.
 */
package org.asynchttpclient.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.asynchttpclient.HttpResponseBodyPart;
import org.junit.jupiter.api.Test;

class BodyPartsInputStreamTest {

  private static HttpResponseBodyPart part(String text) {
    return new HttpResponseBodyPart(text.getBytes(StandardCharsets.US_ASCII));
  }

  @Test
  void readsAcrossPartsSkipsMarksAndResets() {
    BodyPartsInputStream in = new BodyPartsInputStream(List.of(part(""), part("ab"), part(""), part("cde"), part("f")));
    byte[] read = new byte[3];

    assertEquals('a', in.read());
    assertEquals(3, in.read(read, 0, 3));
    assertArrayEquals("bcd".getBytes(StandardCharsets.US_ASCII), read);
    in.mark(0);
    // Only e and f remain after a to d, so a skip of 100 stops at 2.
    assertEquals(2, in.skip(100));
    assertEquals(-1, in.read());
    // Reset returns to the mark set after d, so both bytes are read again.
    in.reset();
    assertArrayEquals("ef".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
    assertEquals(0, in.available());
  }
}
