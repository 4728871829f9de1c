// A stand-in for the AWS EC2 instance metadata service and STS, for local runs and tests.
package com.altatro.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AWS hosts the agent asks for its account id, on 127.0.0.1: the EC2 instance
 * metadata service (IMDSv2 token and instance identity document) and STS GetCallerIdentity (query
 * protocol, XML). Both answer with the account id and region given to the constructor.
 *
 * <p>Run: {@code AwsStub ACCOUNT_ID [REGION] [IMDS_PORT] [STS_PORT]} (ports default to 0, any free
 * port). It prints the {@code AWS_EC2_METADATA_SERVICE_ENDPOINT} and {@code AWS_ENDPOINT_URL_STS}
 * values to give the agent.
 */
public class AwsStub implements AutoCloseable {

  private static final String TOKEN_TTL_HEADER = "X-aws-ec2-metadata-token-ttl-seconds";
  private static final Pattern ACCESS_KEY = Pattern.compile("^AWS4-HMAC-SHA256 Credential=([^/]+)/");
  private final String accountId;
  private final String region;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final HttpServer imds;
  private final HttpServer sts;

  public AwsStub(String accountId, String region, int imdsPort, int stsPort) throws IOException {
    this.accountId = accountId;
    this.region = region;
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    imds = HttpServer.create(new InetSocketAddress(loopback, imdsPort), 0);
    imds.createContext("/", this::imds);
    sts = HttpServer.create(new InetSocketAddress(loopback, stsPort), 0);
    sts.createContext("/", this::sts);
    imds.start();
    sts.start();
  }

  public String getImdsUrl() {
    return "http://127.0.0.1:" + imds.getAddress().getPort();
  }

  public String getStsUrl() {
    return "http://127.0.0.1:" + sts.getAddress().getPort();
  }

  @Override
  public void close() {
    imds.stop(0);
    sts.stop(0);
  }

  private void imds(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if ("PUT".equals(exchange.getRequestMethod()) && "/latest/api/token".equals(path)) {
      String ttl = exchange.getRequestHeaders().getFirst(TOKEN_TTL_HEADER);
      // Any TTL of one to five digits is accepted, 0 included, and stored tokens never expire. The
      // EC2 metadata service takes only 1 to 21600 seconds and expires each token after its TTL.
      if (ttl == null || !ttl.matches("\\d{1,5}")) {
        send(exchange, 400, "text/plain", "missing or invalid " + TOKEN_TTL_HEADER);
        return;
      }
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      exchange.getResponseHeaders().add(TOKEN_TTL_HEADER, ttl);
      send(exchange, 200, "text/plain", token);
    } else if (!"GET".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "text/plain", "method not allowed");
    } else if (!tokens.contains(
        String.valueOf(exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token")))) {
      send(exchange, 401, "text/plain", "unauthorized");
    } else if ("/latest/dynamic/instance-identity/document".equals(path)) {
      // This identity document holds only three fields, whereas the EC2 one also carries the
      // instance id, type, architecture and more.
      send(exchange, 200, "application/json",
          "{\"accountId\":\"%s\",\"region\":\"%s\",\"version\":\"2017-09-30\"}"
              .formatted(accountId, region));
    } else if ("/latest/meta-data/placement/region".equals(path)) {
      send(exchange, 200, "text/plain", region);
    } else {
      send(exchange, 404, "text/plain", "not found");
    }
  }

  private void sts(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Matcher accessKey = ACCESS_KEY.matcher(authorization == null ? "" : authorization);
    // Only the Credential prefix of a SigV4 Authorization header is checked. The signature is
    // never verified, while STS rejects a request whose signature does not match.
    if (!accessKey.find()) {
      send(exchange, 403, "text/xml", stsError("MissingAuthenticationToken", "Request is not signed."));
    } else if (!("&" + URLDecoder.decode(body, StandardCharsets.UTF_8) + "&")
        .contains("&Action=GetCallerIdentity&")) {
      send(exchange, 400, "text/xml", stsError("InvalidAction", "Only GetCallerIdentity is served."));
    } else {
      // The caller is always reported as the account root, whereas STS reports the ARN and user id
      // of whoever signed the request.
      send(exchange, 200, "text/xml", """
          <GetCallerIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">
            <GetCallerIdentityResult>
              <Arn>arn:aws:iam::%1$s:root</Arn>
              <UserId>%1$s</UserId>
              <Account>%1$s</Account>
            </GetCallerIdentityResult>
            <ResponseMetadata><RequestId>%2$s</RequestId></ResponseMetadata>
          </GetCallerIdentityResponse>
          """.formatted(accountId, UUID.randomUUID()));
    }
  }

  private static String stsError(String code, String message) {
    return """
        <ErrorResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">
          <Error><Type>Sender</Type><Code>%s</Code><Message>%s</Message></Error>
          <RequestId>%s</RequestId>
        </ErrorResponse>
        """.formatted(code, message, UUID.randomUUID());
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (var out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: AwsStub ACCOUNT_ID [REGION] [IMDS_PORT] [STS_PORT]");
      System.exit(2);
    }
    AwsStub stub = new AwsStub(args[0], args.length > 1 ? args[1] : "us-east-1",
        args.length > 2 ? Integer.parseInt(args[2]) : 0,
        args.length > 3 ? Integer.parseInt(args[3]) : 0);
    Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
    System.out.println("AWS_EC2_METADATA_SERVICE_ENDPOINT=" + stub.getImdsUrl());
    System.out.println("AWS_ENDPOINT_URL_STS=" + stub.getStsUrl());
    Thread.currentThread().join();
  }
}
