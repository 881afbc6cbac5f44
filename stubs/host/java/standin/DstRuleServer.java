// Stand-in for the DST rule file server that AzureConfig's URL names: Python's static file server
// (python3 -m http.server) serving a folder of files on loopback, on a free port. Runs and tests
// point the app at it with the system property gshockplus.dst.url = url(). Host side only.
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DstRuleServer implements Closeable {

    private final File mFolder;
    private final Process mProcess;
    private final String mUrl;

    /** Starts the server on an empty folder. */
    public DstRuleServer() throws IOException {
        mFolder = Files.createTempDirectory("dstrule").toFile();
        mProcess = new ProcessBuilder("python3", "-u", "-m", "http.server", "0",
                "--bind", "127.0.0.1", "--directory", mFolder.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Its first line: "Serving HTTP on 127.0.0.1 port 40123 (http://127.0.0.1:40123/) ..."
        final String line = new BufferedReader(new InputStreamReader(mProcess.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
        final Matcher port = Pattern.compile(" port (\\d+) ").matcher(line == null ? "" : line);
        if (!port.find()) {
            close();
            throw new IOException("http.server did not start: " + line);
        }
        mUrl = "http://127.0.0.1:" + port.group(1) + "/";
    }

    /** The base URL the files are served under. */
    public String url() {
        return mUrl;
    }

    /** Puts a file to serve (or replaces it). */
    public void put(String aName, String aText) throws IOException {
        Files.write(new File(mFolder, aName).toPath(), aText.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops the server and removes its folder. */
    @Override
    public void close() {
        mProcess.destroy();
        final File[] files = mFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        mFolder.delete();
    }
}
