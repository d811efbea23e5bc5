/*
 * A stand-in for the web servers the client talks to: a small netty HTTP/1.1 server for the tests
 * and the README's example. Any path; the query says what to answer:
 * status (default 200), location, set-cookie (repeatable), auth=user:pass (401 with a Basic
 * challenge until the Authorization matches), size=N (N bytes of a repeating text; without it the
 * body is the request's Cookie header). Bodies are compressed as Accept-Encoding asks.
 */
package stub;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class StubServer implements Closeable {

  private static final byte[] TEXT = "0123456789 the stub server's repeating body text\n".getBytes(StandardCharsets.US_ASCII);

  private final EventLoopGroup eventLoop = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
  private final Channel channel;

  /** Listens on {@code host} (null: every interface) at {@code port} (0: any free one). */
  public StubServer(String host, int port) throws InterruptedException {
    ServerBootstrap bootstrap = new ServerBootstrap().group(eventLoop).channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<>() {
          @Override
          protected void initChannel(Channel ch) {
            ch.pipeline().addLast(new HttpServerCodec(), new HttpContentCompressor(), new HttpObjectAggregator(1 << 20),
                new Answer());
          }
        });
    channel = (host == null ? bootstrap.bind(port) : bootstrap.bind(host, port)).sync().channel();
  }

  public int port() {
    return ((InetSocketAddress) channel.localAddress()).getPort();
  }

  @Override
  public void close() {
    eventLoop.shutdownGracefully();
  }

  /** Starts the stub on the port given first on the command line, on every interface. */
  public static void main(String[] args) throws InterruptedException {
    StubServer server = new StubServer(null, Integer.parseInt(args[0]));
    System.out.println("stub server listening on port " + server.port());
    server.channel.closeFuture().sync();
  }

  private static final class Answer extends SimpleChannelInboundHandler<FullHttpRequest> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
      Map<String, List<String>> query = new QueryStringDecoder(request.uri()).parameters();
      String auth = first(query, "auth", null);
      boolean unauthorized = auth != null && !("Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
          .equals(request.headers().get(HttpHeaderNames.AUTHORIZATION));
      String size = first(query, "size", null);
      byte[] body;
      if (size == null) {
        body = request.headers().get(HttpHeaderNames.COOKIE, "").getBytes(StandardCharsets.UTF_8);
      } else {
        body = new byte[Integer.parseInt(size)];
        for (int i = 0; i < body.length; i++) body[i] = TEXT[i % TEXT.length];
      }
      int status = unauthorized ? 401 : Integer.parseInt(first(query, "status", "200"));
      FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
          Unpooled.wrappedBuffer(body));
      response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8")
          .setInt(HttpHeaderNames.CONTENT_LENGTH, body.length)
          .add(HttpHeaderNames.SET_COOKIE, query.getOrDefault("set-cookie", List.of()));
      if (unauthorized) response.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"stub\"");
      if (query.containsKey("location")) response.headers().set(HttpHeaderNames.LOCATION, first(query, "location", null));
      ctx.writeAndFlush(response);
    }

    private static String first(Map<String, List<String>> query, String name, String otherwise) {
      List<String> values = query.get(name);
      return values == null ? otherwise : values.get(0);
    }
  }
}
