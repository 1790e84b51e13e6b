// Small stand-in for the PictureSelector library (com.luck.picture.lib), written for this app
// from its callers, over the system image picker. Called members only.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureMimeType;

/** The picker's choices; a(requestCode) opens the system image picker. */
public class PictureSelectionModel {

    private static final int MODE_SINGLE = 1;
    private static final int MODE_MULTIPLE = 2;

    private final Activity activity;
    private final int mimeType;
    private int maxSelectNum = 9;
    private int selectionMode = MODE_MULTIPLE;

    PictureSelectionModel(Activity activity, int mimeType) {
        this.activity = activity;
        this.mimeType = mimeType;
    }

    /** Theme of the library's own gallery; the system picker has its own look. */
    public PictureSelectionModel h(int style) {
        return this;
    }

    /** Most images to pick. */
    public PictureSelectionModel c(int max) {
        maxSelectNum = max;
        return this;
    }

    /** Fewest images to pick; picking none returns an empty list anyway. */
    public PictureSelectionModel d(int min) {
        return this;
    }

    /** Grid columns of the library's own gallery; not used by the system picker. */
    public PictureSelectionModel b(int spanCount) {
        return this;
    }

    /** Selection mode: 1 single, 2 several. */
    public PictureSelectionModel g(int mode) {
        selectionMode = mode;
        return this;
    }

    // The boolean switches and sizes below are options of the library's own gallery (preview,
    // camera button, crop, compression, thumbnail size); the system picker has none of them.

    public PictureSelectionModel f(boolean enabled) {
        return this;
    }

    public PictureSelectionModel g(boolean enabled) {
        return this;
    }

    public PictureSelectionModel c(boolean enabled) {
        return this;
    }

    public PictureSelectionModel d(boolean enabled) {
        return this;
    }

    public PictureSelectionModel e(boolean enabled) {
        return this;
    }

    public PictureSelectionModel b(boolean enabled) {
        return this;
    }

    public PictureSelectionModel a(boolean enabled) {
        return this;
    }

    public PictureSelectionModel h(boolean enabled) {
        return this;
    }

    public PictureSelectionModel a(int width, int height) {
        return this;
    }

    public PictureSelectionModel e(int value) {
        return this;
    }

    public PictureSelectionModel f(int value) {
        return this;
    }

    /** Opens the system image picker; the result comes to onActivityResult with requestCode. */
    public void a(int requestCode) {
        boolean several = selectionMode != MODE_SINGLE && maxSelectNum > 1;
        PictureSelector.maxCount = several ? Math.max(maxSelectNum, 1) : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType == PictureMimeType.c() ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (several) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
