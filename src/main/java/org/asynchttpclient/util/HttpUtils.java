package org.asynchttpclient.util;

public final class HttpUtils {

  private HttpUtils() {}

  /** The {@code ;}-separated pairs of a {@code Cookie} header, whitespace kept. */
  public static String[] cookiePairs(String header) {
    return header.split(";");
  }

  /** The trimmed name before the {@code =} of a cookie pair. */
  public static String cookiePairName(String pair) {
    int equals = pair.indexOf('=');
    return (equals < 0 ? pair : pair.substring(0, equals)).trim();
  }
}
