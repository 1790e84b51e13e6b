// Small stand-in for the zxing scanner library (com.yzq.zxinglibrary), written for this app,
// decoding camera preview frames with zxing core. Called members only.
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

/** Scanner settings; travels to CaptureActivity in the intent extra "zxingConfig". */
public class ZxingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean playBeep;
    private boolean shake;
    private boolean decodeBarCode;
    private boolean fullScreenScan;
    // Colour resource ids (0: default colour).
    private int reactColor;
    private int frameLineColor;
    private int scanLineColor;

    /** Beep on a result; kept, the stand-in makes no sound. */
    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    /** Vibrate on a result; kept, the stand-in does not vibrate. */
    public void setShake(boolean shake) {
        this.shake = shake;
    }

    /** Decode bar codes too; kept, the stand-in decodes QR codes only. */
    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    /** Scan the whole preview instead of the frame; the stand-in always decodes the whole frame. */
    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }

    /** Colour resource of the frame's corners. */
    public void setReactColor(int colorRes) {
        this.reactColor = colorRes;
    }

    /** Colour resource of the frame's outline. */
    public void setFrameLineColor(int colorRes) {
        this.frameLineColor = colorRes;
    }

    /** Colour resource of the scan line. */
    public void setScanLineColor(int colorRes) {
        this.scanLineColor = colorRes;
    }

    public int getReactColor() {
        return reactColor;
    }

    public int getFrameLineColor() {
        return frameLineColor;
    }

    public int getScanLineColor() {
        return scanLineColor;
    }
}
