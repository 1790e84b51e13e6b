// Small stand-in for the zxing scanner library (com.yzq.zxinglibrary), written for this app,
// decoding camera preview frames with zxing core. Called members only.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera preview, decodes its frames as QR codes and returns the text in the
 * extra "codedContent" with RESULT_OK. Back leaves with RESULT_CANCELED (the default result).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String EXTRA_CONFIG = "zxingConfig";
    private static final String EXTRA_RESULT = "codedContent";

    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView surfaceView;
    private Camera camera;
    private boolean hasSurface;
    private boolean done;
    private int previewWidth;
    private int previewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZxingConfig config = (ZxingConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new ZxingConfig();
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        // The screen here holds only the preview and the scan frame. The library's activity also
        // has a back bar, a flashlight button and an album button.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(new FrameView(this,
                color(config.getFrameLineColor(), Color.WHITE),
                color(config.getReactColor(), Color.GREEN),
                color(config.getScanLineColor(), Color.GREEN)),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        surfaceView.getHolder().addCallback(this);
    }

    private int color(int res, int fallback) {
        if (res == 0) {
            return fallback;
        }
        try {
            return getResources().getColor(res, getTheme());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null || done) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            // No usable back camera.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Frames come in the preview size, NV21 (the default preview format).
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // The preview shows nothing; frames may still come.
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done) {
            return;
        }
        String text = decode(data, previewWidth, previewHeight);
        if (text == null) {
            return;
        }
        done = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT, text);
        setResult(RESULT_OK, result);
        releaseCamera();
        finish();
    }

    // The QR text in an NV21 frame (its first width*height bytes are the luminance), or null.
    private String decode(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** The scan frame over the preview: outline, corners and a scan line across the middle. */
    private static class FrameView extends View {

        private final Paint linePaint = new Paint();
        private final Paint cornerPaint = new Paint();
        private final Paint scanPaint = new Paint();

        FrameView(Context context, int lineColor, int cornerColor, int scanColor) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            linePaint.setColor(lineColor);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(density);
            cornerPaint.setColor(cornerColor);
            cornerPaint.setStyle(Paint.Style.FILL);
            scanPaint.setColor(scanColor);
            scanPaint.setStrokeWidth(2 * density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            int side = Math.min(w, h) * 2 / 3;
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            int right = left + side;
            int bottom = top + side;
            canvas.drawRect(left, top, right, bottom, linePaint);

            float density = getResources().getDisplayMetrics().density;
            int len = (int) (16 * density);
            int thick = (int) (4 * density);
            canvas.drawRect(left, top, left + len, top + thick, cornerPaint);
            canvas.drawRect(left, top, left + thick, top + len, cornerPaint);
            canvas.drawRect(right - len, top, right, top + thick, cornerPaint);
            canvas.drawRect(right - thick, top, right, top + len, cornerPaint);
            canvas.drawRect(left, bottom - thick, left + len, bottom, cornerPaint);
            canvas.drawRect(left, bottom - len, left + thick, bottom, cornerPaint);
            canvas.drawRect(right - len, bottom - thick, right, bottom, cornerPaint);
            canvas.drawRect(right - thick, bottom - len, right, bottom, cornerPaint);

            int middle = (top + bottom) / 2;
            canvas.drawLine(left + thick, middle, right - thick, middle, scanPaint);
        }
    }
}
