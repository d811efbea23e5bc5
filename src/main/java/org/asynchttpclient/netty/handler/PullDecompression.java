package org.asynchttpclient.netty.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.compression.Brotli;
import io.netty.handler.codec.compression.BrotliDecompressor;
import io.netty.handler.codec.compression.DecompressionException;
import io.netty.handler.codec.compression.Decompressor;
import io.netty.handler.codec.compression.SnappyFrameDecompressor;
import io.netty.handler.codec.compression.Zstd;
import io.netty.handler.codec.compression.ZstdDecompressor;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Incremental decompression of a response body (Brotli / Zstd / Snappy), driving one of netty's
 * pull-driven {@link Decompressor}s.
 *
 * <p>When Brotli or Zstd is not available, {@link #create} returns null.
 *
 * <p><b>Output framing.</b> Several small outputs are coalesced into one part, and outputs larger
 * than 65536 bytes are split, so every part handed out holds at most 65536 readable bytes.</p>
 */
final class PullDecompression {

  private final Decompressor decompressor;
  private final String coding;
  private final long maxDecompressedBytes;
  private long decompressedBytes;
  @Nullable
  private ByteBuf carriedOutput;
  private boolean inputAdded;
  private boolean inputEnded;

  PullDecompression(final Decompressor decompressor, final String coding, final long maxDecompressedBytes) {
    this.decompressor = decompressor;
    this.coding = coding;
    this.maxDecompressedBytes = maxDecompressedBytes;
  }

  /**
   * A decompressor for {@code contentEncoding} ({@code br}, {@code zstd} or {@code snappy}), or null
   * when Brotli or Zstd is not available.
   *
   * @throws IllegalArgumentException for any other content encoding
   */
  @Nullable
  static PullDecompression create(final String contentEncoding, final ByteBufAllocator alloc, final long maxDecompressedBytes) {
    final Decompressor decompressor;
    final String coding;
    if (HttpHeaderValues.BR.contentEqualsIgnoreCase(contentEncoding)) {
      if (!Brotli.isAvailable()) return null;
      // Bound each decompressed output to the part size - see the class doc on output framing.
      decompressor = BrotliDecompressor.builder().maxOutputChunkSize(65536).build(alloc);
      coding = "br";
    } else if (HttpHeaderValues.ZSTD.contentEqualsIgnoreCase(contentEncoding)) {
      if (!Zstd.isAvailable()) return null;
      decompressor = ZstdDecompressor.builder().build(alloc);
      coding = "zstd";
    } else {
      if (!HttpHeaderValues.SNAPPY.contentEqualsIgnoreCase(contentEncoding)) {
        throw new IllegalArgumentException(contentEncoding);
      }
      decompressor = SnappyFrameDecompressor.builder().build(alloc);
      coding = "snappy";
    }
    return new PullDecompression(decompressor, coding, maxDecompressedBytes);
  }

  /** Feed compressed bytes; takes ownership of {@code input}. */
  void addInput(final ByteBuf input) {
    // Input offered once the decompressor has left NEED_INPUT is released here, so the caller
    // never keeps ownership after this call.
    if (decompressor.status() == Decompressor.Status.NEED_INPUT) {
      inputAdded = true;
      decompressor.addInput(input);
    } else {
      // The decompressor takes no more input - drop it.
      input.release();
    }
  }

  /**
   * Signal end of the compressed input. No-op unless input was fed, input has not ended yet and the
   * decompressor needs input; throws {@link DecompressionException} on a truncated stream.
   */
  void endOfInput() {
    // The guard keeps a repeated call, or a call with no input fed, from reaching the
    // decompressor's endOfInput.
    if (inputAdded && !inputEnded && decompressor.status() == Decompressor.Status.NEED_INPUT) {
      inputEnded = true;
      try {
        decompressor.endOfInput();
      } catch (final DecompressionException e) {
        // Truncation comes without a cause (netty's br and snappy) or with an IOException cause
        // (zstd). The original exception stays attached as suppressed.
        if (e.getCause() == null || e.getCause() instanceof IOException) {
          final DecompressionException truncated = new DecompressionException("Truncated " + coding + " stream");
          truncated.addSuppressed(e);
          throw truncated;
        }
        throw e;
      }
    }
  }

  /** Whether {@link #nextPart} may yield a part - carried output pending, or the decoder has output. */
  boolean hasOutput() {
    return carriedOutput != null || decompressor.status() == Decompressor.Status.NEED_OUTPUT;
  }

  /**
   * The next body part, or null when no output is available. Small outputs are coalesced into one
   * part of at most 65536 readable bytes; a larger output is split into slices of that size.
   */
  @Nullable
  ByteBuf nextPart(final ByteBufAllocator alloc) {
    ByteBuf part = carriedOutput;
    carriedOutput = null;
    // Carried output always goes out before any new output is taken, which keeps the body in
    // order.
    if (part != null && part.readableBytes() > 65536) {
      // A carried output too large for one part is split again.
      return split(part);
    }
    boolean ownedCopy = false;
    try {
      while (decompressor.status() == Decompressor.Status.NEED_OUTPUT) {
        final ByteBuf output = decompressor.takeOutput();
        final int length = output.readableBytes();
        // Every output taken counts toward the limit, including outputs that are later carried. A
        // limit of 0 or less turns the check off.
        if (maxDecompressedBytes > 0 && (decompressedBytes += length) > maxDecompressedBytes) {
          output.release();
          throw new DecompressionException(
            "HTTP/1.1 response body exceeds the maximum decompressed size of " + maxDecompressedBytes + " bytes");
        }
        // Empty outputs are dropped, so no zero-length part is handed out.
        if (length == 0) {
          output.release();
        } else if (part == null) {
          if (length > 65536) return split(output); // oversized alone - pass through zero-copy
          part = output; // first output - adopt, copy only if more follow
        } else if (part.readableBytes() + length > 65536) {
          // this output must not join the running part - carry it for the next part
          carriedOutput = output;
          return part;
        } else {
          if (!ownedCopy) {
            final ByteBuf first = part;
            // The first output is copied once into a heap buffer sized for both and capped at
            // 65536 (e.g. 40000 + 20000 = 60000). Later outputs append to it.
            part = alloc.heapBuffer(first.readableBytes() + length, 65536);
            part.writeBytes(first);
            first.release();
            ownedCopy = true;
          }
          part.writeBytes(output);
          output.release();
        }
      }
      return part;
    } catch (final RuntimeException e) {
      // Release the partially gathered part.
      ReferenceCountUtil.release(part);
      throw e;
    }
  }

  private ByteBuf split(final ByteBuf output) {
    // The slice is retained, so the caller owns it separately from the carried rest. For example,
    // 150000 bytes yield 65536 now, then 65536 and 18928 on the next two calls.
    final ByteBuf part = output.readRetainedSlice(65536);
    carriedOutput = output;
    return part;
  }

  /** Release any carried output and close the decompressor. */
  void close() {
    final ByteBuf carriedOutput = this.carriedOutput;
    if (carriedOutput != null) {
      // The field is cleared before release, so a second close does not release the buffer again.
      this.carriedOutput = null;
      carriedOutput.release();
    }
    decompressor.close();
  }
}
