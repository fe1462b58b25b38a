/*
 * Stand-in for the OkGo HTTP library: the POST request returned by OkGo.post, written for this project.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }
}
