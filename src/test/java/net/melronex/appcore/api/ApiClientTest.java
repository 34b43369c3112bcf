/*
 * Checks how ApiClient turns HTTP answers into a result or an error message, and when it reuses a
 * downloaded file instead of fetching it again. Each test runs against a local HttpServer whose
 * reply depends only on the request path. JUnit runs the superclass @Before first, so the address
 * startServer stores replaces the gateway's in the settings. Callbacks are caught in
 * AtomicReferences, and waitFor idles the main looper until one arrives.
 */
package net.melronex.appcore.api;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import net.melronex.appcore.R;
import net.melronex.palermo.GatewayTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

/** ApiClient's error and file cache rules, against a server of its own. */
public class ApiClientTest extends GatewayTestBase {
    private HttpServer server;
    /**
     * Counts hits on /file across the server thread and the test thread, so a test can tell a
     * reused copy from a new download; each hit also goes into its body, as in "copy 1", then
     * "copy 2".
     */
    private final AtomicInteger downloads = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the address is stored.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path, "/error" included, answers 200, so the error text there comes from
            // the JSON body alone.
            int status = path.equals("/broken") ? 500 : path.equals("/missing") ? 404 : 200;
            // "/missing" also gets the JSON error body, though with status 404.
            String body = path.equals("/file") ? "copy " + downloads.incrementAndGet()
                    : path.equals("/plain") ? "Welcome"
                    : "{\"error\": \"Disk full\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // ApiClient adds the closing slash
        setServer("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void setServer(String address) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server_url", address).commit();
    }

    /**
     * Returns {error, result as text}. The callback may run later on the main looper, so waitFor
     * idles it until the pair is set. The path is taken relative to the stored server address.
     */
    private String[] request(String path) throws Exception {
        AtomicReference<String[]> answer = new AtomicReference<>();
        ApiClient.getInstance().request(app, ApiClient.HttpMethod.GET, path, null,
                (error, result) -> answer.set(new String[] {error, result == null ? null : result.toString()}));
        waitFor(path, () -> answer.get() != null);
        return answer.get();
    }

    /**
     * The same pattern for downloadFileAsync: onComplete's message and file name become the pair,
     * and onStart is ignored.
     */
    private String[] loadAsync(String url) throws Exception {
        AtomicReference<String[]> answer = new AtomicReference<>();
        ApiClient.getInstance().downloadFileAsync(app, url, null, new ApiClient.LoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(String errorMessage, String fileName) {
                answer.set(new String[] {errorMessage, fileName});
            }
        });
        waitFor(url, () -> answer.get() != null);
        return answer.get();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void answersBecomeResultsOrMessages() throws Exception {
        // A 200 answer that carries an error field still comes back as that message with no
        // result, just like the 500 from /broken.
        assertArrayEquals(new String[] {"Disk full", null}, request("error"));
        assertArrayEquals(new String[] {"Disk full", null}, request("broken"));
        // A body that is not JSON ("Welcome") is reported with connector_noJson.
        assertArrayEquals(new String[] {app.getString(R.string.connector_noJson), null}, request("plain"));

        // The socket is bound to a free port and closed again before the request. The stored
        // address then points at a port the test no longer listens on, and the request is expected
        // to end with connector_requestError.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            setServer("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        assertArrayEquals(new String[] {app.getString(R.string.connector_requestError), null}, request("error"));
    }

    @Test
    public void freshCopiesStayAndOlderOnesAreFetchedAgain() throws Exception {
        ApiClient client = ApiClient.getInstance();
        // One day before now. The copy written by the first call is newer than this, so the next
        // two loads, synchronous and asynchronous, reuse it and the counter stays at 1.
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        File file = new File(client.downloadFile(app, "file", yesterday).getPath());
        assertEquals("copy 1", read(file));
        client.downloadFile(app, "file", yesterday);
        assertArrayEquals(new String[] {null, file.getName()}, loadAsync("file"));
        assertEquals(1, downloads.get());

        // Backdating the file to two days ago makes it older than the date passed, so the same
        // call downloads again into the same file, which now holds "copy 2".
        assertTrue(file.setLastModified(yesterday.getTime() - 86400000L));
        assertEquals(file, new File(client.downloadFile(app, "file", yesterday).getPath()));
        assertEquals("copy 2", read(file));

        // A failed download leaves no file behind, not even a partial one
        assertFalse(new File(client.downloadFile(app, "missing", null).getPath()).exists());
        String[] failed = loadAsync("missing");
        assertNotNull(failed[0]);
        assertNull(failed[1]);
        // Checking the whole directory, not just one path, also catches a failed load that was
        // stored under another name.
        assertArrayEquals(new String[] {file.getName()}, app.getFilesDir().list());
    }
}
