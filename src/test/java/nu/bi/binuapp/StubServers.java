package nu.bi.binuapp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

/**
 * Runs stubs/server.py, the stand-in proxy, image server and content server, for tests that start the app.
 */
final class StubServers {
    /**
     * There is one process per JVM, shared by all tests that start the app.
     */
    private static Process process;

    /** Starts the servers unless the proxy port already answers; they stop when the JVM exits. */
    static synchronized void start() throws IOException, InterruptedException {
        if (process != null || accepts("127.0.0.1")) {
            return;
        }
        File log = new File("target/stub-servers.log");
        // appendTo needs the directory to exist, so target/ is created first.
        log.getParentFile().mkdirs();
        // stderr is merged into stdout, and both are appended to the log across runs.
        process = new ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long end = System.currentTimeMillis() + 10000;
        // Both addresses must accept on port 80 within 10 s. An exited Python process fails at
        // once instead of waiting out the deadline.
        while (!accepts("127.0.0.1") || !accepts("127.0.0.2")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stub servers did not start, see " + log);
            }
            Thread.sleep(100);
        }
    }

    /** The requests the stand-in proxy has seen, as the JSON of /__stub/requests. */
    static String requests() throws IOException {
        URL url = new URL("http://127.0.0.1/__stub/requests");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\\A" as delimiter makes next() return the whole body. An empty body throws
            // NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static boolean accepts(String address) {
        try (Socket socket = new Socket()) {
            // Port 80 is fixed. Any IOException, refusal or the 500 ms timeout alike, counts as
            // not listening.
            socket.connect(new InetSocketAddress(address, 80), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
