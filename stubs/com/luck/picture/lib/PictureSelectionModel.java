// Small stand-in for the PictureSelector library (com.luck.picture.lib), written for this app
// from its callers, over the system image picker. Called members only.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureMimeType;

/** The picker's choices; forResult(requestCode) opens the system image picker. */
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
    public PictureSelectionModel theme(int style) {
        return this;
    }

    /** Most images to pick. */
    public PictureSelectionModel maxSelectNum(int max) {
        maxSelectNum = max;
        return this;
    }

    /** Fewest images to pick; picking none returns an empty list anyway. */
    public PictureSelectionModel minSelectNum(int min) {
        return this;
    }

    /** Grid columns of the library's own gallery; not used by the system picker. */
    public PictureSelectionModel imageSpanCount(int spanCount) {
        return this;
    }

    /** Selection mode: 1 single, 2 several. */
    public PictureSelectionModel selectionMode(int mode) {
        selectionMode = mode;
        return this;
    }

    // The boolean switches and sizes below are options of the library's own gallery (preview,
    // camera button, crop, compression, thumbnail size); the system picker has none of them.

    public PictureSelectionModel previewImage(boolean enabled) {
        return this;
    }

    public PictureSelectionModel previewVideo(boolean enabled) {
        return this;
    }

    public PictureSelectionModel enablePreviewAudio(boolean enabled) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean enabled) {
        return this;
    }

    public PictureSelectionModel isZoomAnim(boolean enabled) {
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enabled) {
        return this;
    }

    public PictureSelectionModel compress(boolean enabled) {
        return this;
    }

    public PictureSelectionModel synOrAsy(boolean enabled) {
        return this;
    }

    public PictureSelectionModel glideOverride(int width, int height) {
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int value) {
        return this;
    }

    // A size option whose meaning the calls do not show.
    public PictureSelectionModel f(int value) {
        return this;
    }

    /** Opens the system image picker; the result comes to onActivityResult with requestCode. */
    public void forResult(int requestCode) {
        boolean several = selectionMode != MODE_SINGLE && maxSelectNum > 1;
        // The system picker cannot be told a maximum, so the cap is left in
        // PictureSelector.maxCount and applied when the result is read; the library's own gallery
        // stops the user at maxSelectNum instead. Being static, it holds whatever the picker
        // opened last set.
        PictureSelector.maxCount = several ? Math.max(maxSelectNum, 1) : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType == PictureMimeType.ofImage() ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (several) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
