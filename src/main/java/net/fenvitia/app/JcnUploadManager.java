/*
 * Copies a content URI chosen by the user into a fresh, randomly named directory under the cache
 * folder jcn_upload and returns a file URI to that copy. prepare checks the scheme and read
 * permission, prunes old session directories via clean and builds a sanitized file name. It then
 * streams the bytes under a per-file size cap, removing the whole session directory on any copy
 * failure. Both public methods synchronize on the class, so pruning never runs while another
 * prepare is copying.
 */
package net.fenvitia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class JcnUploadManager {

    private static final String TAG = "JCN-UPLOAD";

    /**
     * Per-file cap of 240 MiB = 251,658,240 bytes, checked while streaming.
     */
    private static final long MAX_SIZE = 240L * 1024L * 1024L;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age after which clean removes a session directory.
     */
    private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
    private static final int BUFFER = 64 * 1024;

    private JcnUploadManager() {
    }

    /**
     * Deletes children first because File.delete cannot remove a non-empty directory; a null
     * listFiles result skips straight to the attempt on the file itself, and failures are ignored.
     */
    private static void deleteTree(File file) {

        if (file.isDirectory()) {
            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }

        file.delete();
    }

    public static synchronized void clean(Context context) {
        File root = new File(
                context.getCacheDir(),
                "jcn_upload"
        );

        File[] sessions = root.listFiles();

        if (sessions == null) {
            return;
        }

        long now = System.currentTimeMillis();

        for (File dir : sessions) {
            // Age is measured from the session directory's last-modified time, which is set when
            // prepare created it and wrote its file.
            if (now - dir.lastModified() > MAX_AGE) {
                deleteTree(dir);
            }
        }
    }

    public static synchronized Uri prepare(Context context, Uri uri)
            throws IOException {

        if (
                uri == null ||
                        !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        ) {
            throw new IOException("URI no compatible");
        }

        ContentResolver resolver =
                context.getContentResolver();

        // Requires that this process itself holds read access to the URI, as granted with the
        // picker's result.
        if (
                context.checkUriPermission(
                        uri,
                        Process.myPid(),
                        Process.myUid(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                ) !=
                        PackageManager.PERMISSION_GRANTED
        ) {
            throw new IOException("Sin permiso de lectura");
        }

        clean(context);

        String name = null;

        try (
                Cursor cursor = resolver.query(
                        uri,
                        new String[]{
                                OpenableColumns.DISPLAY_NAME
                        },
                        null,
                        null,
                        null
                )
        ) {

            // The display name is optional; a null cursor or a provider exception leaves name null
            // for the fallback below.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }

        } catch (RuntimeException ignored) {
        }

        // Fallback name from the MIME type, for example image/png gives archivo.png; an unknown
        // type gives archivo.bin.
        if (name == null || name.trim().isEmpty()) {
            String extension =
                    MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(
                                    resolver.getType(uri)
                            );

            if (extension == null) {
                extension = "bin";
            }

            name = "archivo." + extension;
        }

        // Every character other than a Unicode letter, digit, dot, underscore, space or hyphen
        // becomes an underscore, so separators cannot form a path: "a/b:c.txt" becomes
        // "a_b_c.txt".
        name = name.replaceAll(
                "[^\\p{L}\\p{N}._ -]",
                "_"
        );

        if (
                name.equals(".") ||
                        name.equals("..") ||
                        name.trim().isEmpty()
        ) {
            name = "archivo.bin";
        }

        // Long names keep their first 60 and last 40 characters, preserving the extension: a
        // 150-character name becomes exactly 100.
        if (name.length() > 100) {
            name = name.substring(0, 60) +
                    name.substring(name.length() - 40);
        }

        // One random UUID directory per copy keeps identical names from colliding and lets the
        // caller delete that directory after its file.
        File session = new File(
                new File(
                        context.getCacheDir(),
                        "jcn_upload"
                ),
                UUID.randomUUID().toString()
        );

        if (!session.mkdirs()) {
            throw new IOException("No se pudo crear cache privada");
        }

        File output = new File(session, name);

        try (
                InputStream input = resolver.openInputStream(uri);
                FileOutputStream out =
                        new FileOutputStream(output)
        ) {

            if (input == null) {
                throw new IOException("Archivo no disponible");
            }

            byte[] buffer = new byte[BUFFER];
            long total = 0L;
            int read;

            while ((read = input.read(buffer)) != -1) {
                total += read;

                // The check runs before write, so the copy on disk never exceeds MAX_SIZE.
                if (total > MAX_SIZE) {
                    throw new IOException("Archivo demasiado grande");
                }

                out.write(buffer, 0, read);
            }

            out.flush();

            Log.i(
                    TAG,
                    "Archivo preparado correctamente"
            );

            return Uri.fromFile(output);

        } catch (IOException | RuntimeException exception) {

            // Any copy failure removes the whole session directory so no partial file survives,
            // and the cause is wrapped in a new IOException.
            deleteTree(session);

            Log.e(
                    TAG,
                    "Error preparando archivo: " +
                            exception.getClass().getSimpleName()
            );

            throw new IOException(
                    "Error leyendo archivo",
                    exception
            );
        }
    }
}
