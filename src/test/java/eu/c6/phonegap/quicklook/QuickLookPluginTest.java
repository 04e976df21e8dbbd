/*
 * Tests for the "QuickLookPlugin" action "view" against a local HttpServer whose replies each test
 * shapes by setting status and headers before the call. The handler answers "/missing" with 404
 * and "/cut" with a body that ends early. Every other path gets the chosen status and headers,
 * with DOCUMENT as the body only when the status is 200. Each call goes through execute(), which
 * runs the plugin, records the latest toast and then drains the main looper. The tests then
 * inspect the last PluginResult, the file stored in the cache or files directory, the started
 * viewer intent, the toasts and the single notification.
 */
package eu.c6.phonegap.quicklook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import eu.c6.c6mobile.CordovaApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickLookPluginTest {

    /**
     * Bytes the server sends; tests compare stored and provider-read files against them.
     */
    private static final byte[] DOCUMENT = "%PDF-1.4 quick look".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /**
     * Status that the handler uses for every path except "/missing" and "/cut"; tests set it
     * before calling view.
     */
    private int status;
    /**
     * Copied into each response except "/cut"; tests clear or add entries between calls.
     */
    private final Map<String, String> headers = new HashMap<>();

    private CordovaApp app;
    private CordovaPlugin plugin;
    private PluginResult result;
    private String toast;
    /**
     * Overriding sendPluginResult keeps only the last result in a field, so no JavaScript bridge
     * is needed behind the callback.
     */
    private final CallbackContext callback = new CallbackContext("QuickLookPlugin1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    };

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back at 264 to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean missing = path.equals("/missing");
            // A length of 0 makes the server stream the body with no declared length; after 4
            // bytes the exception aborts the exchange, so the client gets a truncated body.
            if (path.equals("/cut")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(DOCUMENT, 0, 4);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            headers.forEach(exchange.getResponseHeaders()::add);
            // A length of -1 means no body. For example, status 500 sends headers only, and
            // "/missing" sends 404 with no body whatever status is.
            boolean body = !missing && status == 200;
            exchange.sendResponseHeaders(missing ? 404 : status, body ? DOCUMENT.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body) out.write(DOCUMENT);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = Robolectric.buildActivity(CordovaApp.class).setup().get();
        // FileProvider keeps the folders of the first test's app; each test has its own.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it has to be made accessible and read with a null
        // instance.
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        plugin = ((SystemWebView) app.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("QuickLookPlugin");
    }

    @After
    public void stop() {
        // stop(0) closes at once without waiting for exchanges to finish.
        server.stop(0);
    }

    private boolean execute(String action, JSONObject args) throws Exception {
        // Cordova passes arguments as a JSON array, so the options object is wrapped as its only
        // element.
        boolean valid = plugin.execute(action, new JSONArray().put(args).toString(), callback);
        // Read right after execute returns and before the queued main-thread work runs.
        toast = ShadowToast.getTextOfLatestToast();
        // Runs everything posted to the main looper, so callbacks, notifications and activity
        // starts are recorded before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return valid;
    }

    private JSONObject view(JSONObject args) throws Exception {
        assertTrue(execute("view", args));
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected; cancelAll empties the list so that the next call
        // in the same test sees only its own.
        assertEquals(1, shown.size());
        manager.cancelAll();
        return String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadsFromTheFirstUrlThatAnswersAndOpensIt() throws Exception {
        status = 200;
        headers.put("Content-Type", "application/pdf");
        String url = base + "/missing\u00ac" + base + "/doc?filename=report.pdf";

        JSONObject answer = view(new JSONObject().put("url", url));

        // Without a filePath option the file is stored in the cache directory.
        assertArrayEquals(DOCUMENT, Files.readAllBytes(new File(app.getCacheDir(), "report.pdf").toPath()));
        assertEquals("report.pdf", answer.getString("fileName"));
        assertEquals("application/pdf", answer.getString("mimeType"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(answer.getString("filePath"), viewer.getData().toString());
        assertEquals("application/pdf", viewer.getType());
        // The viewer app reads the private file through the content provider that it is granted.
        assertEquals("content", viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(DOCUMENT, in.readAllBytes());
        }
        assertTrue(ShadowToast.showedToast("Downloading..."));
    }

    @Test
    public void namesFromContentDispositionStoresUnderFilePathAndSpeaksFrench() throws Exception {
        status = 200;
        headers.put("Content-Type", "application/pdf");
        // An RFC 5987 encoded name; the answer reports the decoded name, while the file is stored
        // under the fileName option plus ".pdf" inside files/docs.
        headers.put("Content-Disposition", "attachment; filename*=utf-8''Contrat%20sign%C3%A9.pdf");

        JSONObject answer = view(new JSONObject().put("url", base + "/doc").put("filePath", "docs")
                .put("fileName", "contrat").put("preview", false).put("language", "fr"));

        assertArrayEquals(DOCUMENT, Files.readAllBytes(new File(app.getFilesDir(), "docs/contrat.pdf").toPath()));
        assertEquals("Contrat sign\u00e9.pdf", answer.getString("fileName"));
        // With preview set to false, no viewer is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("T\u00e9l\u00e9chargement en cours...."));
    }

    @Test
    public void serverErrorMessageReachesToastAndNotification() throws Exception {
        status = 500;
        headers.put("D2-Exception", "Error\u00a6Document is locked");

        // A failed download is still answered with OK, carrying an empty JSON object.
        assertEquals(0, view(new JSONObject().put("url", base + "/doc")).length());

        assertTrue(toast.contains("Document is locked"));
        assertEquals("Document is locked", notificationText());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void brokenDownloadsAreNeitherOpenedNorNotifiedAsDone() throws Exception {
        int closedPort;
        // The port is bound and then released, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        view(new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/doc"));
        assertEquals("Connection refused", notificationText());

        status = 200;
        // A truncated 200 body also gives an empty answer and opens no viewer.
        assertEquals(0, view(new JSONObject().put("url", base + "/cut?filename=part.pdf")).length());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverWarningsAndErrorHeadersEachGiveTheirMessage() throws Exception {
        status = 500;
        headers.put("D2-Exception", "Warning\u00a6Document is checked out");
        view(new JSONObject().put("url", base + "/doc"));
        assertEquals("Document is checked out", notificationText());

        headers.clear();
        headers.put("warning_message", "Old version");
        view(new JSONObject().put("url", base + "/doc"));
        assertEquals("Old version", notificationText());

        // With both warning_message and error_message set, the error message is the one shown.
        headers.put("error_message", "No right to read");
        view(new JSONObject().put("url", base + "/doc"));
        assertEquals("No right to read", notificationText());

        headers.clear();
        view(new JSONObject().put("url", base + "/doc"));
        // A 500 with none of these headers falls back to a generic message.
        assertEquals("Error while trying to download", notificationText());
    }

    @Test
    public void opensLocalUriInItsViewer() throws Exception {
        Uri uri = Uri.parse("content://eu.c6.c6mobile.files/report.pdf");

        // A content URI is not downloaded; it goes straight to the viewer with the given mime type
        // and is echoed back as filePath.
        JSONObject answer = view(new JSONObject().put("url", uri.toString()).put("mimeType", "application/pdf"));

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(uri, viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(uri.toString(), answer.getString("filePath"));
    }

    @Test
    public void noViewerMissingUrlAndUnknownActionAreAnswered() throws Exception {
        // With this flag, starting an activity that nothing resolves fails, which triggers the
        // plugin's no-viewer toast.
        shadowOf(app.getApplication()).checkActivities(true);
        view(new JSONObject().put("url", "file:///sdcard/report.pdf").put("mimeType", "application/pdf"));
        assertEquals("No application available to view your document.", toast);

        // A missing url still returns true from execute but reports ERROR.
        assertTrue(execute("view", new JSONObject()));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());

        // An unknown action returns false and reports INVALID_ACTION.
        assertFalse(execute("print", new JSONObject()));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
    }
}
