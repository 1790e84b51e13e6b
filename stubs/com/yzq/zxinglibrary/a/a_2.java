// Small stand-in for the zxing scanner library (com.yzq.zxinglibrary), written for this app,
// decoding camera preview frames with zxing core. Called members only.
package com.yzq.zxinglibrary.a;

import java.io.Serializable;

/** Scanner settings; travels to CaptureActivity in the intent extra "zxingConfig". */
public class a_2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean playBeep;
    private boolean shake;
    private boolean showFlashLight;
    private boolean fullScreenScan;
    // Colour resource ids (0: default colour).
    private int cornerColor;
    private int frameLineColor;
    private int scanLineColor;

    /** Beep on a result; kept, the stand-in makes no sound. */
    public void c(boolean playBeep) {
        this.playBeep = playBeep;
    }

    /** Vibrate on a result; kept, the stand-in does not vibrate. */
    public void d(boolean shake) {
        this.shake = shake;
    }

    /** Show a flashlight switch; kept, the stand-in has none. */
    public void a(boolean showFlashLight) {
        this.showFlashLight = showFlashLight;
    }

    /** Scan the whole preview instead of the frame; the stand-in always decodes the whole frame. */
    public void b(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }

    /** Colour resource of the frame's corners. */
    public void b(int colorRes) {
        this.cornerColor = colorRes;
    }

    /** Colour resource of the frame's outline. */
    public void a(int colorRes) {
        this.frameLineColor = colorRes;
    }

    /** Colour resource of the scan line. */
    public void c(int colorRes) {
        this.scanLineColor = colorRes;
    }

    public int getCornerColor() {
        return cornerColor;
    }

    public int getFrameLineColor() {
        return frameLineColor;
    }

    public int getScanLineColor() {
        return scanLineColor;
    }
}
