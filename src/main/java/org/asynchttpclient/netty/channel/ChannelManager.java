/*
 * Resolves a URI's host to its addresses and opens one connection to them over a shared NIO event
 * loop, with an HttpClientCodec at the start of each channel's pipeline. For every attempt, the
 * address selector picks and acquires an address. A failed attempt releases that address, records
 * it in the cooldown holder the selector shares (when there is one) and moves to the next attempt.
 * A connected channel holds its address until the channel closes.
 */
package org.asynchttpclient.netty.channel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.asynchttpclient.uri.Uri;
import org.jetbrains.annotations.Nullable;

/** Opens HTTP/1.1 connections, trying the host's addresses in the order the address selector picks. */
public final class ChannelManager {

  private final EventLoopGroup eventLoop = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
  private final Bootstrap bootstrap;
  @Nullable
  private final FailedIpCooldownHolder cooldown;
  private final LeastConnectionsAddressSelector selector;

  /** A cooldown of 0 ms turns the failed-address cooldown off. */
  public ChannelManager(final long failedIpCooldownMillis) {
    // Any cooldown of 0 or less leaves this null, so no failures are recorded.
    cooldown = failedIpCooldownMillis > 0 ? new FailedIpCooldownHolder(failedIpCooldownMillis) : null;
    selector = new LeastConnectionsAddressSelector(cooldown);
    bootstrap = new Bootstrap().group(eventLoop).channel(NioSocketChannel.class).handler(new ChannelInitializer<>() {
      @Override
      protected void initChannel(final Channel channel) {
        channel.pipeline().addLast(new HttpClientCodec());
      }
    });
  }

  /** A channel connected to {@code uri}'s host and port; fails with the last cause when every address fails. */
  public CompletableFuture<Channel> connect(final Uri uri) {
    final CompletableFuture<Channel> future = new CompletableFuture<>();
    final List<InetSocketAddress> addresses = new ArrayList<>();
    try {
      // The lookup runs synchronously on the calling thread before any connection is tried.
      for (final InetAddress address : InetAddress.getAllByName(uri.getHost())) {
        addresses.add(new InetSocketAddress(address, uri.getPort()));
      }
    } catch (final UnknownHostException e) {
      future.completeExceptionally(e);
      return future;
    }
    connect(uri.getHost(), addresses, 0, future);
    return future;
  }

  private void connect(final String host, final List<InetSocketAddress> addresses, final int attempt,
      final CompletableFuture<Channel> future) {
    final InetSocketAddress address = selector.selectAndAcquire(host, addresses, attempt);
    bootstrap.connect(address).addListener((ChannelFuture connected) -> {
      if (connected.isSuccess()) {
        // The address stays acquired for the channel's whole life and is released only when the
        // channel closes.
        connected.channel().closeFuture().addListener(closed -> selector.release(address));
        future.complete(connected.channel());
        return;
      }
      selector.release(address);
      // The failure is recorded against this host, so later connects to it see the address as
      // cooling for the configured time.
      if (cooldown != null) cooldown.failed(host, address);
      // The number of attempts is bounded by the number of resolved addresses. With three
      // addresses, a failure on attempt 0 or 1 tries again, and a failure on attempt 2 completes
      // the future with that cause.
      if (attempt + 1 < addresses.size()) {
        connect(host, addresses, attempt + 1, future);
      } else {
        future.completeExceptionally(connected.cause());
      }
    });
  }

  /** Shuts the event loop down. */
  public void close() {
    eventLoop.shutdownGracefully();
  }
}
