package org.asynchttpclient.uri;

import java.net.URI;

import org.jetbrains.annotations.Nullable;

/** An absolute http or https URI. */
public final class Uri {

  private final URI uri;

  private Uri(URI uri) {
    this.uri = uri;
  }

  /** Parses an absolute URL; throws IllegalArgumentException when it is not one. */
  public static Uri create(String url) {
    return new Uri(URI.create(url));
  }

  /** {@code location}, which may be relative, resolved against this URI. */
  public Uri resolve(String location) {
    return new Uri(uri.resolve(location));
  }

  public String getScheme() {
    return uri.getScheme();
  }

  public String getHost() {
    return uri.getHost();
  }

  /** The explicit port, else the scheme's default. */
  public int getPort() {
    return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  /** The raw path, "" when there is none. */
  public String getPath() {
    return uri.getRawPath() == null ? "" : uri.getRawPath();
  }

  @Nullable
  public String getQuery() {
    return uri.getRawQuery();
  }

  @Nullable
  public String getUserInfo() {
    return uri.getUserInfo();
  }

  /** Same scheme, host and port. */
  public boolean isSameBase(Uri other) {
    return getScheme().equalsIgnoreCase(other.getScheme()) && getHost().equalsIgnoreCase(other.getHost())
        && getPort() == other.getPort();
  }

  public String toUrl() {
    return uri.toString();
  }

  @Override
  public String toString() {
    return toUrl();
  }
}
