// Stand-in for the five verse-of-the-day feed hosts (www.biblegateway.com, www.christianity.com,
// www.thedailybibleverse.org, feeds.feedburner.com, dailyverses.net), the Google Fonts API
// (www.googleapis.com) and Firebase Storage's download host (firebasestorage.googleapis.com), which
// can't be reached here. It serves, over loopback only, documents given to it as files: a request for
// http(s)://<host>/<path> is answered with the file <root>/<host>/<path> (the path decoded, so a
// download URL .../o/fonts%2Fa.ttf is the file .../o/fonts/a.ttf, as the Storage stand-in keeps it
// under a root of <files>/firebase/storage; the query is not used), and with 404 when there is none.
// The app keeps its own URLs: the JVM that runs it maps the hosts to 127.0.0.1 (-Djdk.net.hosts.file)
// and trusts this server's certificate (javax.net.ssl.trustStore).
// Not part of the app: the app never loads this class.
//
//   java -cp <classes> standin.FeedServer <root> <workDir> [httpPort httpsPort]
//
// makes <workDir>/standin.p12 (key), truststore.p12 and hosts when missing, and prints the flags.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer implements HttpHandler, Closeable {
    public static final String KEY_STORE = "standin.p12";
    public static final String TRUST_STORE = "truststore.p12";
    public static final String HOSTS = "hosts";
    public static final String PASSWORD = "standin";

    private final File root;
    private final List<HttpServer> servers = new ArrayList<>();

    private FeedServer(File root) {
        this.root = root;
    }

    /**
     * Listens on 127.0.0.1 only: plain HTTP on httpPort and TLS on httpsPort with the key in
     * keyStore (either port may be 0 to leave that side off).
     */
    public static FeedServer start(File root, int httpPort, int httpsPort, File keyStore) throws IOException, GeneralSecurityException {
        FeedServer server = new FeedServer(root.getCanonicalFile());
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        try {
            if (httpPort > 0) {
                server.add(HttpServer.create(new InetSocketAddress(loopback, httpPort), 16));
            }
            if (httpsPort > 0) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 16);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
                server.add(https);
            }
        } catch (IOException | GeneralSecurityException e) {
            server.close();
            throw e;
        }
        return server;
    }

    private void add(HttpServer http) {
        http.createContext("/", this);
        http.start();
        servers.add(http);
    }

    public static SSLContext sslContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            File file = new File(new File(root, host), exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = !host.isEmpty() && file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!found || !(head || "GET".equals(exchange.getRequestMethod()))) {
                byte[] body = "not found\n".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(found ? 405 : 404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            boolean html = name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".ashx");
            exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "text/xml") + "; charset=utf-8");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
        servers.clear();
    }

    /** The hosts served: the names of the folders in root. */
    public static List<String> hosts(File root) {
        List<String> hosts = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                hosts.add(dir.getName().toLowerCase());
            }
        }
        return hosts;
    }

    /**
     * Makes, in workDir, a key pair for the given hosts (standin.p12), a trust store holding its
     * certificate (truststore.p12) and a hosts file mapping the hosts to 127.0.0.1, with the JDK's
     * keytool. Files already there are kept.
     */
    public static void makeFiles(File workDir, List<String> hosts) throws IOException, InterruptedException {
        if (!workDir.isDirectory() && !workDir.mkdirs()) {
            throw new IOException("cannot make " + workDir);
        }
        File key = new File(workDir, KEY_STORE);
        File trust = new File(workDir, TRUST_STORE);
        File cert = new File(workDir, "standin.crt");
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        StringBuilder hostsFile = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hosts) {
            san.append(",dns:").append(host);
            hostsFile.append("127.0.0.1 ").append(host).append('\n');
        }
        if (!key.isFile()) {
            trust.delete();
            keytool(workDir, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=feed stand-in", "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        }
        if (!trust.isFile()) {
            keytool(workDir, "-exportcert", "-rfc", "-alias", "standin", "-keystore", key.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", cert.getPath());
            keytool(workDir, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASSWORD);
        }
        File hostsOut = new File(workDir, HOSTS);
        if (!hostsOut.isFile()) {
            Files.write(hostsOut.toPath(), hostsFile.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void keytool(File dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    /** The JVM flags that point a run at a stand-in whose files are in workDir. */
    public static String jvmFlags(File workDir) {
        return String.format("-Djdk.net.hosts.file=%s -Djavax.net.ssl.trustStore=%s "
                        + "-Djavax.net.ssl.trustStorePassword=%s -Djavax.net.ssl.trustStoreType=PKCS12",
                new File(workDir, HOSTS).getAbsolutePath(), new File(workDir, TRUST_STORE).getAbsolutePath(), PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FeedServer <root> <workDir> [httpPort httpsPort]");
            System.exit(2);
        }
        File root = new File(args[0]);
        File workDir = new File(args[1]).getAbsoluteFile();
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        makeFiles(workDir, hosts(root));
        final FeedServer server = start(root, httpPort, httpsPort, new File(workDir, KEY_STORE));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("serving " + root.getCanonicalPath() + " on 127.0.0.1:" + httpPort + " (http) and :" + httpsPort + " (https)");
        System.out.println("run the app's JVM with: " + jvmFlags(workDir));
    }
}
