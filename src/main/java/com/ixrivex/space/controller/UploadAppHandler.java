/*
 * Answers /uploads/files with one page of upload records, ordered by the upload-time getter with
 * order -1, together with the total record count so the client can page through them.
 */
package com.ixrivex.space.controller;

import android.content.Context;

import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DUploadFile;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpResponse;

import java.util.Map;

public class UploadAppHandler extends BaseAppHandler {
    @Override
    public void doOnRequest(DPlayUser oplayUser, CtxWrapper ctxWrapper, Context context) throws Exception {
        String api = ctxWrapper.getUri();

        switch (api) {
            case "/uploads/files":
                // page and limit go unchanged to both the paging helper and the table query.
                int page = getGetInt(ctxWrapper.getHttpRequest(),"page");
                int limit = getGetInt(ctxWrapper.getHttpRequest(),"limit");
                Map<String, Object> res = makeRespPage(page, limit, DUploadFile.data().size(), DUploadFile.data().toListPage(page, limit, "getUploadTime#-1"));
                HttpResponse.sendRoot(ctxWrapper, res);
                break;
        }
    }
}
