package org.asynchttpclient;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

import org.asynchttpclient.netty.NettyRequestSender;
import org.asynchttpclient.netty.channel.ChannelManager;
import org.jetbrains.annotations.Nullable;

/** Sends HTTP/1.1 requests, one connection each, and completes their responses asynchronously. */
public final class HttpClient implements Closeable {

  private final ChannelManager channelManager;
  private final NettyRequestSender requestSender;

  public HttpClient() {
    this(new HttpClientConfig.Builder().build());
  }

  public HttpClient(HttpClientConfig config) {
    channelManager = new ChannelManager(config.getFailedIpCooldownMillis());
    requestSender = new NettyRequestSender(config, channelManager);
  }

  public CompletableFuture<Response> executeRequest(Request request) {
    return executeRequest(request, null);
  }

  /** Sends {@code request}; {@code bodyHandler}, if any, gets each body part as it arrives. */
  public CompletableFuture<Response> executeRequest(Request request, @Nullable ResponseBodyHandler bodyHandler) {
    CompletableFuture<Response> future = new CompletableFuture<>();
    requestSender.send(request, null, future, bodyHandler, 0);
    return future;
  }

  /** Shuts the event loop down. */
  @Override
  public void close() {
    channelManager.close();
  }
}
