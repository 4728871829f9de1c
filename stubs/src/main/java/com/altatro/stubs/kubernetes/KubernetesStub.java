// A stand-in Kubernetes API server (fabric8's mock server), for local runs and tests.
package com.altatro.stubs.kubernetes;

import io.fabric8.kubernetes.client.server.mock.KubernetesMixedDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.fabric8.mockwebserver.ServerRequest;
import io.fabric8.mockwebserver.ServerResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in Kubernetes API server: fabric8's {@link KubernetesMockServer} in CRUD mode on
 * 127.0.0.1, over https with a self-signed certificate (or plain http with {@code --http}),
 * optionally filled with the objects of a YAML/JSON file. {@code ${NAME}} in the file is replaced
 * by the environment variable NAME.
 *
 * <p>Run: {@code KubernetesStub [--http] [PORT] [OBJECTS_FILE]} (port 0 or none: any free port).
 * It prints the server URL.
 */
public final class KubernetesStub {

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

  private KubernetesStub() {}

  public static KubernetesMockServer start(boolean https, int port, Path objects)
      throws IOException {
    String text = objects == null ? null : VARIABLE.matcher(Files.readString(objects))
        .replaceAll(match -> Matcher.quoteReplacement(env(match.group(1))));
    Map<ServerRequest, Queue<ServerResponse>> responses = new HashMap<>();
    var server = new KubernetesMockServer(new Context(), new MockWebServer(), responses,
        new KubernetesMixedDispatcher(responses), https);
    server.init(InetAddress.getByName("127.0.0.1"), port);
    if (text != null) {
      try (var client = server.createClient()) {
        // Objects are only stored in memory: unlike a real API server, no controllers run here, so
        // a created Deployment never gets ReplicaSets or Pods.
        client.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).create();
      } catch (RuntimeException e) {
        server.destroy();
        throw e;
      }
    }
    return server;
  }

  private static String env(String name) {
    String value = System.getenv(name);
    if (value == null) {
      throw new IllegalArgumentException("environment variable " + name + " is not set");
    }
    return value;
  }

  public static void main(String[] args) throws Exception {
    boolean https = args.length == 0 || !"--http".equals(args[0]);
    int i = https ? 0 : 1;
    int port = args.length > i ? Integer.parseInt(args[i++]) : 0;
    Path objects = args.length > i ? Path.of(args[i]) : null;
    KubernetesMockServer server = start(https, port, objects);
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    System.out.println((https ? "https" : "http") + "://127.0.0.1:" + server.getPort());
    Thread.currentThread().join();
  }
}
