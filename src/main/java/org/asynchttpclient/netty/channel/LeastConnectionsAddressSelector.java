package org.asynchttpclient.netty.channel;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Selects a connect address for a host, preferring addresses outside the failure cooldown, then
 * the address family with fewer failed attempts, then the address with the fewest active
 * connections. Counts are taken on selection and dropped by {@link #release}.
 */
public final class LeastConnectionsAddressSelector {
  @Nullable
  private final FailedIpCooldownHolder cooldown;
  /**
   * A one-element int array per address lets the count be bumped in place. Entries exist only
   * while the count is positive.
   */
  private final Map<InetSocketAddress, int[]> counts = new HashMap<>();

  public LeastConnectionsAddressSelector(final @Nullable FailedIpCooldownHolder cooldown) {
    this.cooldown = cooldown;
  }

  /**
   * Requires from < addresses.size(); otherwise best stays -1 and get(-1) throws. The list must be
   * mutable, because the chosen entry is moved within it.
   */
  synchronized InetSocketAddress selectAndAcquire(final String host, final List<InetSocketAddress> addresses, final int from) {
    final Predicate<InetSocketAddress> cooling = cooldown != null
        ? cooldown.coolingNow(host) : FailedIpCooldownHolder.NOT_COOLING;
    // Addresses before `from` were already tried; count them per address family.
    int ip4Fails = 0, ip6Fails = 0;
    for (int i = 0; i < from; i++) {
      if (isIpv6(addresses.get(i))) ip6Fails++; else ip4Fails++;
    }
    // Ranked by (cooling, family failures, active connections): a cooling candidate never beats a
    // clean one, then the family with fewer failures wins, then the lower connection count.
    int best = -1;
    boolean bestCooling = false;
    int bestFails = 0;
    int bestActive = 0;
    for (int j = from; j < addresses.size(); j++) {
      final InetSocketAddress address = addresses.get(j);
      final boolean inCoolingWindow = cooling.test(address);
      final int fails = isIpv6(address) ? ip6Fails : ip4Fails;
      final int active = count(address);
      final boolean better;
      if (best < 0) better = true;
      else if (inCoolingWindow != bestCooling) better = bestCooling;
      else if (fails != bestFails) better = fails < bestFails;
      else better = active < bestActive;
      if (better) { best = j; bestCooling = inCoolingWindow; bestFails = fails; bestActive = active; }
    }
    final InetSocketAddress address = addresses.get(best);
    counts.computeIfAbsent(address, a -> new int[1])[0]++;
    // Move the selected address to position `from`, keeping the order of the others.
    if (best != from) Collections.rotate(addresses.subList(from, best + 1), 1);
    return address;
  }

  synchronized void release(final InetSocketAddress address) {
    final int[] n = counts.get(address);
    // Releasing an address with no count is ignored. The entry is dropped at zero, so the map
    // holds only active addresses.
    if (n != null && --n[0] <= 0) counts.remove(address);
  }

  synchronized int activeConnections(final InetSocketAddress address) {
    return count(address);
  }

  private int count(final InetSocketAddress address) {
    final int[] n = counts.get(address);
    return n != null ? n[0] : 0;
  }

  private static boolean isIpv6(final InetSocketAddress address) {
    return address.getAddress() instanceof Inet6Address;
  }
}
