/*
 * Lists the device files whose extensions are in one of the user's three type lists (document, zip
 * or apk), sorted the way the client asks. The lists come from the DPlayUser settings that
 * ConfAppHandler's /setfilerfiletype and /resetfilerfiletype change, so a change there shows up in
 * the next listing.
 */
package com.ixrivex.space.controller;

import android.content.Context;

import com.ixrivex.space.config.err.ResponseCodeErr;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.util.DataUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentAppHandler extends BaseAppHandler {

    @Override
    public void doOnRequest(DPlayUser duser, CtxWrapper ctxWrapper, Context context) throws Exception{
        String subUri = ctxWrapper.getUri();
        switch (subUri) {
            case "/documents/list":{
                HttpRequest httpRequest = ctxWrapper.getHttpRequest();
                // A missing sortBy or sortOrder is read as 0, and both are passed unchanged to
                // DataUtil.fileListSort.
                int sortBy = getGetInt(httpRequest, "sortBy");
                int sortOrder = getGetInt(httpRequest, "sortOrder");
                String fileType = getGetString(httpRequest, "fileType");
                String types = null;
                if (fileType.equals("document")){
                    types = duser.getDocumentTypes();
                }else if (fileType.equals("zip")){
                    types = duser.getZipTypes();
                }else if(fileType.equals("apk")){
                    types = duser.getApkTypes();
                }else{
                    HttpResponse.sendCodeError(ctxWrapper, ResponseCodeErr.BadRequest);
                    return;
                }
                // An empty stored list is refused as well, instead of searching with no
                // extensions.
                if (types == null || types.isEmpty()){
                    HttpResponse.sendCodeError(ctxWrapper, ResponseCodeErr.BadRequest);
                    return;
                }
                // The split is on commas only, so the default "zip,rar,7z" gives three extensions
                // to match.
                String[] parts = types.split(",");
                List datas = FileModel.getIns().getMediaFilesByExtension(parts);
                DataUtil.fileListSort(sortOrder, sortBy, datas);
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("code", 0);
                // The sorted files go under "children", next to code 0.
                dataMap.put("children", datas);
                HttpResponse.sendRoot(ctxWrapper, dataMap);
            }
            break;
        }
    }

}
