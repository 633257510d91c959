/*
 * Hosts the Capacitor web app, registers the three native plugins and passes Android events on to
 * the page. A back press is offered to the page first, then to WebView history, and otherwise
 * sends the task to the background. A reminder action carried by a launching or re-delivered
 * intent is moved by keepAction into PetPlugin's pending slot, where it waits until
 * PetPlugin.takeAction collects it.
 */
package systems.prirovik.petlife;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the plugins are in place when the bridge is set up.
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(PetPlugin.class);
        registerPlugin(PrintPlugin.class);
        keepAction(getIntent());
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = getBridge() != null ? getBridge().getWebView() : null;
                if (web == null) {
                    moveTaskToBack(true);
                    return;
                }
                // evaluateJavascript hands back the JSON form of the result, so a page returning
                // true arrives as the string "true". A missing hook or a thrown error yields
                // false.
                String js = "(function(){try{return window.__prirovikAndroidBack?"
                        + "window.__prirovikAndroidBack():false;}catch(e){return false;}})()";
                web.evaluateJavascript(js, (String result) -> {
                    if ("true".equals(result)) {
                        return; // the page handled the back press itself
                    }
                    if (web.canGoBack()) {
                        web.goBack();
                    } else {
                        moveTaskToBack(true);
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest intent rather than the one that first created the
        // activity.
        setIntent(intent);
        if (keepAction(intent) && getBridge() != null && getBridge().getWebView() != null) {
            WebView web = getBridge().getWebView();
            // Let the page pick up the pending action
            web.post(() -> web.evaluateJavascript(
                    "(function(){try{window.__petAction&&window.__petAction();}catch(e){}})()", null));
        }
    }

    private boolean keepAction(Intent intent) {
        if (intent == null) return false;
        String action = intent.getStringExtra(PetStore.EXTRA_ACTION);
        if (action == null) return false;
        // Removing the extra means a later look at the same intent, such as getIntent after
        // recreation, cannot park the action a second time.
        intent.removeExtra(PetStore.EXTRA_ACTION);
        PetPlugin.setPendingAction(action);
        return true;
    }
}
