/*
 * Stand-in for the Assembler and Dgraph servers that UsageCollector polls (they can't be had
 * here): an HTTP server on 127.0.0.1 that counts every GET as one query and reports its usage at
 * <context>/admin?op=usage; with a user and password set, a request without that HTTP Basic
 * authentication gets 401.
 */
package com.midadex.usage.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class UsageServer implements HttpHandler {

    private static final Logger LOGGER = Logger.getLogger(UsageServer.class.getName());

    private final HttpServer server;

    private final String contextPath;

    private final String authorization;

    private final long startSeconds = System.currentTimeMillis() / 1000;

    private final AtomicLong queries = new AtomicLong();

    /**
     * Starts at once on the given port, 0 for a free one; contextPath, user and password may be
     * null.
     */
    public UsageServer(int port, String contextPath, String user, String password) throws IOException {
        this.contextPath = (contextPath == null ? "" : contextPath);
        this.authorization = (user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(this.contextPath.isEmpty() ? "/" : this.contextPath, this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"usage\"");
            status = 401;
            body = "unauthorized";
        } else if ((contextPath + "/admin").equals(exchange.getRequestURI().getPath())
                && "op=usage".equals(exchange.getRequestURI().getQuery())) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            body = "<usage><start-time>" + startSeconds + "</start-time><seconds-since-start>"
                    + (System.currentTimeMillis() / 1000 - startSeconds) + "</seconds-since-start><cumulative-usage>"
                    + queries.get() + "</cumulative-usage></usage>";
        } else {
            body = "query " + queries.incrementAndGet();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Arguments: port [context path [user password]]; "" for no context path. Runs until killed.
     */
    public static void main(String[] args) throws IOException {
        String contextPath = (args.length > 1 ? args[1] : null);
        String user = (args.length > 3 ? args[2] : null);
        String password = (args.length > 3 ? args[3] : null);
        UsageServer server = new UsageServer(Integer.parseInt(args[0]), contextPath, user, password);
        LOGGER.info("Usage server listening on http://127.0.0.1:" + server.getPort() + server.contextPath);
    }
}
