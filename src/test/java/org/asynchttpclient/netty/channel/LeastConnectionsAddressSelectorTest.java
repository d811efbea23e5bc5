/*
 * Checks the order in which LeastConnectionsAddressSelector picks an address for a host. A clean
 * address beats one in cooldown, then fewer failures in an address family win, then fewer acquired
 * connections. selectAndAcquire counts a connection for the chosen address and leaves it first in
 * the list, and release gives one back.
 */
package org.asynchttpclient.netty.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LeastConnectionsAddressSelectorTest {

  private static final InetSocketAddress V4_A = new InetSocketAddress("127.0.0.1", 80);
  private static final InetSocketAddress V4_B = new InetSocketAddress("127.0.0.2", 80);
  private static final InetSocketAddress V6 = new InetSocketAddress("::1", 80);

  @Test
  void aCoolingAddressNeverBeatsACleanOne() {
    FailedIpCooldownHolder cooldown = new FailedIpCooldownHolder(60000);
    cooldown.failed("h", V4_A);
    LeastConnectionsAddressSelector selector = new LeastConnectionsAddressSelector(cooldown);
    // V4_B now holds one connection, while V4_A, which failed, holds none and still loses.
    selector.selectAndAcquire("h", new ArrayList<>(List.of(V4_B)), 0);
    List<InetSocketAddress> addresses = new ArrayList<>(List.of(V4_A, V4_B));

    assertEquals(V4_B, selector.selectAndAcquire("h", addresses, 0));
    assertEquals(List.of(V4_B, V4_A), addresses);
  }

  @Test
  void fewerFamilyFailuresThenFewerConnectionsWin() {
    LeastConnectionsAddressSelector selector = new LeastConnectionsAddressSelector(null);
    selector.selectAndAcquire("h", new ArrayList<>(List.of(V6)), 0);

    // V4_A failed before `from`, so the Inet6 family wins although V6 has a connection.
    assertEquals(V6, selector.selectAndAcquire("h", new ArrayList<>(List.of(V4_A, V4_B, V6)), 1));
    List<InetSocketAddress> addresses = new ArrayList<>(List.of(V6, V4_B));
    // After the two earlier picks V6 holds two connections and V4_B none, so V4_B wins and goes
    // first.
    assertEquals(V4_B, selector.selectAndAcquire("h", addresses, 0));
    assertEquals(List.of(V4_B, V6), addresses);
    selector.release(V6);
    selector.release(V6);
    // Two releases bring V6 back to zero, below V4_B's one.
    assertEquals(V6, selector.selectAndAcquire("h", new ArrayList<>(List.of(V4_B, V6)), 0));
  }
}
