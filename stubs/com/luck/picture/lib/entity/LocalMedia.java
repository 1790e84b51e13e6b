// Small stand-in for the PictureSelector library (com.luck.picture.lib), written for this app
// from its callers, over the system image picker. Called members only.
package com.luck.picture.lib.entity;

/** One picked image, held as a local file. */
public class LocalMedia {

    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    /** The path of the local file holding the picked image. */
    public String getPath() {
        return path;
    }
}
