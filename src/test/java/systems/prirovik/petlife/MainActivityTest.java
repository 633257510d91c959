/*
 * Checks MainActivity's start-up and back handling through AppTest's harness. Start-up must load
 * the bridge's app URL, ship the page asset and register three named plugins. Each back press
 * first asks the page, and only when the page declines does the WebView go back or, with no
 * history left, the task move back.
 */
package systems.prirovik.petlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithThePageAndThreePlugins() throws Exception {
        start(null);
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(web).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("public/index.html"));
        assertNotNull(activity.getBridge().getPlugin("PrirovikPet"));
        assertNotNull(activity.getBridge().getPlugin("PrirovikSaveFile"));
        assertNotNull(activity.getBridge().getPlugin("PrirovikPrint"));
    }

    @Test
    public void backAsksThePageThenGoesBackThenLeaves() {
        start(null);
        ShadowWebView page = shadowOf(web);
        page.setCanGoBack(true);

        // The shadow only records the script, so the page's reply is fed to the recorded callback
        // by hand; "true" means the page handled back itself.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("window.__prirovikAndroidBack()"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.getOnBackPressedDispatcher().onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With no history, a declined back moves the task back instead of finishing the activity.
        page.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
