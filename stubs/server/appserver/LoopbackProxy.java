// Part of the app-server stand-in (see AppServer): the loopback HTTP proxy that the host setting
// names. Every request the app makes, to any host, comes here; nothing is dialled beyond it.
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Accepts proxy connections on 127.0.0.1. A CONNECT for an https URL is answered here, the tunnel
 * is opened with TLS under a certificate made for the host names of the seed file, and the plain
 * HTTP inside is piped to the stand-in's HTTP server; a plain-http proxy request is piped as is.
 */
final class LoopbackProxy {
    static final String STORE_PASS = "appserver";
    private final ServerSocket server;
    private final int target;
    private final SSLContext tls;
    private final Predicate<String> down;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "appserver-proxy");
        t.setDaemon(true);
        return t;
    });

    LoopbackProxy(int port, int target, File keyStore, Predicate<String> down) throws Exception {
        this.target = target;
        this.down = down;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    int port() {
        return server.getLocalPort();
    }

    SSLContext tls() {
        return tls;
    }

    void close() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    /** Makes (once per machine run) a key store whose certificate names every host of the seed. */
    static File keyStore(List<String> hosts) throws Exception {
        File file = File.createTempFile("appserver", ".p12");
        file.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : hosts) san.append(host.matches("[0-9.]+") ? ",ip:" : ",dns:").append(host);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "appserver", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=appserver", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASS,
                "-ext", san.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        file.deleteOnExit();
        return file;
    }

    /** True when the certificate of the session names the host (exactly or by a one-label wildcard). */
    static boolean names(X509Certificate cert, String host) throws Exception {
        if (cert.getSubjectAlternativeNames() == null) return false;
        for (List<?> san : cert.getSubjectAlternativeNames()) {
            String name = String.valueOf(san.get(1));
            if (name.equalsIgnoreCase(host)) return true;
            if (name.startsWith("*.") && host.toLowerCase().endsWith(name.substring(1).toLowerCase())
                    && host.indexOf('.') == host.length() - name.length() + 1) return true;
        }
        return false;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String first = readLine(in);
            String host = first.split(" ")[1].replaceFirst("^[a-z]+://", "").replaceFirst("[:/].*$", "");
            if (down.test(host)) {
                // a host that is down: the connection to it fails
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            if (first.startsWith("CONNECT ")) {
                while (!readLine(in).isEmpty()) {
                    // skip the proxy headers
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, host, client.getPort(), true);
                ssl.setUseClientMode(false);
                pipe(ssl, ssl.getInputStream(), new byte[0], host);
            } else {
                pipe(client, in, (first + "\r\n").getBytes(StandardCharsets.ISO_8859_1), host);
            }
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /**
     * Joins the client to a fresh connection to the HTTP server, both ways, until either closes or,
     * at the client's next bytes, the host is down (an open connection to it breaks too).
     */
    private void pipe(Socket client, InputStream clientIn, byte[] already, String host) throws IOException {
        Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target);
        OutputStream up = upstream.getOutputStream();
        up.write(already);
        pool.execute(() -> copy(upstream, client));
        byte[] buf = new byte[16 * 1024];
        try {
            int n;
            while ((n = clientIn.read(buf)) > 0 && !down.test(host)) {
                up.write(buf, 0, n);
                up.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        }
        closeQuietly(client);
        closeQuietly(upstream);
    }

    private void copy(Socket from, Socket to) {
        try {
            copy(from.getInputStream(), to.getOutputStream(), from, to);
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void copy(InputStream in, OutputStream out, Socket a, Socket b) {
        byte[] buf = new byte[16 * 1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        }
        closeQuietly(a);
        closeQuietly(b);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) throw new IOException("closed");
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
