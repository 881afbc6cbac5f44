package com.dradania.gshockplus.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The local POP3/IMAP server of the runs: Debian's dovecot as stubs/host/dovecot/dovecot.sh starts
 * it on 127.0.0.1 (.ci/run starts it; {@link #ensure()} starts it when it is not serving yet).
 * Puts mails in the user's Maildir and makes the run trust the certificate the script made.
 */
public final class LocalMailServer {

    public static final String HOST = "localhost";
    /**
     * Each port is the standard one with 31 in front of it: 110, 995, 143 and 993 become 31110,
     * 31995, 31143 and 31993.
     */
    public static final int POP3 = 31110;
    public static final int POP3S = 31995;
    public static final int IMAP = 31143;
    public static final int IMAPS = 31993;
    /** Login name of the mailbox; the address's local part, as many providers have it. */
    public static final String USER = "taro";
    public static final String PASSWORD = "taro-pass";
    public static final String ADDRESS = "taro@mail.test";

    /**
     * cert.pem and the Maildir are read from here, so this must be the directory dovecot.sh sets
     * up.
     */
    private static final Path DIR = Paths.get("/tmp/gshockplus-dovecot");
    private static final Path MAILDIR = DIR.resolve("mail/taro/Maildir");
    /**
     * This holds the default from before the first ensure(). It is taken only once, so a second
     * ensure() does not save the trusting context as the one to give back.
     */
    private static SSLContext sPreviousDefault;
    /**
     * Numbers the Subject of each delivery so no two mails are the same. clear() does not reset
     * it.
     */
    private static int sDelivered;

    private LocalMailServer() {
    }

    /** Starts dovecot if it is not serving, and trusts its certificate until {@link #untrust()}. */
    public static void ensure() throws Exception {
        // Only the POP3S port is probed. The other three are taken to come up with it.
        if (!isServing()) {
            File log = new File("/tmp/gshockplus-dovecot.sh.log");
            Process p = new ProcessBuilder("bash", "stubs/host/dovecot/dovecot.sh")
                    .redirectErrorStream(true).redirectOutput(log).start();
            // An exit code of 0 alone is not enough: the port must also accept a connection
            // afterwards.
            if (p.waitFor() != 0 || !isServing()) {
                throw new IllegalStateException("dovecot is not serving, see " + log);
            }
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls makes an empty key store. It must be loaded before an entry can be
        // set.
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(DIR.resolve("cert.pem").toFile())) {
            trusted.setCertificateEntry("local-dovecot", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only this certificate is trusted, not the system CAs, so any other TLS host fails until
        // untrust().
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        if (sPreviousDefault == null) {
            sPreviousDefault = SSLContext.getDefault();
        }
        SSLContext.setDefault(context);
    }

    /** Gives back the default TLS trust the run had before {@link #ensure()}. */
    public static void untrust() {
        if (sPreviousDefault != null) {
            SSLContext.setDefault(sPreviousDefault);
            sPreviousDefault = null;
        }
    }

    private static boolean isServing() {
        try (Socket s = new Socket()) {
            // Any refusal, or no answer within 1 s, counts as not serving.
            s.connect(new InetSocketAddress("127.0.0.1", POP3S), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Empties the mailbox (dovecot finds the files gone on the next session). */
    public static void clear() throws IOException {
        // tmp is left alone, since deliver() moves each file out of it straight away.
        for (String sub : new String[] {"new", "cur"}) {
            try (Stream<Path> files = Files.list(MAILDIR.resolve(sub))) {
                // Files.list is not recursive. The try closes the directory stream.
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.delete(f);
                }
            }
        }
    }

    /** Delivers a mail from aFrom (a From header value) dated aDate, as a Maildir delivery does. */
    public static void deliver(String aFrom, long aDate) throws IOException {
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(aDate));
        String mail = "From: " + aFrom + "\r\nTo: " + ADDRESS + "\r\nDate: " + date
                + "\r\nSubject: test " + (++sDelivered) + "\r\n\r\nHello.\r\n";
        // The delivery time, nanoTime and pid make each name unique even for two mails with the
        // same date.
        String name = aDate + ".M" + System.nanoTime() + "P" + ProcessHandle.current().pid() + ".test";
        Path tmp = MAILDIR.resolve("tmp").resolve(name);
        // The mail is written to tmp first and then moved into new, so dovecot never reads a
        // half-written file.
        Files.write(tmp, mail.getBytes(StandardCharsets.US_ASCII));
        // The received date (IMAP INTERNALDATE) of a Maildir mail is its file time.
        Files.setLastModifiedTime(tmp, FileTime.fromMillis(aDate));
        Files.move(tmp, MAILDIR.resolve("new").resolve(name));
    }
}
