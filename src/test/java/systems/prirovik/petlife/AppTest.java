package systems.prirovik.petlife;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the device does and enters the page's plugin calls as Capacitor's own
 * JS-to-native messages; the answers come back as the WebView's evaluated JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.ShadowServiceWorkerController.class, AppTest.ShadowPrintManager.class })
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    private int callbackId;

    @Before
    public void installWebView() {
        // Stand-in for the installed WebView package whose version Capacitor checks at start
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    /* Posts the page's call and gives its callback id */
    String send(String plugin, String method, String options) {
        String id = String.valueOf(++callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        bridge.postMessage(("{'callbackId':'" + id + "','pluginId':'" + plugin + "','methodName':'" + method
                + "','options':" + options + "}").replace('\'', '"'));
        return id;
    }

    /* The answer to a call, as window.Capacitor.fromNative gets it */
    JSONObject answer(String id) throws Exception {
        return await(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"")
                    ? new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))) : null;
        });
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /* Runs the main looper until the plugin threads have given a value */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if (t != null) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("Nothing came");
    }

    /** Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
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

    /** Stand-in for the print service, which Robolectric lacks: it records the job handed over. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        static String name;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            ShadowPrintManager.name = name;
            ShadowPrintManager.attributes = attributes;
            return null;
        }
    }
}
