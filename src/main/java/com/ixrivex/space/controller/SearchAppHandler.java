/*
 * Searches media files by a filename substring and returns them sorted, wrapped in a folder-shaped
 * JSON object. Access types 0 and 1 search all indexed files with the listed extensions. Other
 * types search only the Downloads collection and keep matches whose path contains the guest folder
 * name; type -1 has its connection closed before any of this. The time spent is logged and
 * returned as use.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchAppHandler extends BaseAppHandler {
    @Override
    public void doOnRequest(DPlayUser app, CtxWrapper ctx, Context context) throws Exception {
        int askType = UserModel.getUserAskModel(ctx);
        if (askType == -1){
            ctx.getCtx().close();
            return;
        }

        switch (ctx.getUri()){
            case "/play/search":{
                long beganTime = System.currentTimeMillis();

                // Matching uses String.contains, so it is case-sensitive and an empty filename
                // matches every file of the listed types.
                String filename = getGetString(ctx.getHttpRequest(), "filename");
                int sortBy = getGetInt(ctx.getHttpRequest(), "sortBy");
                int orderBy = getGetInt(ctx.getHttpRequest(), "sortOrder");

                List<FileEntity> findedFiles = new ArrayList<>();
                if (askType == 0 || askType == 1) {
                    List<FileEntity> fileAll = FileModel.getIns().getMediaFilesByExtension("txt,pdf,doc,docx,ppt,pptx,xls,xlsx,zip,rar,7z,apk,mp3,mp4,jpg,png".split(","));
                    for (FileEntity file : fileAll){
                        if (file.getFileName().contains(filename)){
                            findedFiles.add(file);
                        }
                    }
                } else {
                    // other users only see files inside the guest folder
                    List<FileEntity> fileAll = FileModel.getIns().getMediaFilesByExtension(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "txt,pdf,doc,docx,ppt,pptx,xls,xlsx,zip,rar,7z,apk,mp3,mp4,jpg,png".split(","));
                    for (FileEntity file : fileAll){
                        if (file.getFileName().contains(filename)){
                            // The guest-folder test is a substring match anywhere in the absolute
                            // path.
                            if (file.getAbsoultePath().contains(RM.GuestFolder)) {
                                findedFiles.add(file);
                            }
                        }
                    }
                }

                // Matches are ordered by the client's sortBy and sortOrder through the same helper
                // the music list uses.
                DataUtil.fileListSort(orderBy, sortBy, findedFiles);

                // Elapsed milliseconds cover the query, the filtering and the sort.
                long elapsed = System.currentTimeMillis() - beganTime;
                Log.d("SearchUseTime", "search:" + filename + ", use:" + elapsed);

                // The result takes the shape of a folder rooted at external storage, with the
                // matches as children; fileCount and size are fixed at 0 and isFolder is false.
                Map<String, Object> fileObj = new HashMap<>();
                fileObj.put("absoultePath", Environment.getExternalStorageDirectory().getPath());
                fileObj.put("children", findedFiles);
                fileObj.put("fileCount", 0);
                fileObj.put("isFolder", false);
                fileObj.put("size", 0);
                fileObj.put("code", 0);
                fileObj.put("use", elapsed);

                HttpResponse.sendRoot(ctx, fileObj);
            } break;
        }
    }
}
