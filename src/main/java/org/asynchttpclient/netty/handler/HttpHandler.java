package org.asynchttpclient.netty.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.util.ReferenceCountUtil;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.asynchttpclient.HttpClientConfig;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;
import org.asynchttpclient.ResponseBodyControl;
import org.asynchttpclient.ResponseBodyHandler;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.netty.NettyRequestSender;
import org.asynchttpclient.netty.NettyResponse;
import org.asynchttpclient.netty.handler.intercept.Interceptors;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the response to one sent request: stores its cookies, retries it when an interceptor
 * asks, else decompresses and collects the body and completes the future. Controls its channel's
 * reading for the {@link ResponseBodyHandler}.
 */
public final class HttpHandler extends ChannelInboundHandlerAdapter implements ResponseBodyControl {

  /** One decoder for the store and for the retries' cookie rules. */
  private static final ClientCookieDecoder COOKIE_DECODER = ClientCookieDecoder.STRICT;
  /** The codings that {@link PullDecompression} decodes; any other body is passed through. */
  private static final Set<String> PULL_CODINGS = Set.of("br", "zstd", "snappy");

  private final NettyRequestSender requestSender;
  private final HttpClientConfig config;
  private final Request request;
  private final CompletableFuture<Response> future;
  @Nullable
  private final ResponseBodyHandler bodyHandler;
  private final int redirects;
  private final List<HttpResponseBodyPart> parts = new ArrayList<>();
  private ChannelHandlerContext ctx;
  @Nullable
  private HttpResponse head;
  @Nullable
  private PullDecompression decompression;
  private boolean retried;

  /** {@code request} is the request as sent; {@code redirects}, how many the exchange followed before it. */
  public HttpHandler(final NettyRequestSender requestSender, final HttpClientConfig config, final Request request,
      final CompletableFuture<Response> future, final @Nullable ResponseBodyHandler bodyHandler, final int redirects) {
    this.requestSender = requestSender;
    this.config = config;
    this.request = request;
    this.future = future;
    this.bodyHandler = bodyHandler;
    this.redirects = redirects;
  }

  @Override
  public void handlerAdded(final ChannelHandlerContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
    try {
      // A retried or finished exchange reads nothing more from this channel.
      if (retried || future.isDone()) return;
      if (msg instanceof HttpResponse response) onHead(response);
      if (msg instanceof HttpContent content && head != null) onContent(content);
    } catch (final Exception e) {
      fail(e);
    } finally {
      ReferenceCountUtil.release(msg);
    }
  }

  private void onHead(final HttpResponse response) {
    final CookieStore store = config.getCookieStore();
    if (store != null) {
      for (final String header : response.headers().getAll(HttpHeaderNames.SET_COOKIE)) {
        final Cookie cookie = COOKIE_DECODER.decode(header);
        if (cookie != null) store.add(request.getUri(), cookie);
      }
    }
    Request retry = redirects < config.getMaxRedirects() ? Interceptors.redirect(request, response, store, COOKIE_DECODER) : null;
    final int followed = retry == null ? redirects : redirects + 1;
    if (retry == null) retry = Interceptors.unauthorized(request, response, store, COOKIE_DECODER);
    if (retry != null) {
      retried = true;
      ctx.close();
      requestSender.send(retry, request, future, bodyHandler, followed);
      return;
    }
    head = response;
    final String coding = response.headers().get(HttpHeaderNames.CONTENT_ENCODING);
    if (coding != null && PULL_CODINGS.contains(coding.toLowerCase(Locale.ROOT))) {
      decompression = PullDecompression.create(coding, ctx.alloc(), config.getMaxDecompressedBytes());
    }
  }

  private void onContent(final HttpContent content) {
    if (decompression == null) {
      addPart(content.content());
    } else {
      decompression.addInput(content.content().retain());
      drain();
    }
    if (content instanceof LastHttpContent) {
      if (decompression != null) {
        decompression.endOfInput();
        drain();
      }
      future.complete(new NettyResponse(head, request.getUri(), parts));
      ctx.close();
    }
  }

  private void drain() {
    // A body handler that cancels stops the parts still pending.
    while (decompression.hasOutput() && !future.isDone()) {
      final ByteBuf part = decompression.nextPart(ctx.alloc());
      if (part != null) {
        try {
          addPart(part);
        } finally {
          part.release();
        }
      }
    }
  }

  private void addPart(final ByteBuf bytes) {
    if (!bytes.isReadable()) return;
    final HttpResponseBodyPart part = new HttpResponseBodyPart(ByteBufUtil.getBytes(bytes));
    parts.add(part);
    if (bodyHandler != null) bodyHandler.onBodyPartReceived(part, this);
  }

  @Override
  public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
    fail(cause);
  }

  @Override
  public void channelInactive(final ChannelHandlerContext ctx) {
    // Every path ends by closing the channel, so the decompressor is released here once.
    if (decompression != null) decompression.close();
    if (!retried) future.completeExceptionally(new ClosedChannelException());
  }

  private void fail(final Throwable cause) {
    future.completeExceptionally(cause);
    ctx.close();
  }

  /** Stops reading from the channel. */
  @Override
  public void suspend() {
    ctx.channel().config().setAutoRead(false);
  }

  @Override
  public void resume() {
    ctx.channel().config().setAutoRead(true);
  }

  /** Cancels the response's future and closes the channel. */
  @Override
  public void cancel() {
    future.cancel(true);
    ctx.close();
  }
}
