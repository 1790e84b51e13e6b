/*
 * Opens the requested camera with the camera2 API, shows its preview on a TextureView and saves a
 * single JPEG. The camera is opened only when both the texture is ready and the screen is resumed,
 * whichever of the two comes last. Opening creates an ImageReader, then the device, then a session
 * holding the preview and reader surfaces, and a repeating preview request. A capture tap sends
 * one still request whose image lands in saveImage, which writes the file and finishes with the
 * path. onPause and a destroyed texture tear the chain down. Every failure goes through leave(),
 * which sets the result only once.
 */
package com.pelrotec.hbgk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrotec.hbgk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Face photo screen. Started for result with the int extra "cameraId"; shows that camera's
 * preview and takes one JPEG. Result 12200 with the String extra "filePath", or 12201 when the
 * person leaves without a photo (back key, close button) or the camera cannot be used.
 */
public class Camera2Activity extends AppCompatActivity {

    public static final String EXTRA_CAMERA_ID = "cameraId";
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final int RESULT_PHOTO = 12200;
    public static final int RESULT_LEFT = 12201;

    // Used when the camera reports no JPEG sizes.
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 960;

    /**
     * The camera, session and ImageReader callbacks all run on the main thread through this
     * handler, so they read and write the fields below without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private SurfaceTexture previewTexture;
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private Surface previewSurface;
    /**
     * resumed gates opening, so a texture that arrives while paused waits for onResume. finishing
     * stops reopening and a second setResult once a result is chosen.
     */
    private boolean resumed;
    private boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        // The id is the int extra as a string; with no extra it is "0".
        cameraId = String.valueOf(getIntent().getIntExtra(EXTRA_CAMERA_ID, 0));
        textureView = findViewById(R.id.camera2_preview);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                previewTexture = surface;
                if (resumed) {
                    openCamera();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the texture; the camera must be
                // closed first, since the preview draws into it.
                previewTexture = null;
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        findViewById(R.id.camera2_capture).setOnClickListener(v -> takePicture());
        findViewById(R.id.camera2_close).setOnClickListener(v -> leave());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // When the texture was ready before this listener saw it, for example when coming back
        // from onPause, the listener will not fire again, so it is taken from the view here.
        if (previewTexture == null && textureView.isAvailable()) {
            previewTexture = textureView.getSurfaceTexture();
        }
        if (previewTexture != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // The camera is released on every pause and opened again in onResume.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /** Opens the camera once; the callers checked the camera permission before starting this. */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        // Both onResume and the texture callback can call this; the guard lets only the first one
        // open. imageReader is set before openCamera(), so a second call that comes while the
        // device is still opening also stops here.
        if (cameraDevice != null || imageReader != null || finishing) {
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            Size size = jpegSize(manager.getCameraCharacteristics(cameraId));
            // maxImages 1: the image must be closed in saveImage before the reader can deliver
            // another.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(this::saveImage, handler);
            // The preview buffer takes the same size as the JPEG, e.g. 4000x3000, so the preview
            // shows the same framing as the saved photo.
            previewTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            manager.openCamera(cameraId, deviceCallback, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // A bad camera id gives IllegalArgumentException, and a missing permission gives
            // SecurityException; both end the screen with RESULT_LEFT.
            leave();
        }
    }

    /** The largest JPEG size the camera offers. */
    private static Size jpegSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        Size best = null;
        if (sizes != null) {
            for (Size s : sizes) {
                // The area is compared as long, so the width times height product cannot overflow
                // int. For example 4000x3000 (12,000,000) beats 1920x1080 (2,073,600).
                if (best == null || (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight()) {
                    best = s;
                }
            }
        }
        return best != null ? best : new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            if (imageReader == null || cameraDevice != null) {
                // Closed while opening, or an earlier open already gave a camera.
                camera.close();
                return;
            }
            // The session needs both cameraDevice and imageReader, which are set by now.
            cameraDevice = camera;
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            if (camera == cameraDevice) {
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            if (camera == cameraDevice) {
                cameraDevice = null;
            }
            leave();
        }
    };

    private void startSession() {
        // The Surface is kept in a field so closeCamera can release it.
        previewSurface = new Surface(previewTexture);
        try {
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession s) {
                            // The camera was closed while the session was being configured, so the
                            // late session is not used.
                            if (cameraDevice == null) {
                                return;
                            }
                            session = s;
                            try {
                                CaptureRequest.Builder preview = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                preview.addTarget(previewSurface);
                                // The repeating request targets only the preview; the reader
                                // receives frames only from takePicture's single capture.
                                session.setRepeatingRequest(preview.build(), null, handler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                leave();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession s) {
                            leave();
                        }
                    }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            leave();
        }
    }

    /** Asks for one still picture; it arrives in saveImage through the ImageReader. */
    private void takePicture() {
        // Taps before the session is configured, or after the camera has closed, are ignored.
        if (session == null || cameraDevice == null) {
            return;
        }
        try {
            CaptureRequest.Builder still = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            still.addTarget(imageReader.getSurface());
            session.capture(still.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            leave();
        }
    }

    /** Writes the JPEG to <pictures dir>/<time>.jpg and returns its path. */
    private void saveImage(ImageReader reader) {
        // The image is closed on every path; otherwise the one-image reader would block later
        // captures.
        Image image = reader.acquireLatestImage();
        if (image == null || finishing) {
            if (image != null) {
                image.close();
            }
            return;
        }
        // The file name is the current time in milliseconds, e.g. 1700000000000.jpg.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
        } catch (IOException e) {
            file.delete();
            leave();
            return;
        } finally {
            image.close();
        }
        // finishing is set before finish(), so a late leave() cannot replace RESULT_PHOTO.
        finishing = true;
        setResult(RESULT_PHOTO, new Intent().putExtra(EXTRA_FILE_PATH, file.getAbsolutePath()));
        finish();
    }

    /** Leaves without a photo. */
    private void leave() {
        // Several failure callbacks can arrive for one failure, for example onConfigureFailed
        // followed by onError; only the first one sets the result.
        if (finishing) {
            return;
        }
        finishing = true;
        setResult(RESULT_LEFT);
        finish();
    }

    /**
     * Closes in the reverse order of opening: session, device, reader, then the preview Surface.
     * Each field is nulled, so the next openCamera passes its guard and this method can run
     * repeatedly, as onPause, onDestroy and a destroyed texture all call it.
     */
    private void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }
}
