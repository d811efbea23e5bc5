package org.asynchttpclient.netty.channel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Remembers the addresses of a host that failed to connect, each for a cooldown after its last failure. */
public final class FailedIpCooldownHolder {

  /** What {@link #coolingNow} answers when no address cools. */
  static final Predicate<InetSocketAddress> NOT_COOLING = address -> false;

  private final long cooldownNanos;
  /** Last failure time by (host, address). */
  private final Map<List<Object>, Long> failedAt = new ConcurrentHashMap<>();

  public FailedIpCooldownHolder(final long cooldownMillis) {
    this.cooldownNanos = TimeUnit.MILLISECONDS.toNanos(cooldownMillis);
  }

  /** Which addresses of {@code host} are cooling at the time of this call. */
  Predicate<InetSocketAddress> coolingNow(final String host) {
    final long now = System.nanoTime();
    return address -> {
      Long failed = failedAt.get(List.of(host, address));
      return failed != null && now - failed < cooldownNanos;
    };
  }

  /** Records that connecting to {@code address} of {@code host} failed now. */
  void failed(final String host, final InetSocketAddress address) {
    failedAt.put(List.of(host, address), System.nanoTime());
  }
}
