// A stand-in extension over a folder, for local runs and tests; not a real extension.
package com.altatro.stubs.extension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * A stand-in extension for local runs and tests, not a real extension. It answers the extension
 * HTTP API the agent calls (discovery, action, preflight, advice and event kits) on 127.0.0.1, over
 * one folder: the discovery reports the folder's regular files (hidden ones skipped) as targets of
 * type {@code com.altatro.stub.file}; the action appends lines to such a file while it runs; the
 * preflight checks that the folder is writable and has free space; the event listener keeps the
 * platform events it is sent (shown at {@code GET /events}), and the action keeps the prepare
 * requests it got ({@link #prepareRequests()}). One index at {@code /} lists all kits,
 * so the agent finds it through {@code altatro.agent.extensions.registrations[0].url}.
 *
 * <p>Run: {@code java -cp ... com.altatro.stubs.extension.StubExtension [port] [folder]} (or env
 * {@code STUB_EXTENSION_PORT}, {@code STUB_EXTENSION_FOLDER}); in tests: {@link #start(int, Path)}.
 */
public final class StubExtension implements AutoCloseable {
  public static final String FILE_TYPE = "com.altatro.stub.file";
  public static final String FOLDER_TYPE = "com.altatro.stub.folder";
  public static final String ACTION_ID = FILE_TYPE + ".append-lines";
  public static final String PREFLIGHT_ID = "com.altatro.stub.folder-check";
  private static final String JSON = "application/json";
  private static final String ACTION = "/actions/append-lines";
  private static final String PREFLIGHT = "/preflights/folder-check";
  private static final int MAX_EVENTS = 1000;
  private static final int MAX_ARTIFACT_CHARS = 1 << 20;

  private final ObjectMapper json = new ObjectMapper();
  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
  private final Map<UUID, Run> runs = new ConcurrentHashMap<>();
  private final Map<UUID, Map<String, Object>> preflights = new ConcurrentHashMap<>();
  private final List<Map<String, Object>> events = new ArrayList<>();
  private final List<JsonNode> prepared = new ArrayList<>();
  private final Path folder;
  private final HttpServer server;
  private volatile long minFreeBytes = 1 << 20;

  private StubExtension(int port, Path folder) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    Files.createDirectories(this.folder);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts on 127.0.0.1; port 0 picks a free port. The folder is created if missing. */
  public static StubExtension start(int port, Path folder) throws IOException {
    return new StubExtension(port, folder);
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(arg(args, 0, "STUB_EXTENSION_PORT", "8085"));
    Path folder = Path.of(arg(args, 1, "STUB_EXTENSION_FOLDER",
        Path.of(System.getProperty("java.io.tmpdir"), "altatro-stub-extension").toString()));
    StubExtension extension = start(port, folder);
    Runtime.getRuntime().addShutdownHook(new Thread(extension::stop));
    System.out.printf("Stand-in extension listening on %s (folder %s)%n", extension.baseUrl(), extension.folder());
    System.out.printf("Register it with the agent: ALTATRO_AGENT_EXTENSIONS_REGISTRATIONS_0_URL=%s%n", extension.baseUrl());
  }

  private static String arg(String[] args, int index, String env, String fallback) {
    if (args.length > index) {
      return args[index];
    }
    String value = System.getenv(env);
    return value == null || value.isBlank() ? fallback : value;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public Path folder() {
    return folder;
  }

  /** The platform events received by the event listener, oldest first (the last 1000). */
  public List<JsonNode> events() {
    synchronized (events) {
      return events.stream().map(e -> (JsonNode) e.get("event")).toList();
    }
  }

  /** The JSON requests of the action's prepare calls, oldest first (the last 1000). */
  public List<JsonNode> prepareRequests() {
    synchronized (prepared) {
      return List.copyOf(prepared);
    }
  }

  /** The free space the preflight demands of the folder's file store (default 1 MiB). */
  public void setMinFreeBytes(long minFreeBytes) {
    this.minFreeBytes = minFreeBytes;
  }

  public void stop() {
    server.stop(0);
    runs.values().forEach(Run::halt);
    executor.shutdownNow();
  }

  @Override
  public void close() {
    stop();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      Reply reply;
      try {
        reply = route(exchange.getRequestMethod() + " " + path, exchange);
      } catch (Problem p) {
        reply = p.reply(path);
      } catch (Exception e) {
        reply = new Problem(500, "error", "Stand-in extension error", e.toString(), "ERRORED").reply(path);
      }
      reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
      if (reply.body == null) {
        exchange.sendResponseHeaders(reply.status, -1);
        return;
      }
      byte[] body = json.writeValueAsBytes(reply.body);
      exchange.getResponseHeaders().set("Content-Type", reply.contentType);
      exchange.sendResponseHeaders(reply.status, body.length);
      exchange.getResponseBody().write(body);
    }
  }

  private Reply route(String call, HttpExchange exchange) throws IOException {
    return switch (call) {
      case "GET /" -> ok(index());
      case "GET /discoveries/files" ->
          ok(obj("id", FILE_TYPE + ".discovery", "discover", ref("GET", "/discoveries/files/discover", "5s")));
      case "GET /discoveries/files/discover" -> discover(exchange.getRequestHeaders().getFirst("If-None-Match"));
      case "GET /target-types/file" -> ok(targetType());
      case "GET /target-attributes/file" -> ok(obj("attributes", List.of(
          attribute("name", "File name"), attribute("path", "File path"), attribute("folder", "Folder"),
          attribute("size", "Size in bytes"), attribute("extension", "File extension"),
          attribute("modified", "Last modified"), attribute("empty", "Empty"))));
      case "GET /target-enrichment-rules/folder-to-file" -> ok(enrichmentRule());
      case "GET " + ACTION -> ok(describeAction());
      case "POST " + ACTION + "/prepare" -> prepare(exchange);
      case "POST " + ACTION + "/start" -> startRun(read(exchange));
      case "POST " + ACTION + "/status" -> status(read(exchange));
      case "POST " + ACTION + "/stop" -> stopRun(read(exchange));
      case "POST " + ACTION + "/metrics" -> queryMetrics(read(exchange));
      case "GET " + PREFLIGHT -> ok(obj("id", PREFLIGHT_ID, "label", "Folder is writable",
          "description", "Checks that the stand-in extension's folder exists, is writable and has free space",
          "version", "1.0.0", "start", ref("POST", PREFLIGHT + "/start", null),
          "status", ref("POST", PREFLIGHT + "/status", "1s"), "cancel", ref("POST", PREFLIGHT + "/cancel", null)));
      case "POST " + PREFLIGHT + "/start" -> preflightStart(read(exchange));
      case "POST " + PREFLIGHT + "/status" -> ok(preflights.getOrDefault(uuid(read(exchange), "preflightActionExecutionId"),
          obj("completed", true, "error", problemBody("unknown-execution", "Unknown preflight execution",
              "This preflight execution was never started here or was canceled", PREFLIGHT + "/status", "ERRORED"))));
      case "POST " + PREFLIGHT + "/cancel" -> {
        preflights.remove(uuid(read(exchange), "preflightActionExecutionId"));
        yield ok(obj());
      }
      case "GET /advice/empty-file" -> ok(advice());
      case "POST /events/listener" -> {
        JsonNode event = read(exchange);
        synchronized (events) {
          events.add(obj("receivedAt", Instant.now().toString(), "event", event));
          if (events.size() > MAX_EVENTS) {
            events.removeFirst();
          }
        }
        yield ok(obj());
      }
      case "GET /events" -> {
        synchronized (events) {
          yield ok(obj("events", List.copyOf(events)));
        }
      }
      default -> throw new Problem(404, "not-found", "Not found", "No endpoint " + call, "ERRORED");
    };
  }

  private Map<String, Object> index() {
    return obj(
        "discoveries", List.of(ref("GET", "/discoveries/files", null)),
        "targetTypes", List.of(ref("GET", "/target-types/file", null)),
        "targetAttributes", List.of(ref("GET", "/target-attributes/file", null)),
        "targetEnrichmentRules", List.of(ref("GET", "/target-enrichment-rules/folder-to-file", null)),
        "actions", List.of(ref("GET", ACTION, null)),
        "preflights", List.of(ref("GET", PREFLIGHT, null)),
        "advice", List.of(ref("GET", "/advice/empty-file", null)),
        "eventListeners", List.of(obj("method", "POST", "path", "/events/listener", "listenTo", List.of("*"))));
  }

  // --- discovery

  private Reply discover(String ifNoneMatch) throws IOException {
    List<Map<String, Object>> targets = new ArrayList<>();
    long totalSize = 0;
    for (Path file : files()) {
      BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
      String name = file.getFileName().toString();
      int dot = name.lastIndexOf('.');
      totalSize += attributes.size();
      targets.add(obj("id", file.toString(), "label", name, "targetType", FILE_TYPE, "attributes", obj(
          FILE_TYPE + ".name", List.of(name),
          FILE_TYPE + ".path", List.of(file.toString()),
          FILE_TYPE + ".folder", List.of(folder.toString()),
          FILE_TYPE + ".size", List.of(Long.toString(attributes.size())),
          FILE_TYPE + ".extension", dot > 0 ? List.of(name.substring(dot + 1)) : null,
          FILE_TYPE + ".modified", List.of(attributes.lastModifiedTime().toInstant().truncatedTo(ChronoUnit.MILLIS).toString()),
          FILE_TYPE + ".empty", List.of(Boolean.toString(attributes.size() == 0)))));
    }
    Map<String, Object> folderData = obj("id", folder.toString(), "enrichmentDataType", FOLDER_TYPE, "attributes", obj(
        FOLDER_TYPE + ".path", List.of(folder.toString()),
        FOLDER_TYPE + ".file-count", List.of(Integer.toString(targets.size())),
        FOLDER_TYPE + ".total-size", List.of(Long.toString(totalSize))));
    Map<String, Object> body = obj("targets", targets, "enrichmentData", List.of(folderData));
    String etag = "\"" + sha256(json.writeValueAsBytes(body)).substring(0, 16) + "\"";
    if (ifNoneMatch != null && Arrays.stream(ifNoneMatch.split(","))
        .map(t -> t.strip().replaceFirst("^W/", "")).anyMatch(t -> t.equals(etag) || t.equals("*"))) {
      return new Reply(304, null, null, Map.of("ETag", etag));
    }
    return new Reply(200, JSON, body, Map.of("ETag", etag));
  }

  private List<Path> files() {
    try (Stream<Path> list = Files.list(folder)) {
      return list.filter(Files::isRegularFile)
          .filter(p -> !p.getFileName().toString().startsWith("."))
          .sorted()
          .toList();
    } catch (IOException e) {
      throw new Problem(503, "folder-unavailable", "Folder not available",
          "Cannot list folder " + folder + ": " + e, "ERRORED");
    }
  }

  private static Map<String, Object> targetType() {
    return obj("id", FILE_TYPE, "version", "1.0.0", "label", obj("one", "Stub file", "other", "Stub files"),
        "category", "stub", "table", obj(
            "columns", List.of(obj("attribute", FILE_TYPE + ".name"), obj("attribute", FILE_TYPE + ".size"),
                obj("attribute", FILE_TYPE + ".modified")),
            "orderBy", List.of(obj("attribute", FILE_TYPE + ".name", "direction", "ASC"))));
  }

  private static Map<String, Object> attribute(String key, String label) {
    return obj("attribute", FILE_TYPE + "." + key, "label", obj("one", label, "other", label));
  }

  /** Copies the folder's enrichment data (file count, total size) onto each file in it. */
  private static Map<String, Object> enrichmentRule() {
    return obj("id", FOLDER_TYPE + "-to-file", "version", "1.0.0",
        "src", obj("type", FOLDER_TYPE, "selector", obj(FOLDER_TYPE + ".path", "${dest." + FILE_TYPE + ".folder}")),
        "dest", obj("type", FILE_TYPE, "selector", obj(FILE_TYPE + ".folder", "${src." + FOLDER_TYPE + ".path}")),
        "attributes", List.of(obj("name", FOLDER_TYPE + ".", "matcher", "STARTS_WITH")));
  }

  // --- action

  private static Map<String, Object> describeAction() {
    return obj("id", ACTION_ID, "label", "Append lines to file",
        "description", "Appends lines to a file of the stand-in extension's folder while it runs",
        "version", "1.0.0", "technology", "Stub", "category", "file", "kind", "ATTACK", "timeControl", "EXTERNAL",
        "targetSelection", obj("targetType", FILE_TYPE),
        "parameters", List.of(
            obj("name", "duration", "label", "Duration", "type", "duration", "description",
                "How long lines are appended", "required", true, "defaultValue", "30s", "order", 0),
            obj("name", "linesPerSecond", "label", "Lines per second", "type", "integer", "description",
                "Lines appended each second", "required", true, "defaultValue", "1", "minValue", 1,
                "maxValue", 100, "order", 1),
            obj("name", "content", "label", "Lines to append", "type", "file", "description",
                "Optional text file whose lines are appended in turn instead of generated lines",
                "required", false, "acceptedFileTypes", List.of(".txt", ".log", ".csv"), "order", 2)),
        "metrics", obj("query", obj("endpoint", ref("POST", ACTION + "/metrics", "5s"), "parameters", List.of())),
        "prepare", ref("POST", ACTION + "/prepare", null),
        "start", ref("POST", ACTION + "/start", null),
        "status", ref("POST", ACTION + "/status", "2s"),
        "stop", ref("POST", ACTION + "/stop", null));
  }

  private Reply prepare(HttpExchange exchange) throws IOException {
    Map<String, Part> parts = parts(exchange);
    Part requestPart = parts.get("request");
    if (requestPart == null) {
      throw new Problem(400, "bad-request", "Bad request", "No 'request' part", "ERRORED");
    }
    JsonNode request = json.readTree(requestPart.content);
    synchronized (prepared) {
      prepared.add(request);
      if (prepared.size() > MAX_EVENTS) {
        prepared.removeFirst();
      }
    }
    UUID id = uuid(request, "executionId");
    Path file = targetFile(request.path("target"), ACTION + "/prepare");
    JsonNode config = request.path("config");
    long millis = durationMillis(config.path("duration"));
    int linesPerSecond = Math.clamp(config.path("linesPerSecond").asInt(1), 1, 100);
    Part content = parts.get("content");
    List<String> lines = content == null ? List.of()
        : new String(content.content, StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).toList();
    runs.put(id, new Run(id, file, millis, linesPerSecond, lines));
    String source = content == null ? "generated lines"
        : "%d line(s) of uploaded file %s".formatted(lines.size(), content.filename);
    return ok(obj("state", obj("executionId", id.toString(), "file", file.toString()),
        "messages", List.of(message("INFO", "Prepared to append %d line(s) per second to %s for %d ms from %s"
            .formatted(linesPerSecond, file.getFileName(), millis, source)))));
  }

  private Reply startRun(JsonNode request) {
    Run run = run(request, ACTION + "/start");
    if (!Files.isRegularFile(run.file)) {
      throw gone(run.file, ACTION + "/start");
    }
    run.worker = Thread.ofVirtual().name("stub-extension-" + run.id).start(run::appendLoop);
    return ok(obj("messages", List.of(message("INFO", "Started appending to " + run.file))));
  }

  private Reply status(JsonNode request) throws IOException {
    Run run = run(request, ACTION + "/status");
    if (run.failure != null || !Files.isRegularFile(run.file)) {
      throw gone(run.file, ACTION + "/status");
    }
    long size = Files.size(run.file);
    List<Map<String, Object>> messages = new ArrayList<>();
    long appended;
    synchronized (run) {
      appended = run.appended;
      if (appended > run.reported) {
        messages.add(message("INFO", "Appended %d line(s) to %s, now %d bytes"
            .formatted(appended - run.reported, run.file.getFileName(), size)));
        run.reported = appended;
      }
    }
    // The file size is reported by the metric query alone, so each metric shows its source.
    return ok(obj("completed", run.done, "messages", messages, "metrics", List.of(
        metric("stub_file_lines_appended_total", run.file, appended, Instant.now()))));
  }

  private Reply stopRun(JsonNode request) throws IOException {
    UUID id = uuid(request, "executionId");
    Run run = runs.remove(id);
    if (run == null) {
      return ok(obj("messages", List.of(message("WARN", "No execution " + id + " here, nothing to stop"))));
    }
    run.halt();
    String text;
    synchronized (run) {
      text = run.text.toString();
    }
    boolean canceled = request.path("canceled").asBoolean();
    String outcome = run.failure != null ? "failed (" + run.failure.getClass().getSimpleName() + ")" : canceled ? "canceled" : "stopped";
    return ok(obj(
        "messages", List.of(message(run.failure != null ? "WARN" : "INFO", "Appending to %s %s after %d line(s)"
            .formatted(run.file.getFileName(), outcome, run.appended))),
        "artifacts", text.isEmpty() ? null : List.of(obj("label", "appended-lines.txt",
            "data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)))),
        "metrics", List.of(metric("stub_file_lines_appended_total", run.file, run.appended, Instant.now()))));
  }

  private Reply queryMetrics(JsonNode request) throws IOException {
    Path file = targetFile(request.path("target"), ACTION + "/metrics");
    Instant at = request.hasNonNull("timestamp") ? Instant.parse(request.get("timestamp").asText()) : Instant.now();
    return ok(obj("metrics", List.of(metric("stub_file_size_bytes", file, Files.size(file), at))));
  }

  private Run run(JsonNode request, String instance) {
    UUID id = uuid(request, "executionId");
    Run run = runs.get(id);
    if (run == null) {
      throw new Problem(409, "unknown-execution", "Unknown execution",
          "Execution " + id + " was not prepared here", "ERRORED", instance);
    }
    return run;
  }

  /** The target's file, from its path attribute (else its name), which must lie in the folder. */
  private Path targetFile(JsonNode target, String instance) {
    JsonNode pathAttribute = target.path("attributes").path(FILE_TYPE + ".path").path(0);
    String raw = pathAttribute.isTextual() ? pathAttribute.asText() : target.path("name").asText("");
    Path file = folder.resolve(raw).normalize();
    if (raw.isBlank() || !file.startsWith(folder) || file.equals(folder)) {
      throw new Problem(400, "bad-target", "Target not in folder",
          "Target '" + raw + "' is not a file of " + folder, "FAILED", instance);
    }
    if (!Files.isRegularFile(file)) {
      throw gone(file, instance);
    }
    return file;
  }

  private static Problem gone(Path file, String instance) {
    return new Problem(404, "target-gone", "Target file is gone", "File " + file + " no longer exists", "FAILED", instance);
  }

  private static long durationMillis(JsonNode value) {
    if (value.isNumber()) {
      return value.asLong();
    }
    String text = value.asText("").strip().toLowerCase(Locale.ROOT);
    if (text.isEmpty()) {
      return 30_000;
    }
    if (text.startsWith("p")) {
      return Duration.parse(text.toUpperCase(Locale.ROOT)).toMillis();
    }
    int unit = 0;
    while (unit < text.length() && Character.isDigit(text.charAt(unit))) {
      unit++;
    }
    long amount = Long.parseLong(text.substring(0, unit));
    return switch (text.substring(unit)) {
      case "", "ms" -> amount;
      case "s" -> amount * 1000;
      case "m" -> amount * 60_000;
      case "h" -> amount * 3_600_000;
      default -> throw new Problem(400, "bad-duration", "Bad duration", "Cannot read duration " + text, "FAILED");
    };
  }

  /** One action execution: appends lines to its file each second until stopped or its duration ends. */
  private static final class Run {
    final UUID id;
    final Path file;
    final long durationMillis;
    final int linesPerSecond;
    final List<String> lines;
    final StringBuilder text = new StringBuilder();
    volatile Thread worker;
    volatile boolean halted;
    volatile boolean done;
    volatile Exception failure;
    long appended;
    long reported;

    Run(UUID id, Path file, long durationMillis, int linesPerSecond, List<String> lines) {
      this.id = id;
      this.file = file;
      this.durationMillis = durationMillis;
      this.linesPerSecond = linesPerSecond;
      this.lines = lines;
    }

    void appendLoop() {
      long start = System.nanoTime();
      long end = start + durationMillis * 1_000_000;
      try {
        // One batch at each whole second after start that falls before the end.
        for (long tick = 0; !halted && start + tick * 1_000_000_000 < end; tick++) {
          sleepUntil(start + tick * 1_000_000_000);
          StringBuilder batch = new StringBuilder();
          for (int i = 0; i < linesPerSecond; i++) {
            long n = appended + i;
            batch.append(lines.isEmpty()
                ? "line %d appended by execution %s at %s".formatted(n + 1, id, Instant.now())
                : lines.get((int) (n % lines.size()))).append('\n');
          }
          // APPEND without CREATE: a file deleted meanwhile fails here instead of being recreated.
          Files.writeString(file, batch, StandardOpenOption.APPEND);
          synchronized (this) {
            appended += linesPerSecond;
            if (text.length() + batch.length() <= MAX_ARTIFACT_CHARS) {
              text.append(batch);
            }
          }
        }
        sleepUntil(end);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (IOException e) {
        failure = e;
      } finally {
        done = true;
      }
    }

    private static void sleepUntil(long nanoTime) throws InterruptedException {
      Thread.sleep(Math.max(0, (nanoTime - System.nanoTime()) / 1_000_000));
    }

    void halt() {
      halted = true;
      Thread thread = worker;
      if (thread != null) {
        thread.interrupt();
        try {
          thread.join(Duration.ofSeconds(2));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  // --- preflight

  private Reply preflightStart(JsonNode request) {
    UUID id = uuid(request, "preflightActionExecutionId");
    String experiment = request.path("experimentExecution").path("experimentKey").asText("");
    String detail;
    try {
      if (!Files.isDirectory(folder)) {
        throw new IOException("it does not exist");
      }
      Path probe = Files.createTempFile(folder, ".preflight-", ".probe");
      try {
        Files.writeString(probe, id.toString());
      } finally {
        Files.deleteIfExists(probe);
      }
      long free = Files.getFileStore(folder).getUsableSpace();
      if (free < minFreeBytes) {
        detail = "Folder %s has %d bytes free, %d needed".formatted(folder, free, minFreeBytes);
      } else {
        preflights.put(id, obj("completed", true, "message", "Folder %s is writable and has %d bytes free%s"
            .formatted(folder, free, experiment.isEmpty() ? "" : " (experiment " + experiment + ")")));
        return ok(obj());
      }
    } catch (IOException e) {
      detail = "Folder %s is not writable: %s".formatted(folder, e.getMessage());
    }
    preflights.put(id, obj("completed", true, "error",
        problemBody("folder-check-failed", "Folder check failed", detail, PREFLIGHT + "/status", "FAILED")));
    return ok(obj());
  }

  // --- advice

  private static Map<String, Object> advice() {
    return obj("id", FILE_TYPE + ".advice.empty-file", "version", "1.0.0", "label", "Files should not be empty",
        "tags", List.of("stub", "file"),
        "assessmentQueryApplicable", "target.type=\"" + FILE_TYPE + "\"",
        "status", obj(
            "actionNeeded", obj("assessmentQuery", FILE_TYPE + ".empty=\"true\"", "description", obj(
                "summary", "File ${target." + FILE_TYPE + ".name} is empty",
                "motivation", "An empty file gives the append action nothing to compare against",
                "instruction", "Write at least one line into the file")),
            "validationNeeded", obj("description", obj("summary", "Check that the file grows while lines are appended"),
                "validation", List.of(obj("id", FILE_TYPE + ".advice.empty-file.append", "name", "Append lines",
                    "type", "TEXT", "shortDescription", "Run '" + ACTION_ID + "' on the file and watch its size grow"))),
            "implemented", obj("description", obj("summary", "File ${target." + FILE_TYPE + ".name} has content"))));
  }

  // --- helpers

  private JsonNode read(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    return body.length == 0 ? json.createObjectNode() : json.readTree(body);
  }

  private static UUID uuid(JsonNode request, String field) {
    try {
      return UUID.fromString(request.path(field).asText());
    } catch (IllegalArgumentException e) {
      throw new Problem(400, "bad-request", "Bad request", "No UUID in '" + field + "'", "ERRORED");
    }
  }

  private record Part(String filename, byte[] content) {
  }

  /** The parts of a multipart/form-data body by name; a plain body is returned as part "request". */
  private static Map<String, Part> parts(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
      return Map.of("request", new Part(null, body));
    }
    byte[] delimiter = ("--" + param(type, "boundary")).getBytes(StandardCharsets.ISO_8859_1);
    byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    Map<String, Part> parts = new HashMap<>();
    int at = indexOf(body, delimiter, 0);
    while (at >= 0) {
      int start = at + delimiter.length;
      if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
        break;
      }
      int next = indexOf(body, delimiter, start);
      int contentStart = indexOf(body, headerEnd, start);
      if (next < 0 || contentStart < 0 || contentStart > next) {
        break;
      }
      String disposition = new String(body, start, contentStart - start, StandardCharsets.UTF_8).lines()
          .filter(l -> l.toLowerCase(Locale.ROOT).startsWith("content-disposition:")).findFirst().orElse("");
      // A name given twice keeps only the last part, and every part header except
      // Content-Disposition is dropped. multipart/form-data allows repeated names and a
      // Content-Type per part.
      parts.put(param(disposition, "name"),
          new Part(param(disposition, "filename"), Arrays.copyOfRange(body, contentStart + 4, next - 2)));
      at = next;
    }
    return parts;
  }

  private static String param(String header, String name) {
    // Splitting on ';' ignores quoting, and only plain name=value pairs are read. The header
    // grammar allows ';' inside a quoted value and an encoded filename* form.
    for (String piece : header.split(";")) {
      int eq = piece.indexOf('=');
      if (eq > 0 && piece.substring(0, eq).strip().equalsIgnoreCase(name)) {
        return piece.substring(eq + 1).strip().replaceAll("^\"|\"$", "");
      }
    }
    return null;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  private static String sha256(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A JSON object from key/value pairs, in order; null values are left out. */
  private static Map<String, Object> obj(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      if (keysAndValues[i + 1] != null) {
        map.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    }
    return map;
  }

  private static Map<String, Object> ref(String method, String path, String callInterval) {
    return obj("method", method, "path", path, "callInterval", callInterval);
  }

  private static Map<String, Object> message(String level, String text) {
    return obj("message", text, "level", level, "timestamp", Instant.now().toString());
  }

  private static Map<String, Object> metric(String name, Path file, long value, Instant at) {
    return obj("name", name, "metric", obj("__name__", name, "file", file.getFileName().toString()),
        "timestamp", at.toString(), "value", value);
  }

  private static Map<String, Object> problemBody(String type, String title, String detail, String instance,
      String status) {
    return obj("type", "urn:altatro:stub-extension:" + type, "title", title, "detail", detail,
        "instance", instance, "status", status);
  }

  private static Reply ok(Object body) {
    return new Reply(200, JSON, body, Map.of());
  }

  private record Reply(int status, String contentType, Object body, Map<String, String> headers) {
  }

  /**
   * An RFC 7807 problem answered with its HTTP status. {@code status} in the body is the agent's
   * FAILED / ERRORED, not the HTTP status.
   */
  private static final class Problem extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int http;
    final String type;
    final String title;
    final String status;
    final String instance;

    Problem(int http, String type, String title, String detail, String status) {
      this(http, type, title, detail, status, null);
    }

    Problem(int http, String type, String title, String detail, String status, String instance) {
      super(detail);
      this.http = http;
      this.type = type;
      this.title = title;
      this.status = status;
      this.instance = instance;
    }

    Reply reply(String path) {
      return new Reply(http, "application/problem+json",
          problemBody(type, title, getMessage(), instance != null ? instance : path, status), Map.of());
    }
  }
}
