package com.ralravex.dashcam.device.executetask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 (a free port) that holds every request until release(), then
 * answers 404: a program download that stays in progress until the test lets it fail.
 */
public class HeldHttpServer implements AutoCloseable {
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer http;

    public HeldHttpServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        http.start();
    }

    /** http://127.0.0.1:port, without a trailing slash */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void release() {
        release.countDown();
    }

    @Override
    public void close() {
        release.countDown();
        http.stop(0);
    }
}
