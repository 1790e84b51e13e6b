// Small stand-in for the PictureSelector library (com.luck.picture.lib), written for this app
// from its callers, over the system image picker. Called members only.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    // obtainMultipleResult has no Context parameter: keep the one given to create().
    private static Context appContext;
    // Most images the last opened picker may return.
    static int maxCount = Integer.MAX_VALUE;
    // Running number that keeps the copied files apart.
    private static int fileCounter;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /** A picker for the given media type (PictureMimeType). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, mimeType);
    }

    /** The images picked in the system picker, each copied to a file under the cache dir. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        // Until create() has run in this process the result is always empty; the library's version
        // needs no earlier create().
        if (data == null || appContext == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        File dir = new File(appContext.getCacheDir(), "picked");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return result;
        }
        ContentResolver resolver = appContext.getContentResolver();
        for (Uri uri : uris) {
            if (result.size() >= maxCount) {
                break;
            }
            // The picked items are copied here, on the calling thread, and copied again under new
            // names on each call; the library's version only reads back the list its gallery put
            // in the Intent.
            File file = new File(dir, (fileCounter++) + "_" + displayName(resolver, uri));
            if (copy(resolver, uri, file)) {
                result.add(new LocalMedia(file.getAbsolutePath()));
            }
        }
        return result;
    }

    // The picked item's file name, made safe for use in a path.
    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // no name from the provider: fall back to the Uri
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "image";
        }
        return name.replaceAll("[/\\\\:]", "_");
    }

    private static boolean copy(ContentResolver resolver, Uri uri, File file) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            file.delete();
            return false;
        }
    }
}
