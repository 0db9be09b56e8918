package com.talvovo.devotion.dailybibleverse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.FeedServer;

/**
 * Starts the stand-in feed server (stubs/standin) on 127.0.0.1:80 and :443 with the documents in a
 * test-resources folder (or another folder). The JVM must map the feed hosts to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/standin/hosts; the server's key and the trust store that trusts it
 * are made here once per JVM (keytool) and set as javax.net.ssl.trustStore.
 */
public final class FeedStandIn {
    private static final List<String> HOSTS = Arrays.asList("www.biblegateway.com", "www.christianity.com",
            "www.thedailybibleverse.org", "feeds.feedburner.com", "dailyverses.net", "www.googleapis.com",
            "firebasestorage.googleapis.com");
    private static File workDir;

    public static FeedServer start(String resourceFolder) throws Exception {
        return start(new File(FeedStandIn.class.getResource("/" + resourceFolder).toURI()));
    }

    /** Serves the files under root, e.g. the Firebase Storage stand-in's objects under <files>/firebase/storage. */
    public static FeedServer start(File root) throws Exception {
        synchronized (System.class) {
            String made = System.getProperty("feeds.standin.dir");
            if (made != null) {
                workDir = new File(made);
            } else {
                workDir = Files.createTempDirectory("feed-standin").toFile();
                workDir.deleteOnExit();
                FeedServer.makeFiles(workDir, HOSTS);
                for (File file : workDir.listFiles()) {
                    file.deleteOnExit();
                }
                System.setProperty("feeds.standin.dir", workDir.getPath());
                System.setProperty("javax.net.ssl.trustStore", new File(workDir, FeedServer.TRUST_STORE).getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", FeedServer.PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            }
        }
        return FeedServer.start(root, 80, 443, new File(workDir, FeedServer.KEY_STORE));
    }
}
