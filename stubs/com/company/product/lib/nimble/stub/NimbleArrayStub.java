package com.company.product.lib.nimble.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an HPE Nimble array, for the tests and the example only: it is not the array's software.
 * <p>
 * A small HTTPS server on loopback that keeps users, arrays, volumes, snapshots and OS versions in memory
 * and answers the REST calls of this library ({@code /v1/...}) in the {@code {"data": ...}} shapes that its DTOs read.
 * Its key is the self-signed keystore {@code stubs/nimble-array.p12}, read from the project's root folder.
 * <pre>
 *     Start it alone on port 8443, with the default data:
 *     mvn -q test-compile exec:java -Dexec.mainClass=com.company.product.lib.nimble.stub.NimbleArrayStub -Dexec.args=8443
 * </pre>
 */
public class NimbleArrayStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String KEYSTORE = "stubs/nimble-array.p12";
    private static final char[] KEYSTORE_PASSWORD = "nimble-stub".toCharArray();

    /** Password of each known user, by user name. */
    public final Map<String, String> passwords = new HashMap<>();
    /** Users as listed by users/detail: name and role. */
    public final List<ObjectNode> users = new ArrayList<>();
    /** OS versions, oldest first. */
    public final List<String> versions = new ArrayList<>();
    /** Arrays, volumes and snapshots, by domain, then by id. */
    public final Map<String, Map<String, ObjectNode>> objects = Map.of(
            "arrays", new LinkedHashMap<>(), "volumes", new LinkedHashMap<>(), "snapshots", new LinkedHashMap<>());
    private final Set<String> tokens = new HashSet<>();
    private int lastId;
    private HttpsServer server;

    /** An answer without data, such as 404, that the array gives instead of a result. */
    private static final class ErrorStatus extends RuntimeException {
        private final int status;

        ErrorStatus(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    /**
     * Adds the default data: an admin user, one array, two volumes and two OS versions.
     *
     * @return this stand-in
     */
    public NimbleArrayStub withDefaults() {
        addUser("admin", "admin-password", "administrator");
        add("arrays", "CS3").put("model", "CS300");
        add("volumes", "data-vol-01");
        add("volumes", "data-vol-02");
        versions.addAll(List.of("5.1.1.0-340123", "5.1.2.0-353677"));
        return this;
    }

    public synchronized void addUser(String name, String password, String role) {
        passwords.put(name, password);
        users.add(MAPPER.createObjectNode().put("name", name).put("role", role));
    }

    /**
     * Adds an online array, volume or snapshot with a new id.
     *
     * @param domain arrays, volumes or snapshots
     * @param name   its name
     * @return the new object, which the stand-in keeps
     */
    public synchronized ObjectNode add(String domain, String name) {
        String id = String.format("%042x", ++lastId);
        ObjectNode object = MAPPER.createObjectNode().put("id", id).put("name", name).put("online", true)
                .put("num_snaps", 0).put("serial_number", id.substring(28))
                .put("target_name", "iqn.2007-11.com.nimblestorage:" + name);
        objects.get(domain).put(id, object);
        return object;
    }

    /** Forgets every token, as the array does when sessions time out. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    /**
     * Starts listening on loopback.
     *
     * @param port the port, or 0 for a free one
     * @return the port it listens on
     * @throws IOException              if the port or the keystore cannot be had
     * @throws GeneralSecurityException if the keystore cannot be read
     */
    public int start(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/v1/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode data = body.length == 0 ? MAPPER.missingNode() : MAPPER.readTree(body).path("data");
            if (!path[0].equals("tokens") && !tokens.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                throw new ErrorStatus(401);
            }
            JsonNode answer = path[0].equals("tokens") ? login(data)
                    : answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), data);

            byte[] json = MAPPER.writeValueAsBytes(MAPPER.createObjectNode().set("data", answer));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
        } catch (ErrorStatus error) {
            exchange.sendResponseHeaders(error.status, -1);
        } finally {
            exchange.close();
        }
    }

    private JsonNode login(JsonNode data) {
        String username = data.path("username").asText();
        if (!data.path("password").asText().equals(passwords.get(username))) {
            throw new ErrorStatus(401);
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return MAPPER.createObjectNode().put("session_token", token)
                .put("creation_time", System.currentTimeMillis() / 1000).put("username", username);
    }

    private JsonNode answer(String method, String[] path, String query, JsonNode data) {
        if (path[0].equals("users")) {
            return MAPPER.valueToTree(users);
        }
        if (path[0].equals("software_versions")) {
            ArrayNode list = MAPPER.createArrayNode();
            versions.forEach(version -> list.addObject().put("version", version));
            return list;
        }
        Map<String, ObjectNode> domain = find(objects, path[0]);
        if (method.equals("POST")) {
            return path[0].equals("volumes") ? cloneVolume(data) : createSnapshot(data);
        }
        if (path.length == 1) {
            String[] filter = query == null ? null : query.split("=", 2);
            ArrayNode list = MAPPER.createArrayNode();
            domain.values().stream()
                    .filter(object -> filter == null || object.path(filter[0]).asText().equals(filter[1]))
                    .forEach(list::add);
            return list;
        }
        ObjectNode object = find(domain, path[1]);
        if (method.equals("PUT")) {
            object.put("online", data.path("online").asBoolean());
        } else if (method.equals("DELETE")) {
            if (object.path("online").asBoolean()) {
                throw new ErrorStatus(409);
            }
            domain.remove(path[1]);
            Optional.ofNullable(objects.get("volumes").get(object.path("vol_id").asText()))
                    .ifPresent(volume -> volume.put("num_snaps", volume.path("num_snaps").asInt() - 1));
        }
        return object;
    }

    private JsonNode cloneVolume(JsonNode data) {
        ObjectNode snapshot = find(objects.get("snapshots"), data.path("base_snap_id").asText());
        return add("volumes", data.path("name").asText()).put("clone", true).put("base_snap_id", snapshot.get("id").asText());
    }

    private JsonNode createSnapshot(JsonNode data) {
        ObjectNode volume = find(objects.get("volumes"), data.path("vol_id").asText());
        volume.put("num_snaps", volume.path("num_snaps").asInt() + 1);
        return add("snapshots", data.path("name").asText()).put("vol_id", volume.get("id").asText())
                .put("online", data.path("online").asBoolean()).put("writable", data.path("writable").asBoolean())
                .set("description", data.get("description"));
    }

    private static <T> T find(Map<String, T> map, String key) {
        return Optional.ofNullable(map.get(key)).orElseThrow(() -> new ErrorStatus(404));
    }

    public static void main(String[] args) throws Exception {
        int port = new NimbleArrayStub().withDefaults().start(Integer.parseInt(args[0]));
        System.out.println("HPE Nimble stand-in listening on https://localhost:" + port
                + "/v1 (user admin, password admin-password)");
    }
}
