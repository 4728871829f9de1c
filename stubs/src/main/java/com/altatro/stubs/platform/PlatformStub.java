/*
 * A stand-in for the platform, for local runs and tests. It is NOT the platform: it answers the
 * calls the agent makes to its platform (HTTP and RSocket, on 127.0.0.1 only), hands out agent ids,
 * keeps what each call brought, and lets a user queue commands and experiments. Its own endpoints
 * live under /stub/.
 */
package com.altatro.stubs.platform;

import com.altatro.connector.configuration.ConnectivityConfiguration;
import com.altatro.shared.connector.api.common.ExtensionConfigurationUpsertResult;
import com.altatro.shared.connector.api.discovery.Target;
import com.altatro.shared.connector.api.events.Event;
import com.altatro.shared.connector.api.events.EventList;
import com.altatro.shared.connector.api.execution.ExecuteAction;
import com.altatro.shared.connector.api.execution.ExecutePreflightAction;
import com.altatro.shared.connector.api.execution.ExecutionContext;
import com.altatro.shared.connector.api.execution.ExecutionLivenessResponse;
import com.altatro.shared.connector.api.execution.ExperimentExecutionMessage;
import com.altatro.shared.connector.api.register.Command;
import com.altatro.shared.connector.api.register.command.AcknowledgeTargetSubmitCommand;
import com.altatro.shared.connector.api.register.command.ExecuteExperimentCommand;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.core.RSocketServer;
import io.rsocket.frame.decoder.PayloadDecoder;
import io.rsocket.metadata.CompositeMetadata;
import io.rsocket.metadata.RoutingMetadata;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.TcpServerTransport;
import io.rsocket.util.DefaultPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

public final class PlatformStub implements AutoCloseable {

  private static final String HOST = "127.0.0.1";
  private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};
  private static final List<String> HEADERS_KEPT =
      List.of(
          "Content-Type", "Content-Encoding", "Accept", "User-Agent", "X-Agent-Key", "X-Agent-Id",
          "X-Agent-Fqdn", "Authorization");
  /** The upsert endpoints and the field of their request that holds the submitted items. */
  private static final Map<String, String> UPSERT_ITEMS =
      Map.of(
          "/agent/actions", "actions",
          "/agent/preflight/actions", "preflightActions",
          "/agent/advice/definitions", "advice",
          "/agent/targets/types", "targetTypes",
          "/agent/targets/enrichment-rules", "rules");
  private static final Pattern LIVENESS =
      Pattern.compile("/agent/experiments/executions/([^/]+)/liveness");
  private static final Pattern STUB_EXPERIMENT =
      Pattern.compile("/stub/experiments/(\\d+)(/cancel)?");

  /** One call the agent made: what it brought. {@code text} holds a body that is not JSON. */
  public record Received(
      Instant time,
      String method,
      String path,
      Map<String, List<String>> query,
      Map<String, String> headers,
      JsonNode body,
      String text,
      int size) {}

  private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {}

  private final ObjectMapper mapper = ConnectivityConfiguration.createObjectMapper();
  private final Path filesDir;
  private final Map<String, UUID> agentIds = new ConcurrentHashMap<>();
  private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
  private final Queue<JsonNode> commands = new ConcurrentLinkedQueue<>();
  private final Map<String, JsonNode> upserted = new ConcurrentHashMap<>();
  private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
  private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
  private final Map<Long, StubExecution> executions = new ConcurrentSkipListMap<>();
  private final AtomicLong executionIds = new AtomicLong(1);
  private final DisposableServer http;
  private final CloseableChannel rsocket;

  private PlatformStub(int httpPort, int rsocketPort, Path filesDir) {
    this.filesDir = filesDir;
    this.rsocket =
        RSocketServer.create(
                (setup, sendingSocket) ->
                    Mono.just(
                        new RSocket() {
                          @Override
                          public Flux<Payload> requestChannel(Publisher<Payload> payloads) {
                            return PlatformStub.this.requestChannel(payloads);
                          }
                        }))
            .payloadDecoder(PayloadDecoder.DEFAULT)
            .bind(TcpServerTransport.create(HOST, rsocketPort))
            .block();
    this.http = HttpServer.create().host(HOST).port(httpPort).handle(this::handle).bindNow();
  }

  /** Starts the stand-in; a port of 0 picks a free one. {@code filesDir} may be null. */
  public static PlatformStub start(int httpPort, int rsocketPort, Path filesDir) {
    return new PlatformStub(httpPort, rsocketPort, filesDir);
  }

  public static void main(String[] args) {
    if (org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
        instanceof ch.qos.logback.classic.Logger root) {
      root.setLevel(ch.qos.logback.classic.Level.INFO);
    }
    int httpPort = Integer.parseInt(arg(args, 0, "PLATFORM_STUB_HTTP_PORT", "8080"));
    int rsocketPort = Integer.parseInt(arg(args, 1, "PLATFORM_STUB_RSOCKET_PORT", "8081"));
    String files = arg(args, 2, "PLATFORM_STUB_FILES", null);
    PlatformStub stub = start(httpPort, rsocketPort, files == null ? null : Path.of(files));
    Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    System.out.printf(
        "Platform stand-in listening: HTTP %s, RSocket %s, files from %s%n",
        stub.baseUrl(), stub.rsocketUri(), files == null ? "(none)" : files);
    stub.http.onDispose().block();
  }

  private static String arg(String[] args, int index, String env, String fallback) {
    if (args.length > index) {
      return args[index];
    }
    return Objects.requireNonNullElse(System.getenv(env), fallback);
  }

  // ---- API for tests in the same JVM

  public String baseUrl() {
    return "http://" + HOST + ":" + http.port();
  }

  public URI rsocketUri() {
    return URI.create("tcp://" + HOST + ":" + rsocket.address().getPort());
  }

  /** Every call the agent made to this path (exact match), oldest first. */
  public List<Received> received(String path) {
    synchronized (received) {
      return received.stream().filter(r -> r.path().equals(path)).toList();
    }
  }

  /** The JSON bodies of the calls to this path (exact match), oldest first. */
  public List<JsonNode> receivedBodies(String path) {
    return received(path).stream().map(Received::body).filter(Objects::nonNull).toList();
  }

  /** Queues a command for the next registration response. */
  public void queueCommand(Command command) {
    try {
      commands.add(mapper.readTree(mapper.writerFor(Command.class).writeValueAsBytes(command)));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Queues an experiment, spec as for {@code POST /stub/experiments}, and an {@link
   * ExecuteExperimentCommand} for it; returns its execution id.
   */
  public long queueExperiment(String specJson) {
    try {
      return queueExperiment(mapper.readTree(specJson));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Every message the agent sent on the execution's channel, oldest first. */
  public List<ExperimentExecutionMessage> messages(long executionId) {
    return execution(executionId).received();
  }

  /** CREATED, RUNNING, COMPLETED, FAILED or CANCELED. */
  public String state(long executionId) {
    return execution(executionId).state();
  }

  public boolean cancel(long executionId) {
    return execution(executionId).cancel();
  }

  /** The lines the agent streamed on the {@code log} route. */
  public List<String> logLines() {
    synchronized (logLines) {
      return List.copyOf(logLines);
    }
  }

  public void addEvent(Event event) {
    events.add(event);
  }

  public void stop() {
    http.disposeNow();
    rsocket.dispose();
  }

  @Override
  public void close() {
    stop();
  }

  private StubExecution execution(long executionId) {
    return Optional.ofNullable(executions.get(executionId))
        .orElseThrow(() -> new IllegalArgumentException("No execution " + executionId));
  }

  // ---- HTTP

  private Mono<Void> handle(HttpServerRequest request, HttpServerResponse response) {
    if (TokenEndpoint.serves(request)) {
      return TokenEndpoint.handle(request, response, baseUrl());
    }
    return request
        .receive()
        .aggregate()
        .asByteArray()
        .defaultIfEmpty(new byte[0])
        .map(
            bytes -> {
              try {
                return route(request, bytes);
              } catch (Exception e) {
                return text(500, String.valueOf(e));
              }
            })
        .flatMap(
            reply -> {
              reply.headers().forEach(response::header);
              if (reply.contentType() != null) {
                response.header(HttpHeaderNames.CONTENT_TYPE, reply.contentType());
              }
              return response
                  .status(reply.status())
                  .header(HttpHeaderNames.CONTENT_LENGTH, String.valueOf(reply.body().length))
                  .sendByteArray(Mono.just(reply.body()))
                  .then();
            });
  }

  private Reply route(HttpServerRequest request, byte[] raw) throws IOException {
    String method = request.method().name();
    // Dot segments are resolved before decoding, as a web server does.
    QueryStringDecoder uri = new QueryStringDecoder(URI.create(request.uri()).normalize().toString());
    String path = uri.path();
    Map<String, List<String>> query = uri.parameters();
    byte[] body = gunzip(request.requestHeaders(), raw);
    JsonNode json = parseJson(body);
    if (path.startsWith("/stub/")) {
      return stubRoute(method, path, query, json);
    }
    Map<String, String> headers = new LinkedHashMap<>();
    HEADERS_KEPT.forEach(
        h -> {
          if (request.requestHeaders().contains(h)) {
            headers.put(h, request.requestHeaders().get(h));
          }
        });
    String text = json == null && body.length > 0 ? new String(body, StandardCharsets.UTF_8) : null;
    received.add(
        new Received(Instant.now(), method, path, query, headers, json, text, body.length));
    return agentRoute(method, path, query, json, request.requestHeaders());
  }

  private Reply agentRoute(
      String method,
      String path,
      Map<String, List<String>> query,
      JsonNode json,
      HttpHeaders headers)
      throws IOException {
    switch (method + " " + path) {
      case "POST /agent" -> {
        return register(json, headers);
      }
      case "GET /agent/time" -> {
        return text(200, Long.toString(System.currentTimeMillis()));
      }
      case "POST /agent/meta" -> {
        return json(200, Map.of("platformVersion", "stand-in"), "application/json");
      }
      case "POST /agent/targets" -> {
        // 202 promises an acknowledge, sent with the next registration once the last chunk is in.
        if (json != null
            && json.hasNonNull("id")
            && json.path("chunkNumber").asInt() >= json.path("chunkCount").asInt()) {
          UUID submitId = UUID.fromString(json.get("id").asText());
          queueCommand(new AcknowledgeTargetSubmitCommand(submitId));
        }
        return new Reply(202, null, new byte[0], Map.of());
      }
      case "POST /agent/targets/attributes",
          "POST /agent/metrics",
          "POST /agent/logs",
          "POST /agent/experiment/spans" -> {
        return new Reply(200, null, new byte[0], Map.of());
      }
      case "GET /agent/events" -> {
        return json(200, events(query), "application/json");
      }
      default -> {}
    }
    if (method.equals("POST") && UPSERT_ITEMS.containsKey(path)) {
      return json(200, upsert(path, json), "application/json");
    }
    if (method.equals("POST") && path.startsWith("/agent/artifacts/")) {
      return new Reply(200, null, new byte[0], Map.of());
    }
    if (method.equals("GET") && path.startsWith("/agent/files/")) {
      return file(path.substring("/agent/files/".length()));
    }
    Matcher liveness = LIVENESS.matcher(path);
    if (method.equals("GET") && liveness.matches()) {
      StubExecution execution = executions.get(parseLong(liveness.group(1)));
      if (execution == null) {
        return text(404, "Unknown execution");
      }
      return json(
          200,
          new ExecutionLivenessResponse(execution.state(), execution.ended()),
          "application/json");
    }
    return text(404, "Not served by the platform stand-in: " + method + " " + path);
  }

  private Reply register(JsonNode json, HttpHeaders headers) throws IOException {
    String identifier =
        json != null && json.hasNonNull("agentIdentifier")
            ? json.get("agentIdentifier").asText()
            : Objects.requireNonNullElse(headers.get("X-Agent-Fqdn"), "unknown");
    UUID agentId = agentIds.computeIfAbsent(identifier, i -> UUID.randomUUID());
    ArrayNode pending = mapper.createArrayNode();
    for (JsonNode c = commands.poll(); c != null; c = commands.poll()) {
      pending.add(c);
    }
    ObjectNode response = mapper.createObjectNode();
    response.put("agentId", agentId.toString());
    response.set("commands", pending);
    response.put("pendingCommands", false);
    return json(200, response, "application/vnd.altatro.agent.v2+json");
  }

  /**
   * Upsert as a platform keeping the latest of each id would: new or changed content is stored
   * (upsertExecuted), a changed version is a version bump.
   */
  private List<ExtensionConfigurationUpsertResult> upsert(String path, JsonNode json) {
    List<ExtensionConfigurationUpsertResult> results = new ArrayList<>();
    for (JsonNode item : json == null ? List.<JsonNode>of() : json.path(UPSERT_ITEMS.get(path))) {
      String id = item.path("id").asText(null);
      if (id == null) {
        continue;
      }
      String version = item.path("version").asText(null);
      JsonNode previous = upserted.put(path + " " + id, item);
      String previousVersion = previous == null ? null : previous.path("version").asText(null);
      boolean changed = !item.equals(previous);
      results.add(
          new ExtensionConfigurationUpsertResult(
              id,
              version,
              previousVersion,
              changed,
              previous != null && changed,
              previous != null && !Objects.equals(version, previousVersion)));
    }
    return results;
  }

  private EventList events(Map<String, List<String>> query) {
    Instant from = Instant.parse(first(query, "from", Instant.EPOCH.toString()));
    int pageSize = Integer.parseInt(first(query, "pageSize", "50"));
    List<String> names = query.getOrDefault("event", List.of());
    synchronized (events) {
      return new EventList(
          events.stream()
              .filter(e -> !e.getEventTime().isBefore(from))
              .filter(e -> names.isEmpty() || names.contains(e.getEventName()))
              .sorted(Comparator.comparing(Event::getEventTime))
              .limit(pageSize)
              .toList());
    }
  }

  private Reply file(String fileId) throws IOException {
    Path file = filesDir == null ? null : filesDir.resolve(fileId).normalize();
    if (file == null
        || fileId.contains("/")
        || !file.startsWith(filesDir.normalize())
        || !Files.isRegularFile(file)) {
      return text(404, "File with id " + fileId + " not found");
    }
    return new Reply(
        200,
        "application/octet-stream",
        Files.readAllBytes(file),
        Map.of("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\""));
  }

  // ---- the stand-in's own endpoints

  private Reply stubRoute(
      String method, String path, Map<String, List<String>> query, JsonNode json)
      throws IOException {
    if (json == null && method.equals("POST") && !path.endsWith("/cancel")) {
      return text(400, "JSON body expected");
    }
    switch (method + " " + path) {
      case "GET /stub/received" -> {
        String exact = first(query, "path", null);
        String prefix = first(query, "prefix", null);
        synchronized (received) {
          return pretty(
              received.stream()
                  .filter(r -> exact == null || r.path().equals(exact))
                  .filter(r -> prefix == null || r.path().startsWith(prefix))
                  .toList());
        }
      }
      case "POST /stub/commands" -> {
        List<JsonNode> queued = new ArrayList<>();
        for (JsonNode command : json.isArray() ? json : mapper.createArrayNode().add(json)) {
          if (!command.hasNonNull("type")) {
            return text(400, "Each command needs a \"type\": " + command);
          }
          // A SendLogCommand without a target streams to this stand-in.
          if (command.path("type").asText().equals("SendLogCommand")
              && !command.hasNonNull("logRequest")) {
            ((ObjectNode) command).put("logRequest", rsocketUri().toString());
          }
          queued.add(command);
        }
        commands.addAll(queued);
        return pretty(queued);
      }
      case "POST /stub/events" -> {
        for (JsonNode e : json.isArray() ? json : mapper.createArrayNode().add(json)) {
          JsonNode time = e.path("eventTime");
          JsonNode body = e.path("json");
          events.add(
              new Event(
                  time.isTextual() ? Instant.parse(time.asText()) : Instant.now(),
                  e.path("eventName").asText(),
                  body.isTextual() || body.isMissingNode() ? body.textValue() : body.toString()));
        }
        return pretty(Map.of("events", events.size()));
      }
      case "POST /stub/experiments" -> {
        long id = queueExperiment(json);
        return pretty(Map.of("executionId", id, "execution", executions.get(id).uri));
      }
      case "GET /stub/log" -> {
        return pretty(logLines());
      }
      default -> {}
    }
    Matcher m = STUB_EXPERIMENT.matcher(path);
    StubExecution execution = m.matches() ? executions.get(Long.parseLong(m.group(1))) : null;
    if (execution != null && method.equals("GET") && m.group(2) == null) {
      Map<String, Object> view = new LinkedHashMap<>();
      view.put("executionId", execution.id);
      view.put("execution", execution.uri);
      view.put("state", execution.state());
      view.put("ended", execution.ended());
      view.put("agentMetadata", execution.agentMetadata());
      // Written with their declared types, so each message shows its type id.
      view.put("actions", typed(execution.actions, new TypeReference<List<ExecuteAction>>() {}));
      view.put("preflightActions", execution.preflightActions);
      view.put(
          "received",
          typed(execution.received(), new TypeReference<List<ExperimentExecutionMessage>>() {}));
      return pretty(view);
    }
    if (execution != null && method.equals("POST") && m.group(2) != null) {
      return pretty(Map.of("canceled", execution.cancel()));
    }
    return text(404, "Unknown stand-in endpoint: " + method + " " + path);
  }

  /**
   * Fills ids, execution context and versions (the last submitted ones) into the actions and
   * preflights of the spec, and queues the command that makes the agent connect.
   */
  private long queueExperiment(JsonNode spec) throws IOException {
    long id = executionIds.getAndIncrement();
    String key = "STUB-" + id;
    URI experimentUri = URI.create(baseUrl() + "/experiments/" + key);
    URI executionUri = URI.create(experimentUri + "/executions/" + id);
    ExecutionContext context = new ExecutionContext(key, experimentUri, id, executionUri);
    List<ExecuteAction> actions = new ArrayList<>();
    for (JsonNode a : spec.path("actions")) {
      String actionId = a.path("actionId").asText();
      actions.add(
          new ExecuteAction(
              UUID.randomUUID(),
              UUID.randomUUID(),
              actionId,
              a.hasNonNull("actionVersion")
                  ? a.get("actionVersion").asText()
                  : submittedVersion("/agent/actions", actionId),
              a.hasNonNull("target") ? mapper.treeToValue(a.get("target"), Target.class) : null,
              context,
              a.hasNonNull("parameters") ? mapper.convertValue(a.get("parameters"), MAP) : Map.of(),
              null));
    }
    List<ExecutePreflightAction> preflights = new ArrayList<>();
    for (JsonNode p : spec.path("preflightActions")) {
      String preflightId = p.path("preflightActionId").asText();
      preflights.add(
          new ExecutePreflightAction(
              UUID.randomUUID(),
              preflightId,
              p.hasNonNull("preflightActionVersion")
                  ? p.get("preflightActionVersion").asText()
                  : submittedVersion("/agent/preflight/actions", preflightId),
              p.hasNonNull("experimentExecution")
                  ? p.get("experimentExecution")
                  : mapper.createObjectNode().put("id", id).put("experimentKey", key)));
    }
    URI uri = URI.create(rsocketUri() + "?executionId=" + id);
    executions.put(id, new StubExecution(id, uri, actions, preflights));
    String traceId = UUID.randomUUID().toString().replace("-", "");
    String spanId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    queueCommand(
        new ExecuteExperimentCommand(
            uri,
            Map.of(
                "traceparent", "00-" + traceId + "-" + spanId + "-01",
                "baggage", "experiment.execution.id=" + id)));
    return id;
  }

  private String submittedVersion(String path, String id) {
    JsonNode item = upserted.get(path + " " + id);
    return item == null ? null : item.path("version").asText(null);
  }

  // ---- RSocket: route "log" and route "experiment", both request-channels

  private Flux<Payload> requestChannel(Publisher<Payload> payloads) {
    return Flux.from(payloads)
        .switchOnFirst(
            (first, all) ->
                first.hasValue() ? channel(first.get(), all) : all.thenMany(Flux.empty()));
  }

  /** The first payload of a channel carries the route and the agent's JSON metadata. */
  private Flux<Payload> channel(Payload first, Flux<Payload> all) {
    String route = null;
    Map<String, Object> metadata = Map.of();
    if (first.hasMetadata()) {
      for (CompositeMetadata.Entry e : new CompositeMetadata(first.sliceMetadata(), true)) {
        if (WellKnownMimeType.MESSAGE_RSOCKET_ROUTING.getString().equals(e.getMimeType())) {
          route = new RoutingMetadata(e.getContent()).iterator().next();
        } else if ("application/json".equals(e.getMimeType())) {
          metadata = readMap(e.getContent().toString(StandardCharsets.UTF_8));
        } else if (WellKnownMimeType.MESSAGE_RSOCKET_AUTHENTICATION.getString().equals(e.getMimeType())) {
          metadata = TokenEndpoint.withAuthorization(metadata, e.getContent());
        }
      }
    }
    return switch (String.valueOf(route)) {
      case "log" -> all.doOnNext(p -> logLines.add(p.getDataUtf8())).thenMany(Flux.empty());
      case "experiment" -> experiment(metadata, all);
      default -> Flux.error(new IllegalArgumentException("No route '" + route + "'"));
    };
  }

  private Flux<Payload> experiment(Map<String, Object> metadata, Flux<Payload> in) {
    StubExecution execution = claim(metadata);
    if (execution == null) {
      return Flux.error(new IllegalStateException("No queued experiment execution to join"));
    }
    Flux<Payload> out = execution.connect(metadata).map(this::encode);
    Flux<Payload> inbound =
        in.concatMap(p -> Mono.justOrEmpty(decode(p)))
            .doOnNext(execution::onMessage)
            .doFinally(s -> execution.disconnected())
            .thenMany(Flux.empty());
    return Flux.merge(out, inbound);
  }

  /**
   * The execution named by an {@code executionId} in the JSON metadata, else the oldest one no
   * agent has joined yet (the TCP transport does not carry the URI's query).
   */
  private synchronized StubExecution claim(Map<String, Object> metadata) {
    Object id = metadata.get("executionId");
    if (id != null) {
      return executions.get(parseLong(id.toString()));
    }
    return executions.values().stream().filter(e -> !e.wasConnected()).findFirst().orElse(null);
  }

  private Payload encode(ExperimentExecutionMessage message) {
    try {
      return DefaultPayload.create(
          mapper.writerFor(ExperimentExecutionMessage.class).writeValueAsBytes(message));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private ExperimentExecutionMessage decode(Payload payload) {
    try {
      return mapper.readValue(payload.getDataUtf8(), ExperimentExecutionMessage.class);
    } catch (IOException e) {
      System.err.println("Platform stand-in: unreadable experiment message: " + e.getMessage());
      return null;
    }
  }

  // ---- helpers

  private static byte[] gunzip(HttpHeaders headers, byte[] body) throws IOException {
    String encoding = headers.get(HttpHeaderNames.CONTENT_ENCODING);
    if (body.length == 0 || !"gzip".equalsIgnoreCase(encoding)) {
      return body;
    }
    // GZIPInputStream reads gzip members back to back, as the agent sends them.
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
      return in.readAllBytes();
    }
  }

  private JsonNode parseJson(byte[] body) {
    if (body.length == 0) {
      return null;
    }
    try {
      return mapper.readTree(body);
    } catch (IOException e) {
      return null;
    }
  }

  private Map<String, Object> readMap(String json) {
    try {
      return mapper.readValue(json, MAP);
    } catch (IOException e) {
      return Map.of();
    }
  }

  private static long parseLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static String first(Map<String, List<String>> query, String name, String fallback) {
    List<String> values = query.get(name);
    return values == null || values.isEmpty() ? fallback : values.get(0);
  }

  private JsonNode typed(Object value, TypeReference<?> type) throws IOException {
    return mapper.readTree(mapper.writerFor(type).writeValueAsBytes(value));
  }

  private Reply json(int status, Object value, String contentType) throws IOException {
    return new Reply(status, contentType, mapper.writeValueAsBytes(value), Map.of());
  }

  private Reply pretty(Object value) throws IOException {
    return new Reply(
        200,
        "application/json",
        mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value),
        Map.of());
  }

  private static Reply text(int status, String text) {
    return new Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8), Map.of());
  }
}
