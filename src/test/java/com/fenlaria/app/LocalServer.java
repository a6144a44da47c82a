package com.fenlaria.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A web server for the tests on 127.0.0.1, on a free port.
 */
public final class LocalServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor;


    public LocalServer(HttpHandler handler) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", handler);
        // Each exchange on its own thread, so a reply a client leaves unread blocks no other.
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }


    /**
     * Serves each path's bytes, and 404 for any other path.
     */
    public LocalServer(Map<String, byte[]> files) throws IOException {
        this(exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        });
    }


    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }


    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }


    public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
