/*
 * Takes a file from the page in steps that must come in order. begin registers an id and a cache
 * path, append adds decoded chunks to the end of that cache file, and finish opens the system
 * create-document chooser. onSaveLocationPicked then copies the cache file to the chosen document
 * on a worker thread. The pending map links ids to their entries across these calls and is guarded
 * by its own lock. Cancelled, oversized, failed and completed saves all end in discard, which
 * removes the entry and deletes its file.
 */
package systems.prirovik.petlife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Saves a document to a location the user picks, via the system file chooser.
 *
 * The file goes across the bridge in base64 chunks; the native side reassembles
 * it to a cache file and streams that file to the destination. No storage
 * permission is needed: the picker grants access to the one file the user chose.
 */
@CapacitorPlugin(name = "PrirovikSaveFile")
public class SaveFilePlugin extends Plugin {

    // Hard ceiling on the size of one file
    private static final long MAX_BYTES = 200L * 1024 * 1024;

    /**
     * One save in progress: its cache file, suggested name and MIME type, plus the running count
     * of decoded bytes.
     */
    private static class Pending {
        final File file;
        final String name;
        final String mime;
        long size = 0;
        Pending(File file, String name, String mime) {
            this.file = file;
            this.name = name;
            this.mime = mime;
        }
    }

    /**
     * Keyed by the id from begin. Entries stay until discard, so finish does not remove them.
     */
    private final Map<String, Pending> pending = new HashMap<>();

    private File cacheDir() {
        File d = new File(getContext().getCacheDir(), "exports");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    @Override
    public void load() {
        // Drop anything an interrupted export left behind
        File[] files = cacheDir().listFiles();
        // listFiles gives null if the directory can't be read, and then nothing is cleared.
        if (files != null) {
            for (File f : files) f.delete();
        }
    }

    /** Start a save: returns an id used by append() and finish(). */
    @PluginMethod
    public void begin(PluginCall call) {
        String name = sanitize(call.getString("name", "download"));
        String mime = call.getString("mime", "application/octet-stream");
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";

        // A random UUID names both the entry and its cache file, so the page's file name never
        // becomes a path here.
        String id = UUID.randomUUID().toString();
        File file = new File(cacheDir(), id);
        synchronized (pending) {
            pending.put(id, new Pending(file, name, mime));
        }
        JSObject ret = new JSObject();
        ret.put("id", id);
        call.resolve(ret);
    }

    /** Append one base64 chunk. */
    @PluginMethod
    public void append(PluginCall call) {
        String id = call.getString("id");
        String b64 = call.getString("data", "");
        Pending p;
        synchronized (pending) {
            p = pending.get(id);
        }
        // An unknown or already discarded id is refused, including one whose earlier chunk failed.
        if (p == null) {
            call.reject("Unknown file");
            return;
        }
        try {
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            // The size check comes after decoding but before writing. The chunk that crosses 200
            // MiB (209,715,200 bytes) is never written, and the whole save is dropped.
            p.size += bytes.length;
            if (p.size > MAX_BYTES) {
                discard(id);
                call.reject("File too large");
                return;
            }
            // Append mode adds each chunk after the previous ones, so chunks land in the order the
            // calls arrive.
            try (OutputStream os = new FileOutputStream(p.file, true)) {
                os.write(bytes);
            }
            call.resolve();
        } catch (Exception e) {
            // Bad base64 or a write error ends the whole save, not just this chunk.
            discard(id);
            call.reject("Could not prepare the file", e);
        }
    }

    /** Open the system "save as" chooser for the assembled file. */
    @PluginMethod
    public void finish(PluginCall call) {
        String id = call.getString("id");
        Pending p;
        synchronized (pending) {
            p = pending.get(id);
        }
        if (p == null) {
            call.reject("Unknown file");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(p.mime);
        intent.putExtra(Intent.EXTRA_TITLE, p.name);
        // The id stays in the call's data, which is how the callback finds the entry again.
        startActivityForResult(call, intent, "onSaveLocationPicked");
    }

    @ActivityCallback
    private void onSaveLocationPicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        String id = call.getString("id");
        Pending p;
        synchronized (pending) {
            p = pending.get(id);
        }
        if (p == null) {
            call.reject("Unknown file");
            return;
        }

        Uri uri = result.getData() != null ? result.getData().getData() : null;
        int code = result.getResultCode();
        // A cancelled chooser is not an error: the page gets saved false and the cache file is
        // deleted.
        if (code != Activity.RESULT_OK || uri == null) {
            discard(id);
            JSObject ret = new JSObject();
            ret.put("saved", false);
            call.resolve(ret);
            return;
        }

        // Copy off the main thread
        new Thread(() -> {
            boolean ok = false;
            try (InputStream in = new FileInputStream(p.file);
                OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
                // openOutputStream can return null, which counts as a failed save.
                if (out != null) {
                    byte[] buf = new byte[65536];
                    int n;
                    // read returns -1 at end of file, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    ok = true;
                }
            } catch (Exception e) {
                ok = false;
            } finally {
                // The cache file is removed whether or not the copy worked.
                discard(id);
            }
            final boolean saved = ok;
            // The toast is shown on the UI thread, while the call itself is settled from the
            // worker thread.
            getActivity().runOnUiThread(() -> Toast.makeText(
                    getContext(),
                    getContext().getString(saved ? R.string.file_saved : R.string.file_not_saved),
                    saved ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG
            ).show());
            if (saved) {
                JSObject ret = new JSObject();
                ret.put("saved", true);
                call.resolve(ret);
            } else {
                call.reject("Could not save the file");
            }
        }).start();
    }

    private void discard(String id) {
        Pending p;
        synchronized (pending) {
            p = pending.remove(id);
        }
        if (p != null) {
            p.file.delete();
        }
    }

    // Neutralize directory separators and control characters in the suggested name
    private static String sanitize(String name) {
        if (name == null) return "download";
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // control characters become underscores, so "a/b:c.pdf" becomes "a_b_c.pdf". A blank
        // result falls back to "download", and longer names are cut to 120 characters.
        String clean = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (clean.isEmpty()) return "download";
        return clean.length() > 120 ? clean.substring(0, 120) : clean;
    }
}
