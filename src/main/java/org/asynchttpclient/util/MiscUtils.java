package org.asynchttpclient.util;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public final class MiscUtils {

  private MiscUtils() {}

  public static boolean isNonEmpty(@Nullable Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }
}
