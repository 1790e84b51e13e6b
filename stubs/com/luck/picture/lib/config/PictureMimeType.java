// Small stand-in for the PictureSelector library (com.luck.picture.lib), written for this app
// from its callers, over the system image picker. Called members only.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    /** The media type for images. */
    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
