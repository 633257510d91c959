/*
 * Prints HTML from the page by loading it into a fresh offscreen WebView on the UI thread. Once
 * that page finishes loading, the view's print adapter goes to the system print service under the
 * given job name on US Letter paper. The call resolves when the job is handed to the print
 * service, not when anything has printed.
 */
package systems.prirovik.petlife;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Prints from a separate WebView with scripts, file and content access and
 * network loads all turned off, not from the app's own WebView.
 */
@CapacitorPlugin(name = "PrirovikPrint")
public class PrintPlugin extends Plugin {

    /**
     * Holds the print view while its page loads; it is cleared once the job is passed on or
     * refused.
     */
    private WebView printView;

    @PluginMethod
    public void print(PluginCall call) {
        final String html = call.getString("html");
        final String name = call.getString("name", "Pet Life");
        // Missing or empty html is refused before any view is built.
        if (html == null || html.isEmpty()) {
            call.reject("Nothing to print.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            WebView wv = new WebView(getActivity());
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(false);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setBlockNetworkLoads(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                    if (pm == null) {
                        call.reject("This phone can't print.");
                        printView = null;
                        return;
                    }
                    // The adapter renders this view's loaded content, and the same name labels the
                    // print job.
                    PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(name);
                    PrintAttributes attrs = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                            .build();
                    pm.print(name, adapter, attrs);
                    call.resolve();
                    printView = null;
                }
            });
            printView = wv;
            wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }
}
