/*
 * Checks PullDecompression, which takes compressed input through addInput and hands the decoded
 * body back in parts while hasOutput is true. The input is a fixed 300000-byte body run through
 * netty's zstd or brotli encoder, and the collected parts are compared with it. More parts can
 * follow endOfInput, so the output is drained once before it and once after it, and close comes
 * last.
 */
package org.asynchttpclient.netty.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.compression.BrotliEncoder;
import io.netty.handler.codec.compression.DecompressionException;
import io.netty.handler.codec.compression.ZstdEncoder;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class PullDecompressionTest {

  private static final ByteBufAllocator ALLOC = ByteBufAllocator.DEFAULT;
  private static final byte[] BODY = new byte[300000];

  static {
    for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) ('a' + i % 26);
  }

  private static ByteBuf compress(EmbeddedChannel encoder) {
    encoder.writeOutbound(Unpooled.wrappedBuffer(BODY));
    encoder.finish();
    ByteBuf compressed = Unpooled.buffer();
    // Each encoder buffer is copied into one buffer and then released, and the loop ends when no
    // outbound buffer is left.
    for (ByteBuf part; (part = encoder.readOutbound()) != null; part.release()) compressed.writeBytes(part);
    return compressed;
  }

  private static void drain(PullDecompression decompression, ByteArrayOutputStream body) {
    while (decompression.hasOutput()) {
      ByteBuf part = decompression.nextPart(ALLOC);
      // nextPart can return null while hasOutput is still true, so the loop just asks again.
      if (part == null) continue;
      assertTrue(part.readableBytes() <= 65536);
      body.writeBytes(ByteBufUtil.getBytes(part));
      part.release();
    }
  }

  @Test
  void partsHoldAtMost65536Bytes() {
    // A limit of 0 lets the whole 300000-byte body through.
    PullDecompression decompression = PullDecompression.create("zstd", ALLOC, 0);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    decompression.addInput(compress(new EmbeddedChannel(new ZstdEncoder())));
    drain(decompression, body);
    decompression.endOfInput();
    drain(decompression, body);
    decompression.close();

    assertArrayEquals(BODY, body.toByteArray());
  }

  @Test
  void aBodyPastTheLimitOrTruncatedOrOfAnotherCodingFails() {
    PullDecompression limited = PullDecompression.create("zstd", ALLOC, 100000);
    limited.addInput(compress(new EmbeddedChannel(new ZstdEncoder())));
    // The decoded body passes the 100000-byte limit partway through draining.
    assertThrows(DecompressionException.class, () -> drain(limited, new ByteArrayOutputStream()));
    limited.close();

    PullDecompression truncated = PullDecompression.create("br", ALLOC, 0);
    ByteBuf compressed = compress(new EmbeddedChannel(new BrotliEncoder()));
    // retainedSlice keeps half of the bytes alive after the whole buffer is released on the next
    // line.
    truncated.addInput(compressed.retainedSlice(0, compressed.readableBytes() / 2));
    compressed.release();
    // Half a stream drains without error, and the truncation only shows at endOfInput.
    drain(truncated, new ByteArrayOutputStream());
    assertEquals("Truncated br stream", assertThrows(DecompressionException.class, truncated::endOfInput).getMessage());
    truncated.close();

    assertThrows(IllegalArgumentException.class, () -> PullDecompression.create("gzip", ALLOC, 0));
  }
}
