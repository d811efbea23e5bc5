package org.asynchttpclient.netty;

import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.ClientCookieEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.asynchttpclient.HttpClientConfig;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;
import org.asynchttpclient.ResponseBodyHandler;
import org.asynchttpclient.StoreCookies;
import org.asynchttpclient.netty.channel.ChannelManager;
import org.asynchttpclient.netty.handler.HttpHandler;
import org.asynchttpclient.uri.Uri;
import org.jetbrains.annotations.Nullable;

/** Sends each hop of an exchange: binds the stored cookies, connects and writes the request. */
public final class NettyRequestSender {

  private final HttpClientConfig config;
  private final ChannelManager channelManager;

  public NettyRequestSender(final HttpClientConfig config, final ChannelManager channelManager) {
    this.config = config;
    this.channelManager = channelManager;
  }

  /**
   * Sends {@code request} and completes {@code future} with its response.
   *
   * @param previous the request this one retries, null on the first hop
   * @param redirects how many redirects the exchange has followed so far
   */
  public void send(final Request request, final @Nullable Request previous, final CompletableFuture<Response> future,
      final @Nullable ResponseBodyHandler bodyHandler, final int redirects) {
    final Request sent = StoreCookies.rebind(request, previous, config.getCookieStore());
    final FullHttpRequest head = toHttpRequest(sent);
    channelManager.connect(sent.getUri()).whenComplete((channel, cause) -> {
      if (cause != null) {
        future.completeExceptionally(cause);
        return;
      }
      channel.pipeline().addLast(new HttpHandler(this, config, sent, future, bodyHandler, redirects));
      channel.writeAndFlush(head).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    });
  }

  /** The HTTP/1.1 request for {@code request}, with its Cookie headers and cookies in one Cookie header. */
  private static FullHttpRequest toHttpRequest(final Request request) {
    final Uri uri = request.getUri();
    final String target = (uri.getPath().isEmpty() ? "/" : uri.getPath())
        + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
    final FullHttpRequest head =
        new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(request.getMethod()), target);
    head.headers().add(request.getHeaders()).remove(HttpHeaderNames.COOKIE);
    if (!head.headers().contains(HttpHeaderNames.HOST)) head.headers().set(HttpHeaderNames.HOST, uri.getHost() + ':' + uri.getPort());
    final List<String> cookies = new ArrayList<>(request.getHeaders().getAll(HttpHeaderNames.COOKIE));
    if (!request.getCookies().isEmpty()) cookies.add(ClientCookieEncoder.STRICT.encode(request.getCookies()));
    if (!cookies.isEmpty()) head.headers().set(HttpHeaderNames.COOKIE, String.join("; ", cookies));
    return head;
  }
}
