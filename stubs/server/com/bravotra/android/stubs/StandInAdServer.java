// Stand-in for the SDK's ad server (an ad service that can't be reached here): it serves the files of one
// folder at their paths on 127.0.0.1 (api/init, api/publications, api/scripts, ...) and answers 404 for others.
// Tries: java StandInAdServer <folder> <port>, then run the app with -Dbravotra.server_url=http://127.0.0.1:<port>/
package com.bravotra.android.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInAdServer {

    private final HttpServer server;

    public StandInAdServer(final File root, int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInAdServer server = new StandInAdServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at " + server.getBaseUrl());
    }
}
