/*
 * Completes a GeckoView file-chooser prompt from the result of a picker activity. handle checks
 * the returned intent on the calling thread. A background thread then copies each chosen document
 * into the app cache through JcnUploadManager.prepare and adds up their sizes. Finally, the UI
 * thread either confirms the prompt with the copied file URIs or dismisses it. Every path ends by
 * completing the shared GeckoResult, either with confirm or through dismiss, and copies are
 * deleted whenever the prompt is not confirmed with them.
 */
package net.fenvitia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public final class JcnUploadAsync {

    private static final String TAG = "JCN-UPLOAD";

    /**
     * Cap on the combined size of all copies for one prompt: 240 × 1024 × 1024 = 251,658,240
     * bytes, the same figure JcnUploadManager applies to each single file.
     */
    private static final long LIMIT = 240L * 1024L * 1024L;

    public static void handle(Activity activity, int resultCode,
                              Intent data,
                              GeckoSession.PromptDelegate.FilePrompt prompt,
                              GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result) {

        // A cancelled picker or an intent without data answers the page with a dismissal rather
        // than an empty selection.
        if (
                resultCode != Activity.RESULT_OK ||
                        data == null
        ) {
            dismiss(prompt, result);
            return;
        }

        ArrayList<Uri> selected = new ArrayList<>();

        // Multi-select pickers return their items in ClipData, which takes precedence; a single
        // pick may come back in getData instead, so both sources are checked.
        ClipData clip = data.getClipData();

        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                selected.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            selected.add(data.getData());
        }

        // An empty selection or more than 80 items is refused before any copying starts; even 80
        // files pass only if their sum stays within LIMIT.
        if (selected.isEmpty() || selected.size() > 80) {
            dismiss(prompt, result);
            return;
        }

        if (
                prompt.type ==
                        GeckoSession.PromptDelegate.FilePrompt.Type.FOLDER
        ) {
            dismiss(prompt, result);
            return;
        }

        // A single-file prompt given two or more picks is dismissed instead of keeping just the
        // first one.
        if (
                prompt.type ==
                        GeckoSession.PromptDelegate.FilePrompt.Type.SINGLE &&
                        selected.size() != 1
        ) {
            dismiss(prompt, result);
            return;
        }

        // The copying does provider and disk I/O, so it runs on a named worker thread; the
        // selected list is not modified after this point.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<Uri> prepared =
                        new ArrayList<>();

                try {

                    long total = 0L;

                    for (Uri uri : selected) {

                        // Stops early if the activity was destroyed while earlier files were
                        // copying; the exception takes the shared failure path below.
                        if (activity.isDestroyed()) {
                            throw new IOException(
                                    "Activity cerrada"
                            );
                        }

                        // prepare either returns a file URI in a new cache directory or throws
                        // without adding anything here, so prepared holds only completed copies.
                        Uri local =
                                JcnUploadManager.prepare(
                                        activity,
                                        uri
                                );

                        prepared.add(local);

                        // Sizes are read from the copies on disk, and the running total enforces
                        // LIMIT across files: three 100 MiB files each pass the per-file cap, but
                        // the third raises the total to 300 MiB and fails here.
                        total += new File(
                                local.getPath()
                        ).length();

                        if (total > LIMIT) {
                            throw new IOException(
                                    "Limite total excedido"
                            );
                        }
                    }

                    Uri[] files =
                            prepared.toArray(
                                    new Uri[0]
                            );

                    // Confirmation is posted to the UI thread, and the activity may finish in the
                    // meantime, hence the recheck below.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (
                                    activity.isDestroyed() ||
                                            activity.isFinishing()
                            ) {

                                remove(prepared);

                                dismiss(
                                        prompt,
                                        result
                                );

                                return;
                            }

                            try {

                                // On success the copies stay in the cache for GeckoView to read;
                                // they are reclaimed only by JcnUploadManager.clean, once their
                                // session directory is older than a day.
                                result.complete(
                                        prompt.confirm(
                                                activity,
                                                files
                                        )
                                );

                                Log.i(
                                        TAG,
                                        "Archivos entregados a GeckoView"
                                );

                            } catch (RuntimeException exception) {

                                remove(
                                        prepared
                                );

                                dismiss(
                                        prompt,
                                        result
                                );

                                Log.e(
                                        TAG,
                                        "Error confirmando archivos"
                                );
                            }
                        }
                    });

                } catch (Exception exception) {

                    // Reached by the destroyed-activity check, the total limit or any prepare
                    // failure; earlier copies are deleted on this worker thread, and only the
                    // exception class name is logged.
                    remove(prepared);

                    Log.e(
                            TAG,
                            "Error: " +
                                    exception.getClass()
                                            .getSimpleName()
                    );

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dismiss(
                                    prompt,
                                    result
                            );

                            if (!activity.isDestroyed()) {

                                Toast.makeText(
                                        activity,
                                        "No se pudo preparar el archivo",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    });
                }
            }
        }, "JCN-Upload").start();
    }

    /**
     * Answers the prompt as cancelled; any RuntimeException from dismiss or complete is swallowed,
     * so every error path can call this unconditionally.
     */
    private static void dismiss(
            GeckoSession.PromptDelegate.FilePrompt prompt,
            GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result) {

        try {
            result.complete(prompt.dismiss());
        } catch (RuntimeException ignored) {
        }
    }

    // Deletes each prepared copy and its per-file cache directory.
    private static void remove(ArrayList<Uri> uris) {

        for (Uri uri : uris) {

            File file = new File(uri.getPath());

            file.delete();

            File parent =
                    file.getParentFile();

            if (parent != null) {
                parent.delete();
            }
        }
    }
}
