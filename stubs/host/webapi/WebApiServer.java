// Stand-in for the app's web API (config, node list, node ping, notice, feedback), serving the JSON files of its data folder on 127.0.0.1.
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers {"code":1,"data":...} with data read from config.json, nodes.json and notice.json at each
 * request. In the node list every node's ip and ping_port point at this server, except a node
 * marked "ping": false, whose ping_port is a closed port.
 */
public class WebApiServer {
    private static final String HOST = "127.0.0.1";
    /** A node object holds no other object, so the innermost braces are the nodes. */
    private static final Pattern NODE = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern IP = Pattern.compile("\"ip\"\\s*:\\s*\"[^\"]*\"");
    private static final Pattern PING_PORT = Pattern.compile("\"ping_port\"\\s*:\\s*-?\\d+");
    private static final Pattern NO_PING = Pattern.compile("\"ping\"\\s*:\\s*false");

    private final File dataDir;
    private final File feedbackLog;
    private final Map<String, String> data = new ConcurrentHashMap<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> feedbacks = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final int closedPort;

    public WebApiServer(int port) throws IOException {
        this(port, new File(System.getProperty("webapi.data", "stubs/host/webapi/data")));
    }

    public WebApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.feedbackLog = new File(System.getProperty("webapi.feedback", "target/webapi-feedback.log"));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        this.server.setExecutor(this.executor);
        this.server.createContext("/", this::handle);
        this.closedPort = findClosedPort();
    }

    /** A port that was free a moment ago and that nothing listens on. */
    public static int findClosedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    public void start() {
        this.server.start();
        System.out.println("webapi: listening on http://" + HOST + ":" + getPort() + ", data " + this.dataDir.getAbsolutePath());
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /** Serves json in place of the data file name (e.g. "config.json"); null goes back to the file. */
    public void setData(String name, String json) {
        if (json == null) {
            this.data.remove(name);
        } else {
            this.data.put(name, json);
        }
    }

    /** Answers path with body as it is, unwrapped (e.g. a plain-text refusal); null goes back to the data. */
    public void setAnswer(String path, String body) {
        if (body == null) {
            this.answers.remove(path);
        } else {
            this.answers.put(path, body);
        }
    }

    /** The feedback bodies received, in order. */
    public List<String> feedbacks() {
        return new ArrayList<>(this.feedbacks);
    }

    /** "METHOD path" of each request received, in order. */
    public List<String> requests() {
        return new ArrayList<>(this.requests);
    }

    private String read(String name) throws IOException {
        String json = this.data.get(name);
        if (json != null) {
            return json;
        }
        return new String(Files.readAllBytes(new File(this.dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private String nodes() throws IOException {
        Matcher matcher = NODE.matcher(read("nodes.json"));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String node = matcher.group();
            if (PING_PORT.matcher(node).find()) {
                int port = NO_PING.matcher(node).find() ? this.closedPort : getPort();
                node = IP.matcher(node).replaceFirst("\"ip\": \"" + HOST + "\"");
                node = PING_PORT.matcher(node).replaceFirst("\"ping_port\": " + port);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(node));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        this.requests.add(method + " " + path);
        System.out.println("webapi: " + method + " " + exchange.getRequestURI());

        int status = 200;
        String answer;
        try {
            if (this.answers.containsKey(path)) {
                answer = this.answers.get(path);
            } else if ("GET".equals(method) && "/api/v3/config/mango_android".equals(path)) {
                answer = wrap(read("config.json"));
            } else if ("GET".equals(method) && "/api/v3/vpn_node/mango_android".equals(path)) {
                answer = wrap(nodes());
            } else if ("GET".equals(method) && "/api/v3/notice/mango_android".equals(path)) {
                answer = wrap(read("notice.json"));
            } else if ("GET".equals(method) && "/ping".equals(path)) {
                answer = "pong";
            } else if ("POST".equals(method) && "/api/v3/feedback/mango_android".equals(path)) {
                String feedback = new String(body, StandardCharsets.UTF_8);
                this.feedbacks.add(feedback);
                logFeedback(feedback);
                answer = wrap("{}");
            } else {
                status = 404;
                answer = "not found";
            }
        } catch (IOException e) {
            status = 500;
            answer = String.valueOf(e);
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String wrap(String data) {
        return "{\"code\":1,\"data\":" + data.trim() + "}";
    }

    private synchronized void logFeedback(String feedback) throws IOException {
        File dir = this.feedbackLog.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (Writer writer = new FileWriter(this.feedbackLog, StandardCharsets.UTF_8, true)) {
            writer.write(feedback.replace('\n', ' ') + "\n");
        }
        System.out.println("webapi: feedback " + feedback);
    }

    /** Runs the stand-in on its own: args[0] is the port (default 8080), args[1] the data folder. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebApiServer server = args.length > 1 ? new WebApiServer(port, new File(args[1])) : new WebApiServer(port);
        server.start();
    }
}
