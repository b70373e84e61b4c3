// Stand-in for Amazon S3 (the real service cannot be reached here): a path-style HTTP server on 127.0.0.1
// that serves the files of a local folder as bucket/key (GET) and records canned ACLs (PUT ?acl).
package org.tornenex.sv.aws.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A minimal S3 stand-in: the object bucket/key is the file FOLDER/bucket/key.
 */
public class S3StandIn implements AutoCloseable {

    private final File mRoot;
    private final HttpServer mServer;
    private final Map<String, String> mAcls = new ConcurrentHashMap<String, String>();

    /**
     * Starts serving a folder on 127.0.0.1.
     *
     * @param root the folder holding one subfolder per bucket
     * @param port the port, or 0 for any free one
     */
    public S3StandIn(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Runs the stand-in on FOLDER [PORT] until killed. */
    public static void main(String[] args) throws IOException {
        S3StandIn server = new S3StandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.err.println("S3 stand-in at " + server.getEndpoint());
    }

    /** The endpoint URL to give the S3 client. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The canned ACL last set on bucket/key, or null. */
    public String getAcl(String bucket, String key) {
        return mAcls.get(bucket + "/" + key);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        File file = new File(mRoot, path);
        exchange.getRequestBody().readAllBytes();
        if (path.indexOf('/') < 0 || !file.isFile()) {
            reply(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>No such key: " + path + "</Message></Error>");
        } else if ("PUT".equals(exchange.getRequestMethod()) && "acl".equals(query)) {
            String acl = exchange.getRequestHeaders().getFirst("x-amz-acl");
            mAcls.put(path, acl);
            System.err.println("S3 stand-in: ACL of " + path + " set to " + acl);
            reply(exchange, 200, null);
        } else if ("GET".equals(exchange.getRequestMethod()) && query == null) {
            byte[] data = Files.readAllBytes(file.toPath());
            try {
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    md5.append(String.format("%02x", b));
                }
                exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
            } catch (java.security.NoSuchAlgorithmException exc) {
                throw new IOException(exc);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            reply(exchange, 501, "<Error><Code>NotImplemented</Code><Message>Not in the stand-in</Message></Error>");
        }
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml == null ? new byte[0] : xml.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
