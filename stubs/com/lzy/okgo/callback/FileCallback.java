// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/** Streams the response body into folder/fileName, reporting progress on the main thread. */
public abstract class FileCallback extends Callback<File> {

    private final String folder;
    private final String fileName;

    public FileCallback(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + folder);
        }
        // A null fileName is not taken from the response or URL as in OkGo; new File throws
        // NullPointerException here instead.
        File file = new File(dir, fileName);
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Empty response body");
        }
        final long total = body.contentLength();
        Handler main = new Handler(Looper.getMainLooper());
        long current = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                // A fresh snapshot each time, so later reads do not change what the main thread sees.
                final Progress progress = new Progress(total, current);
                // One event is posted per buffer read, unpaced; OkGo spaces its progress events
                // out in time.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgress(progress);
                    }
                });
            }
        }
        return file;
    }
}
