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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.StubServer;

/** The jobs, each through {@link HttpClient} against the stub server. */
class HttpClientTest {

  private static StubServer stub;
  private static HttpClient client;

  @BeforeAll
  static void start() throws InterruptedException {
    stub = new StubServer("127.0.0.1", 0);
    client = new HttpClient();
  }

  @AfterAll
  static void stop() {
    client.close();
    stub.close();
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
}
