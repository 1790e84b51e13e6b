/*
 * Collects the values a web screen turns into a JSON reply through Gson. A screen sets only one
 * group of fields per reply: an upload result, an upload error or a position.
 */
package com.pelrotec.hbgk.bean;

/**
 * What the web screens hand to the page as JSON: an uploaded file (fileId, fileName), an upload
 * error (code, msg) or a position (latitude, longitude). Unset fields stay null and Gson leaves
 * them out.
 */
public class FileBean {

    private String fileId;
    private String fileName;
    private String code;
    private String msg;
    private Double latitude;
    private Double longitude;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The double is boxed into the Double field, so once it is set the value is always written,
     * even 0.0.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
