// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * A POST: the params go as a form, or as multipart/form-data when isMultipart(true) was set or a
 * file is among them. params(String, File) and isMultipart are declared here with the type
 * PostRequest so that they return PostRequest even when called on the raw type.
 */
public class PostRequest<T> extends Request<T, PostRequest> {

    /** File params in the order given. */
    private final List<Object[]> fileParams = new ArrayList<>();
    private boolean multipart;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest params(String key, File file) {
        fileParams.add(new Object[]{key, file});
        return this;
    }

    public PostRequest isMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    @Override
    protected okhttp3.Request.Builder newBuilder() {
        RequestBody body;
        if (multipart || !fileParams.isEmpty()) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] param : stringParams) {
                mb.addFormDataPart(param[0], param[1]);
            }
            for (Object[] param : fileParams) {
                File file = (File) param[1];
                mb.addFormDataPart((String) param[0], file.getName(),
                        RequestBody.create(contentTypeOf(file.getName()), file));
            }
            body = mb.build();
        } else {
            FormBody.Builder fb = new FormBody.Builder();
            for (String[] param : stringParams) {
                fb.add(param[0], param[1]);
            }
            body = fb.build();
        }
        return new okhttp3.Request.Builder().url(url).post(body);
    }

    private static MediaType contentTypeOf(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }
}
