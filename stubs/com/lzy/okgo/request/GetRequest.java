// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import okhttp3.HttpUrl;

/** A GET: the string params go into the query. */
public class GetRequest<T> extends Request<T, GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder newBuilder() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (String[] param : stringParams) {
            urlBuilder.addQueryParameter(param[0], param[1]);
        }
        return new okhttp3.Request.Builder().url(urlBuilder.build()).get();
    }
}
