/*
 * Tests PrirovikSaveFile's export in three calls: begin gives an id, append writes base64 chunks
 * to a file under the cache's exports folder, and finish opens a create-document chooser and
 * copies the bytes to the chosen Uri. Start-up clearing of leftovers, cancelling, unknown ids and
 * bad chunks are checked as well.
 */
package systems.prirovik.petlife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SaveFilePluginTest extends AppTest {

    private File exports() {
        return new File(activity.getCacheDir(), "exports");
    }

    private String begin() throws Exception {
        // The slash and question mark in the name let the tests check how it is sanitised.
        return call("PrirovikSaveFile", "begin", "{'name':'Rex/card?.txt','mime':'text/plain'}")
                .getJSONObject("data").getString("id");
    }

    @Test
    public void savesTheChunksToThePickedFile() throws Exception {
        // A leftover file is made before start so the test can see start-up empty the exports
        // folder.
        File leftover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports/old");
        leftover.getParentFile().mkdirs();
        leftover.createNewFile();
        start(null);
        assertFalse(leftover.exists());

        String id = begin();
        // Chunks are decoded one by one and appended in order; together they must give the bytes
        // asserted below.
        call("PrirovikSaveFile", "append", "{'id':'" + id + "','data':'SGVsbG8s'}");
        call("PrirovikSaveFile", "append", "{'id':'" + id + "','data':'IFJleA=='}");
        String finish = send("PrirovikSaveFile", "finish", "{'id':'" + id + "'}");
        ShadowActivity.IntentForResult chooser = await(shadowOf(activity)::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.intent.getAction());
        assertEquals("text/plain", chooser.intent.getType());
        // Both the slash and the question mark become underscores.
        assertEquals("Rex_card_.txt", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));

        File picked = new File(activity.getFilesDir(), "card.txt");
        // A file Uri under filesDir is returned as the user's pick so the written bytes can be
        // read back.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(answer(finish).getJSONObject("data").getBoolean("saved"));
        assertArrayEquals("Hello, Rex".getBytes(), Files.readAllBytes(picked.toPath()));
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        // The temporary export file is removed once it has been copied.
        assertEquals(0, exports().list().length);
    }

    @Test
    public void aCancelledChooserSavesNothing() throws Exception {
        start(null);
        String finish = send("PrirovikSaveFile", "finish", "{'id':'" + begin() + "'}");
        ShadowActivity.IntentForResult chooser = await(shadowOf(activity)::getNextStartedActivityForResult);
        // Cancelling answers saved false instead of an error.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(answer(finish).getJSONObject("data").getBoolean("saved"));
    }

    @Test
    public void unknownIdsAndBadDataAreRejected() throws Exception {
        start(null);
        assertEquals("Unknown file", call("PrirovikSaveFile", "append", "{'id':'x','data':'AA=='}")
                .getJSONObject("error").getString("message"));
        assertEquals("Unknown file", call("PrirovikSaveFile", "finish", "{'id':'x'}")
                .getJSONObject("error").getString("message"));

        String id = begin();
        // A valid chunk creates the temporary file.
        call("PrirovikSaveFile", "append", "{'id':'" + id + "','data':'AA=='}");
        assertEquals(1, exports().list().length);
        // A lone character is not valid base64: append fails, the temporary file is deleted and
        // the id is forgotten, so finish fails too.
        JSONObject bad = call("PrirovikSaveFile", "append", "{'id':'" + id + "','data':'A'}");
        assertFalse(bad.getBoolean("success"));
        assertEquals(0, exports().list().length);
        assertFalse(call("PrirovikSaveFile", "finish", "{'id':'" + id + "'}").getBoolean("success"));
    }
}
