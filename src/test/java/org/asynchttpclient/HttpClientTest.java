package org.asynchttpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.compression.DecompressionException;
import io.netty.handler.codec.http.cookie.DefaultCookie;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.StubServer;

/** End-to-end tests, each through {@link HttpClient} against the stub server. */
class HttpClientTest {

  private static StubServer stub;
  /** A client per test, so that no test sees the cookies another stored. */
  private final HttpClient client = new HttpClient();

  @BeforeAll
  static void start() throws InterruptedException {
    stub = new StubServer("127.0.0.1", 0);
  }

  @AfterAll
  static void stop() {
    stub.close();
  }

  @AfterEach
  void closeClient() {
    client.close();
  }

  private static RequestBuilder get(String pathAndQuery) {
    return new RequestBuilder().setUrl("http://localhost:" + stub.port() + pathAndQuery);
  }

  private static Response execute(HttpClient client, RequestBuilder request) throws Exception {
    return client.executeRequest(request.build()).get(10, TimeUnit.SECONDS);
  }

  @Test
  void returnsStatusHeadersAndABodyOfSeveralParts() throws Exception {
    List<HttpResponseBodyPart> parts = new CopyOnWriteArrayList<>();
    Response response = client.executeRequest(get("/?status=201&size=200000").build(), (part, control) -> parts.add(part))
        .get(10, TimeUnit.SECONDS);

    assertEquals(201, response.getStatusCode());
    assertEquals("200000", response.getHeaders().get("Content-Length"));
    assertTrue(parts.size() > 1);
    byte[] body = response.getResponseBodyAsStream().readAllBytes();
    assertEquals(200000, body.length);
    assertEquals(response.getResponseBody(), new String(body));
    assertTrue(response.getResponseBody().startsWith("0123456789 the stub"));
  }

  @Test
  void sendsStoredCookiesAndTheRequestsOwnWin() throws Exception {
    execute(client, get("/?set-cookie=a=stored&set-cookie=b=stored"));

    assertEquals("a=mine; b=stored", execute(client, get("/").addCookie(new DefaultCookie("a", "mine"))).getResponseBody());
  }

  @Test
  void aRefusingAddressFallsThroughToTheNextAndTheLastCauseFails() throws Exception {
    assertEquals(200, client.executeRequest(new RequestBuilder().setUrl("http://multi.test:" + stub.port() + "/").build())
        .get(10, TimeUnit.SECONDS).getStatusCode());

    int unused;
    try (ServerSocket socket = new ServerSocket(0)) {
      unused = socket.getLocalPort();
    }
    CompletableFuture<Response> refused = client.executeRequest(new RequestBuilder().setUrl("http://localhost:" + unused + "/").build());
    ExecutionException failure = assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
    assertInstanceOf(ConnectException.class, failure.getCause());
  }

  @Test
  void decompressesBrZstdAndSnappyBodiesUpToTheLimit() throws Exception {
    String plain = execute(client, get("/?size=200000")).getResponseBody();
    for (String coding : List.of("br", "zstd", "snappy")) {
      Response response = execute(client, get("/?size=200000").setHeader("Accept-Encoding", coding));
      assertEquals(coding, response.getHeaders().get("Content-Encoding"));
      assertEquals(plain, response.getResponseBody());
    }

    try (HttpClient limited = new HttpClient(new HttpClientConfig.Builder().setMaxDecompressedBytes(100000).build())) {
      RequestBuilder request = get("/?size=200000").setHeader("Accept-Encoding", "br");
      assertInstanceOf(DecompressionException.class, assertThrows(ExecutionException.class, () -> execute(limited, request)).getCause());
    }
  }

  @Test
  void aRedirectCarriesTheCallersCookiesButTheOnesItReplaced() throws Exception {
    Response response = execute(client, get("/?status=302&location=/target&set-cookie=c1=new").setHeader("Cookie", "c1=1; c2=2"));

    assertEquals("/target", response.getUri().getPath());
    assertEquals("c2=2; c1=new", response.getResponseBody());
  }

  @Test
  void aBasicChallengeIsRetriedWithTheUserInfoAndTheCookieItSet() throws Exception {
    Response response = execute(client, new RequestBuilder().setUrl("http://user:pass@localhost:" + stub.port() + "/?auth=user:pass&set-cookie=s=1"));

    assertEquals(200, response.getStatusCode());
    assertEquals("s=1", response.getResponseBody());
  }

  @Test
  void pastMaxRedirectsTheRedirectIsTheResponse() throws Exception {
    try (HttpClient once = new HttpClient(new HttpClientConfig.Builder().setMaxRedirects(1).build())) {
      Response response = execute(once, get("/?status=302&location=/second%3Fstatus%3D301%26location%3D%2Fend"));

      assertEquals(301, response.getStatusCode());
      assertEquals("/second", response.getUri().getPath());
    }
  }

  @Test
  void aHandlerSuspendsResumesAndRunsATask() throws Exception {
    AtomicInteger parts = new AtomicInteger();
    AtomicBoolean resumed = new AtomicBoolean();
    AtomicBoolean lastPartAfterResume = new AtomicBoolean();
    AtomicBoolean ran = new AtomicBoolean();
    Response response = client.executeRequest(get("/?size=200000").build(), (part, control) -> {
      lastPartAfterResume.set(resumed.get());
      if (parts.getAndIncrement() == 0) {
        control.suspend();
        control.execute(() -> ran.set(true));
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> {
          resumed.set(true);
          control.resume();
        });
      }
    }).get(10, TimeUnit.SECONDS);

    assertEquals(200000, response.getResponseBody().length());
    assertTrue(lastPartAfterResume.get());
    assertTrue(ran.get());
  }

  @Test
  void aHandlerThatCancelsOrThrowsEndsTheResponse() {
    CompletableFuture<Response> cancelled = client.executeRequest(get("/?size=200000").build(), (part, control) -> control.cancel());
    assertThrows(CancellationException.class, () -> cancelled.get(10, TimeUnit.SECONDS));

    IllegalStateException thrown = new IllegalStateException();
    CompletableFuture<Response> failed = client.executeRequest(get("/?size=200000").build(), (part, control) -> {
      throw thrown;
    });
    assertEquals(thrown, assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS)).getCause());
  }
}
