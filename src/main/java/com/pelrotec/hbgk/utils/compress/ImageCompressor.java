/*
 * Shrinks an image file and writes the result to a destination directory. compressToFile reads
 * only the image's size first, then works out a target size that fits the configured bounds and
 * never enlarges. It then decodes at the largest power-of-two subsampling that still covers that
 * target, and rescales if the decoded size is not exact. The setters change state that this method
 * reads on every call, so they affect later calls only.
 */
package com.pelrotec.hbgk.utils.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks a picture to fit within a maximum width and height, keeping its shape, and writes it
 * under the same file name into a destination directory in the chosen format and quality.
 */
public class ImageCompressor {

    /**
     * Float.MAX_VALUE means no bound: the ratio against it is huge, so min(1f, …) keeps the image
     * at its own size until a setter lowers the bound.
     */
    private float maxWidth = Float.MAX_VALUE;
    private float maxHeight = Float.MAX_VALUE;
    private int quality = 80;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private String destinationDirectoryPath;

    public ImageCompressor(Context context) {
        // The default output folder is an "images" subfolder of the app cache; it is created only
        // when compressToFile first needs it.
        destinationDirectoryPath = context.getCacheDir().getAbsolutePath() + File.separator + "images";
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public void setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
    }

    /** Writes the shrunk copy of file and returns it. */
    public File compressToFile(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are decoded and only outWidth/outHeight are
        // filled in. When the file cannot be read as an image, these stay non-positive, which the
        // check below rejects.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            throw new IOException("Not a readable image: " + file);
        }

        // Fit within the bounds, never enlarge.
        float ratio = Math.min(1f, Math.min(maxWidth / width, maxHeight / height));
        // Math.max(1, …) keeps a very narrow or flat image from rounding to a zero size, which
        // createScaledBitmap cannot make.
        int targetWidth = Math.max(1, Math.round(width * ratio));
        int targetHeight = Math.max(1, Math.round(height * ratio));

        // Largest power of two that still decodes at least the target size.
        int sampleSize = 1;
        // Worked example: a 4000×3000 picture with 1000×1000 bounds gives ratio 0.25 and a
        // 1000×750 target. The sample size then doubles 1→2→4 and stops at 8, because 4000/8 = 500
        // is below 1000. Decoding at 4 yields exactly 1000×750, so no rescale follows.
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        // A fresh Options is needed so that inJustDecodeBounds is no longer set and this decode
        // returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) {
            throw new IOException("Cannot decode image: " + file);
        }
        Bitmap scaled = decoded;
        // Subsampling only divides by powers of two, so the decoded size usually still needs a
        // final resize to the exact target.
        if (decoded.getWidth() != targetWidth || decoded.getHeight() != targetHeight) {
            scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            // The decoded bitmap is recycled only when a separate scaled copy exists, so the
            // bitmap written below is never one that was already recycled.
            if (scaled != decoded) {
                decoded.recycle();
            }
        }

        File dir = new File(destinationDirectoryPath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory: " + dir);
        }
        // The output keeps the input's file name, so an earlier output with that name in the
        // directory is overwritten.
        File out = new File(dir, file.getName());
        try (OutputStream stream = new FileOutputStream(out)) {
            scaled.compress(compressFormat, quality, stream);
        } finally {
            // The bitmap is recycled in finally, so its memory is released even when writing
            // throws. It is therefore unusable after this method returns.
            scaled.recycle();
        }
        return out;
    }
}
