package org.asynchttpclient;

import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.jetbrains.annotations.Nullable;

/** The settings of an {@link HttpClient}; {@link Builder} makes one. */
public final class HttpClientConfig {

  @Nullable
  private final CookieStore cookieStore;
  private final int maxRedirects;
  private final long maxDecompressedBytes;
  private final long failedIpCooldownMillis;

  private HttpClientConfig(Builder builder) {
    cookieStore = builder.cookieStore;
    maxRedirects = builder.maxRedirects;
    maxDecompressedBytes = builder.maxDecompressedBytes;
    failedIpCooldownMillis = builder.failedIpCooldownMillis;
  }

  /** Where cookies are kept; null keeps none. */
  @Nullable
  public CookieStore getCookieStore() {
    return cookieStore;
  }

  /** How many redirects one request follows; 0 follows none. */
  public int getMaxRedirects() {
    return maxRedirects;
  }

  /** The most bytes a compressed body may decompress to; 0 sets no limit. */
  public long getMaxDecompressedBytes() {
    return maxDecompressedBytes;
  }

  /** How long an address that failed to connect is tried last; 0 turns this off. */
  public long getFailedIpCooldownMillis() {
    return failedIpCooldownMillis;
  }

  public static final class Builder {

    @Nullable
    private CookieStore cookieStore = new ThreadSafeCookieStore();
    private int maxRedirects = 5;
    private long maxDecompressedBytes;
    private long failedIpCooldownMillis = 30000;

    public Builder setCookieStore(@Nullable CookieStore cookieStore) {
      this.cookieStore = cookieStore;
      return this;
    }

    public Builder setMaxRedirects(int maxRedirects) {
      this.maxRedirects = maxRedirects;
      return this;
    }

    public Builder setMaxDecompressedBytes(long maxDecompressedBytes) {
      this.maxDecompressedBytes = maxDecompressedBytes;
      return this;
    }

    public Builder setFailedIpCooldownMillis(long failedIpCooldownMillis) {
      this.failedIpCooldownMillis = failedIpCooldownMillis;
      return this;
    }

    public HttpClientConfig build() {
      return new HttpClientConfig(this);
    }
  }
}
