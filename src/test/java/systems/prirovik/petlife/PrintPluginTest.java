/*
 * Tests PrirovikPrint. print loads the given HTML into an offscreen WebView kept in the plugin's
 * printView field, with script, file, content and network access off. After the page finishes, it
 * hands a job to the print service, which AppTest's shadow records. Empty HTML is refused.
 */
package systems.prirovik.petlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.print.PrintAttributes;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PrintPluginTest extends AppTest {

    @Test
    public void printsTheHtmlFromALockedDownWebView() throws Exception {
        start(null);
        Object plugin = activity.getBridge().getPlugin("PrirovikPrint").getInstance();
        String id = send("PrirovikPrint", "print", "{'html':'<h1>Rex</h1>','name':'Rex card'}");
        // The field is read by reflection and awaited, since it is set while the call is being
        // handled.
        WebView view = await(() -> ReflectionHelpers.<WebView>getField(plugin, "printView"));
        assertEquals("<h1>Rex</h1>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        WebSettings settings = view.getSettings();
        assertFalse(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertTrue(settings.getBlockNetworkLoads());

        // The shadow never finishes a load, so onPageFinished is called by hand; only then does
        // the call resolve with the job sent.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        assertTrue(answer(id).getBoolean("success"));
        assertEquals("Rex card", ShadowPrintManager.name);
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, ShadowPrintManager.attributes.getMediaSize());
    }

    @Test
    public void emptyHtmlIsRejected() throws Exception {
        start(null);
        assertEquals("Nothing to print.", call("PrirovikPrint", "print", "{'html':''}")
                .getJSONObject("error").getString("message"));
    }
}
