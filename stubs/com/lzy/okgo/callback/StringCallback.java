// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo.callback;

import okhttp3.ResponseBody;

/** Hands the response body over as a String. */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        return body == null ? null : body.string();
    }
}
