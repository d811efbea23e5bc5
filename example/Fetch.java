import org.asynchttpclient.HttpClient;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;

/** Fetches the URL given first on the command line, with optional "Name: value" headers after it, and prints the response. */
public final class Fetch {

  public static void main(String[] args) throws Exception {
    RequestBuilder request = new RequestBuilder().setUrl(args[0]);
    for (int i = 1; i < args.length; i++) {
      int colon = args[i].indexOf(':');
      request.setHeader(args[i].substring(0, colon).trim(), args[i].substring(colon + 1).trim());
    }
    try (HttpClient client = new HttpClient()) {
      Response response = client.executeRequest(request.build()).get();
      System.out.println(response.getStatusCode() + " " + response.getUri());
      response.getHeaders().forEach(header -> System.out.println(header.getKey() + ": " + header.getValue()));
      System.out.println();
      System.out.println(response.getResponseBody());
    }
  }
}
