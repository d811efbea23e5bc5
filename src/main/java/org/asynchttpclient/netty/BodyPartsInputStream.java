package org.asynchttpclient.netty;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.asynchttpclient.HttpResponseBodyPart;

/**
 * An {@link InputStream} over in-memory body parts, reading their
 * {@link HttpResponseBodyPart#getBodyPartBytes()} in place. Supports {@code mark}/{@code reset}
 * and reads across part boundaries in {@link #readAllBytes()}.
 */
final class BodyPartsInputStream extends InputStream {

  // Empty snapshot shared by every stream without data.
  private static final byte[][] NO_CHUNKS = new byte[0][];

  private final byte[][] chunks; // snapshot; zero-length parts are never stored
  private int index;         // current chunk
  private int offset;        // position within the current chunk
  private long remaining;    // bytes left from here

  private int markIndex, markOffset;
  private long markRemaining;

  BodyPartsInputStream(List<HttpResponseBodyPart> parts) {
    // Gather the non-empty parts and the total length.
    byte[][] chunks = parts.isEmpty() ? NO_CHUNKS : new byte[parts.size()][];
    int count = 0;
    long length = 0;
    for (HttpResponseBodyPart part : parts) {
      byte[] bytes = part.getBodyPartBytes();
      if (bytes.length != 0) {
        // Skipping empty parts keeps offset below chunks[index].length whenever remaining > 0,
        // which read() and copyTo rely on.
        chunks[count++] = bytes;
        length += bytes.length;
      }
    }
    // Trim the preallocated array to the non-empty parts; with none left, share NO_CHUNKS.
    this.chunks = count == chunks.length ? chunks : count == 0 ? NO_CHUNKS : Arrays.copyOf(chunks, count);
    this.remaining = length;
    // Until mark() is called, reset() returns to the start, because markIndex and markOffset
    // default to 0.
    this.markRemaining = length;
  }

  @Override
  public int read() {
    // remaining == 0 also covers index == chunks.length, so chunks[index] is never read past the
    // end.
    if (remaining == 0) return -1;
    final byte[] chunk = chunks[index];
    // Masking gives 0..255, keeping -1 free for end of stream.
    final int b = chunk[offset++] & 0xFF;
    --remaining;
    // Moving to the next chunk right at its end means the next read never sees offset ==
    // chunk.length.
    if (offset == chunk.length) { ++index; offset = 0; }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) {
    // Bounds are checked before the end test, so a bad range throws even at end. A len of 0
    // returns 0 while data remains.
    Objects.checkFromIndexSize(off, len, b.length);
    if (remaining == 0) return -1;
    final int n = (int) Math.min(len, remaining);
    copyTo(b, off, n);
    return n;
  }

  @Override
  public byte[] readAllBytes() {
    // The limit is Integer.MAX_VALUE - 8 = 2147483639 bytes.
    if (remaining > Integer.MAX_VALUE - 8) {
      // Same error as the JDK's readAllBytes() for bodies larger than a single array.
      throw new OutOfMemoryError("Required array size too large");
    }
    final byte[] all = new byte[(int) remaining];
    copyTo(all, 0, all.length);
    return all;
  }

  @Override
  public long skip(long n) {
    // A negative n skips nothing, and an n past the end is clamped: skip(100) with 30 left returns
    // 30.
    final long skipped = Math.min(Math.max(n, 0), remaining);
    for (long left = skipped; left != 0;) {
      final int step = (int) Math.min(left, chunks[index].length - offset);
      advance(step);
      left -= step;
    }
    return skipped;
  }

  /** Exact remaining length, saturated to {@code int}. */
  @Override
  public int available() {
    return (int) Math.min(remaining, Integer.MAX_VALUE);
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public void mark(@SuppressWarnings("unused") final int readAheadLimit) {
    markIndex = index;
    markOffset = offset;
    markRemaining = remaining;
  }

  @Override
  public void reset() {
    index = markIndex;
    offset = markOffset;
    remaining = markRemaining;
  }

  /** Copies exactly {@code n} bytes from the current position into {@code dst} at {@code off}, then advances past them. */
  private void copyTo(byte[] dst, int off, int n) {
    int step;
    for (; n != 0; n -= step) {
      step = Math.min(n, chunks[index].length - offset);
      System.arraycopy(chunks[index], offset, dst, off, step);
      advance(step);
      off += step;
    }
  }

  private void advance(final int step) {
    offset += step;
    remaining -= step;
    if (offset == chunks[index].length) { index++; offset = 0; }
  }
}
