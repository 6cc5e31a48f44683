/*
 * Robolectric tests that start MainActivity and drive the Unpacker plugin the way the web page
 * does. Each call posts a JSON message to the bridge's JavaScript interface, waits for the plugin
 * thread and then the main looper, and parses the reply from the last script the WebView
 * evaluated. The tests cover Zstd-packed articles with and without a dictionary, images, and error
 * replies for an unknown action or for bytes that aren't Zstd. They also check that the three
 * Base64Helper decoders match java.util.Base64.
 */
package net.ixlatia.readine;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.github.luben.zstd.Zstd;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The host's part: Robolectric has no ServiceWorkerController, which Capacitor's bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Gives a new controller on each call that reports no settings and drops any client
            // passed to it.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Pure ASCII, so US_ASCII gives one byte per character and the unpacked string can be compared
     * exactly.
     */
    private static final String TEXT = "An article's text, packed as the server sends it.";

    private Bridge bridge;

    @Before
    public void start() {
        // The WebView package has to be set before buildActivity, because setup() runs the
        // activity's creation, where the bridge and its WebView are made.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Calls Unpacker.echo as the web side does, and returns the answer's data. */
    private JSONObject echo(JSONObject options) throws Exception {
        WebView webView = bridge.getWebView();
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // callbackId ties the reply to this call; reqId is written into the caller's options
        // object and must come back unchanged in the reply's data.
        JSONObject message = new JSONObject()
            .put("callbackId", "7")
            .put("pluginId", "Unpacker")
            .put("methodName", "echo")
            .put("options", options.put("reqId", "req-1"));
        androidBridge.postMessage(message.toString());
        // Plugin calls run on the bridge's own thread, so a countdown queued behind the posted
        // message fires only after the call has finished; idling the main looper then runs the
        // reply's JavaScript evaluation.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        bridge.execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        // The reply looks like window.Capacitor.fromNative({...}); cutting between the first '('
        // and the last ')' leaves the JSON, even if the JSON itself holds parentheses.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("7", answer.getString("callbackId"));
        // Failed unpacks also resolve with success true here, with the failure carried in
        // data.error, as wrongCallsAnswerAnError relies on.
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("req-1", data.getString("reqId"));
        return data;
    }

    @Test
    public void startRegistersUnpacker() {
        assertNotNull(bridge.getPlugin("Unpacker"));
    }

    @Test
    public void articleUnpacksWithAndWithoutDictionary() throws Exception {
        byte[] text = TEXT.getBytes(US_ASCII);
        // The dictionary is a substring of TEXT, so compression at level 3 can match against it,
        // and unpacking needs the same dictionary sent as dictDataBase64.
        byte[] dict = "article's text, packed as the server".getBytes(US_ASCII);

        JSONObject plain = echo(new JSONObject().put("action", "article").put("articleDataBase64", base64(Zstd.compress(text))));
        assertEquals(TEXT, plain.getString("unpacked"));

        JSONObject withDict = echo(
            new JSONObject()
                .put("action", "article")
                .put("articleDataBase64", base64(Zstd.compressUsingDict(text, dict, 3)))
                .put("dictDataBase64", base64(dict))
        );
        assertEquals(TEXT, withDict.getString("unpacked"));
    }

    @Test
    public void imageUnpacks() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect width=\"4\" height=\"4\"/></svg>";
        JSONObject data = echo(
            new JSONObject().put("action", "image").put("imageDataBase64", base64(Zstd.compress(svg.getBytes(US_ASCII))))
        );
        assertEquals(svg, data.getString("unpacked"));
    }

    @Test
    public void wrongCallsAnswerAnError() throws Exception {
        // An unknown action still yields a successful reply whose error message names the action
        // and which holds no unpacked field.
        JSONObject unknown = echo(new JSONObject().put("action", "video"));
        assertEquals("Unknown action video", unknown.getString("error"));
        assertFalse(unknown.has("unpacked"));

        // Plain ASCII bytes have no Zstd frame, so decompression fails; only the presence of an
        // error is checked, not its wording.
        JSONObject notZstd = echo(new JSONObject().put("action", "image").put("imageDataBase64", base64(TEXT.getBytes(US_ASCII))));
        assertTrue(notZstd.has("error"));
        assertFalse(notZstd.has("unpacked"));
    }

    @Test
    public void base64DecodersGiveTheEncodedBytes() {
        // Zero and high bytes check signed byte handling; six bytes is a multiple of three, so the
        // encoding is eight characters with no '=' padding.
        byte[] bytes = { 0, 1, 2, (byte) 0xfe, (byte) 0xff, 'z' };
        byte[] encoded = base64(bytes).getBytes(US_ASCII);
        assertArrayEquals(bytes, Base64Helper.fromBase64(encoded));
        assertArrayEquals(bytes, Base64Helper.fromBase64_GreaterApiLevel26(encoded));
        assertArrayEquals(bytes, Base64Helper.fromBase64_LessApiLevel26(encoded));
    }
}
