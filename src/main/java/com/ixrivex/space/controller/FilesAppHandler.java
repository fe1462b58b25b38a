/*
 * Serves the file-manager HTTP routes: finishing uploads, listing folders, media info, delete,
 * rename, new folder, a per-session copy or move clipboard, streaming one file, and zipping
 * several items for download. doOnRequest first reads the caller's auth mode, where -1 closes the
 * connection and 2 is a guest, and then switches on the exact request URI. Routes that change
 * files keep their targets inside allowedRoot by comparing canonical paths in isInsideFolder or
 * isBelowFolder. Two static maps carry state between requests: session2copyPaths links
 * /files/doCopy to /files/checkPaste and /files/doPaste, and downloadPacks links a POST to
 * /files/download with the later GET that fetches a zip by its key.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrivex.space.config.err.ResponseCodeErr;
import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DUploadFile;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.httpserver.HttpUtil;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.service.UploadProcess;
import com.ixrivex.space.util.DataUtil;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.FileUtil;
import com.ixrivex.space.util.Security;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FilesAppHandler extends BaseAppHandler {
    /**
     * Clipboard keyed by session id. /files/doCopy writes it, getCopyPackage reads it, and a
     * finished paste clears it. It is static, so every handler instance and every session share
     * this one map.
     */
    public static Map<String, CopyPackage> session2copyPaths = new HashMap<>();
    /**
     * Built zip packs keyed by the MD5 of their joined paths. The POST branch of /files/download
     * fills it, and the GET branch looks an entry up with that key as the id.
     */
    public static Map<String, DownloadPackInfo> downloadPacks = new HashMap<>();

    /**
     * Returns the session's clipboard while it is still usable and evicts it once stale. An entry
     * stays valid until 60 units past its expireTime. doCopy sets expireTime to copy time + 1800,
     * so a copy made at T is returned while DateTime.time() < T + 1860. An unknown session gives
     * null.
     */
    private CopyPackage getCopyPackage(String session) {
        CopyPackage package_ = session2copyPaths.get(session);
        if (package_ != null) {
            if (package_.expireTime + 60 > DateTime.time()) {
                return package_;
            } else {
                // Besides a finished paste, this is the only place an entry is removed; a new
                // doCopy simply overwrites it.
                session2copyPaths.remove(session);
            }
        }

        return null;
    }

    /**
     * Record of one built zip: the paths packed into it, its file path and name, its key in
     * downloadPacks, and the MIME type the GET branch serves. expireTime holds epoch seconds from
     * when it was built or last requested again. It is an inner class, so instances are tied to
     * the handler that made them.
     */
    public class DownloadPackInfo {
        public Set<String> paths = new HashSet<>();
        public String packPath;
        public String packID;
        public String packName;
        public boolean isInternal;
        public String mimeType;
        public long expireTime;
    }

    /**
     * One session's clipboard: the paths exactly as posted, the operation type, and copyTime and
     * expireTime, both taken from DateTime.time(). At paste time an optType of 1 copies, and any
     * other value takes the move branch.
     */
    public class CopyPackage {
        public List<String> copyPaths;
        public int optType;
        public long copyTime;
        public long expireTime;
    }



    /**
     * A URI with no case here falls out of the switch, and this method sends no response for it.
     * For guests, dPlayUser's guest settings also gate uploading, deleting and creating folders.
     */
    @Override
    public void doOnRequest(DPlayUser dPlayUser, CtxWrapper ctx, Context context) throws Exception {
        // -1 rejects the caller: the channel is closed without any HTTP reply. Mode 2 is the guest
        // mode tested throughout the switch.
        int userAuthMode = UserModel.getUserAskModel(ctx);
        if(userAuthMode == -1) {
            ctx.getCtx().close();
            return;
        }

        HttpRequest httpRequest = ctx.getHttpRequest();
        switch (ctx.getUri()) {
            case "/upload":
                File file;
                // getPostUserfile gives the path of the file holding the received upload body.
                // When it is null the reply is 400.
                String dest = getPostUserfile(ctx.getHttpRequest());
                
                if (dest == null) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                } else {
                    file = new File(dest);
                }

                int status = 0;
                String msg = "上传成功";
                // A missing upload file reports status -1 without touching the target folder.
                if (!file.exists()) {
                    Log.d("ERROR", "!file.exists()");
                    status = -1;
                    msg = "上传失败";
                } else {
                    // The name arrives URL-encoded in the fname header. The folder defaults to
                    // RM.GuestFolder for guests or RM.UserFolder otherwise, under the storage
                    // root. A non-empty path header replaces that default.
                    String fname = URLDecoder.decode(httpRequest.headers.get("fname"), "UTF-8");
                    String rPath = FileUtil.getSDRoot() + (userAuthMode == 2 ? RM.GuestFolder : RM.UserFolder);

                    String path = httpRequest.headers.get("path");
                    if (path != null && !path.isEmpty()) {
                        rPath = URLDecoder.decode(path, "UTF-8");
                    }

                    // Joins folder and name with exactly one slash, e.g. "/storage/x" and "a.jpg"
                    // give "/storage/x/a.jpg", and so does "/storage/x/".
                    String absFileName = rPath + (rPath.endsWith("/") ? fname : "/" + fname);
                    // The upload file is deleted on rejection so it does not linger. Rejection
                    // happens for a guest without upload permission, or for a target that resolves
                    // outside allowedRoot, which also catches ../ in fname or in the path header.
                    if ((userAuthMode == 2 && !dPlayUser.getUserMaster().getUserGuest().getEnableUpload())
                            || !isInsideFolder(absFileName, allowedRoot(userAuthMode))) {
                        file.delete();
                        HttpResponse.sendJson(ctx, makeRespCode(-1, "message", "上传失败"));
                        return;
                    }
                    File targetFile = new File(absFileName);
                    String saveName = fname;
                    int index = 1;
                    // Finds a free name by putting (n) before the last dot, with n counting up
                    // from 1. With a.jpg and a(1).jpg present it tries a(1).jpg, then saves as
                    // a(2).jpg. Each try starts again from fname, so suffixes never pile up. A
                    // name with no dot or only a leading dot gets the suffix at the end, e.g. .env
                    // becomes .env(1).
                    while (targetFile.exists()) {
                        int dot = fname.lastIndexOf(".");
                        if (dot > 0) {
                            saveName = fname.substring(0, dot) + "(" + index + ")" + fname.substring(dot);
                        } else {
                            saveName = fname + "(" + index + ")";
                        }
                        index++;
                        absFileName = rPath + (rPath.endsWith("/") ? saveName : "/" + saveName);
                        targetFile = new File(absFileName);
                    }

                    // absFileName now names the saved file. It keys the DUploadFile record put
                    // into DUploadFile.data(), so each renamed copy gets its own key.
                    if (FileUtil.moveFile(file, new File(rPath), saveName)) {
                        msg = "保存到:" + RM.UserFolder;
                        DUploadFile uploadFile = new DUploadFile();
                        uploadFile.setId(RM.M().createID(DUploadFile.class));
                        uploadFile.setAbsoultePath(absFileName);
                        uploadFile.setUploadTime(DateTime.time());
                        DUploadFile.data().put(absFileName, uploadFile);

                        // Tells the app UI through the event bus that the upload list changed.
                        EventBusUtil.sendEvent(new Event(EventBusCode.EventCode.FragmentTab_MY, 1001L, 1, EventBusCode.EventID.UPLOAD_CHANGE));

                        File newFile = new File(absFileName);
                        // Asks the Android media scanner to index the new file so it appears in
                        // MediaStore queries. The callback only logs the outcome.
                        MediaScannerConnection.scanFile(context, new String[]{newFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri) {
                                if (uri != null) {
                                    // 文件扫描成功
                                    Log.d("MediaScanner", "File scanned successfully: " + uri.toString());
                                } else {
                                    // 文件扫描失败
                                    Log.d("MediaScanner", "File scanning failed.");
                                }
                            }
                        });


                    } else {
                        // A failed move also deletes the upload file.
                        status = -1;
                        msg = "上传失败";
                        file.delete();
                    }
                }
                // Status 0 on success, -1 when the upload file was missing or the move failed.
                HttpResponse.sendJson(ctx, makeRespCode(status, "message", msg));
                break;
            case "/files/getInfo":
                String path = getGetString(ctx.getHttpRequest(), "path");

                // Looks the path up through FileModel against MediaStore's external files URI, so
                // the answer depends on what MediaStore has indexed. A null result answers
                // NotFoundFile.
                FileEntity fileEntity = FileModel.getIns().getMediaEntity(MediaStore.Files.getContentUri("external"), path);
                if (fileEntity == null) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundFile);
                    return;
                }

                Map<String, Object> retMap = new HashMap<>();
                retMap.put("code", 0);
                retMap.put("fileEntity", fileEntity);
                HttpResponse.sendRoot(ctx, retMap);
                break;
            case "/files/deleteFile":
                try {
                    boolean isDelSuccess = true;
                    int delSuccessCount = 0;
                    int delFailCount = 0;
                    // A guest needs the delete permission. Without it nothing is attempted, and
                    // the reply falls through to code -1.
                    boolean mayDelete = userAuthMode != 2 || dPlayUser.getUserMaster().getUserGuest().getEnableDeleteFile();
                    if (mayDelete && httpRequest.postParams.containsKey("paths")) {
                        List<String> delPaths = (List<String>) httpRequest.postParams.get("paths");
                        for (String target : delPaths) {
                            // Null entries are skipped and counted in neither tally.
                            if (target != null) {
                                // A path fails without being deleted if it lies outside
                                // allowedRoot or is the root itself, so a request cannot wipe the
                                // whole storage or guest folder. The && skips deleteFile when the
                                // check fails.
                                isDelSuccess = isBelowFolder(target, allowedRoot(userAuthMode)) && deleteFile(target);
                                if (isDelSuccess) {
                                    delSuccessCount++;
                                } else {
                                    delFailCount++;
                                }
                            }
                        }
                    }

                    // All deleted gives code 0. A mix gives code 0 with the partial message. No
                    // successes, including an empty or missing list, gives code -1. For example, 2
                    // deleted and 1 failed yields the partial message.
                    if (delSuccessCount > 0 && delFailCount == 0) {
                        HttpResponse.sendText(ctx, "{\"code\": 0, \"message\": \"删除成功\"}");
                    } else if (delSuccessCount > 0 && delFailCount > 0){
                        HttpResponse.sendText(ctx, "{\"code\": 0, \"message\": \"部分删除成功\"}");
                    } else {
                        HttpResponse.sendText(ctx, "{\"code\": -1, \"message\": \"删除失败\"}");
                    }

                    // The UI is notified only when at least one item was actually removed.
                    if (delSuccessCount > 0) {
                        EventBusUtil.sendEvent(new Event(EventBusCode.EventCode.FragmentTab_MY, 1001L, 1, EventBusCode.EventID.FILE_DELETED));
                    }
                } catch (Exception e) {
                    // Any failure, including a bad cast of paths, leaves doOnRequest as a
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
                break;

            // Stores the selection as this session's clipboard without checking the paths; every
            // path is checked at paste time. A second copy replaces the first.
            case "/files/doCopy":
                int optType = getPostInt(httpRequest, "optType"); // 操作类型 1 表示拷贝。 2表示移动
                List<String> paths = (List<String>) httpRequest.postParams.get("paths");
                CopyPackage package_ = new CopyPackage();
                package_.copyPaths = paths;
                package_.optType = optType;
                package_.copyTime = DateTime.time();
                package_.expireTime = DateTime.time() + 30 * 60;

                session2copyPaths.put(ctx.getSessionId(), package_);

                retMap = new HashMap<>();
                retMap.put("code", 0);
                HttpResponse.sendRoot(ctx, retMap);
                break;

            case "/path":

                // Lists a folder's direct children as FileEntity objects, sorted by the sortBy and
                // sortOrder values that DataUtil.fileListSort interprets, and wraps them in an
                // entity for the folder itself.
                int sortMode = getGetInt(ctx.getHttpRequest(), "sortBy");
                int order = getGetInt(ctx.getHttpRequest(), "sortOrder");
                boolean showHiddenFiles = getGetBoolean(ctx.getHttpRequest(), "showHiddenFiles");
                path = getGetString(ctx.getHttpRequest(), "path");

                // 2: guest, restricted to the guest folder
                if (userAuthMode == 2) {
                    // A guest who asks for anything outside the guest folder, or sends no path, is
                    // shown the guest folder itself rather than refused, because isInsideFolder is
                    // false for null or empty input.
                    String guestPath = Environment.getExternalStorageDirectory().getAbsolutePath() + RM.GuestFolder;
                    if (!isInsideFolder(path, guestPath)) {
                        path = guestPath;
                    }
                }
                // Only non-guests can reach this with an empty path, since a guest's path was
                // replaced above.
                if (path == null || path.isEmpty()) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.BadRequest);
                    return;
                }
                file = new File(path);
                if (!file.exists() || !file.isDirectory()) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundPath);
                    return;
                }
                List<FileEntity> list = new ArrayList<>();

                // listFiles returns null on an I/O error or when access is denied. That yields an
                // empty child list rather than an error.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        // Skips entries that no longer exist by the time they are visited.
                        if (child.exists()) {
                            if (child.isHidden() && !showHiddenFiles) {
                                continue;
                            }

                            list.add(FileUtil.file2fileEntity(child, 0));
                        }
                    }
                }

                DataUtil.fileListSort(order, sortMode, list);

                FileEntity folderEntity = FileUtil.file2fileEntity(file, 0);
                folderEntity.setChildren(list);
                HttpResponse.sendRoot(ctx, folderEntity);

                break;

            case "/files/uploading":
                // Returns the current upload progress object, or a fresh empty one when
                // UploadProcess.uploadProcess is null, so the client always gets an object.
                HttpResponse.sendRoot(ctx, UploadProcess.uploadProcess == null ? new UploadProcess() :  UploadProcess.uploadProcess);
                break;

            case "/files/checkPaste":
                // Answers 1 when the session holds a clipboard that getCopyPackage still accepts,
                // else 0. The call also evicts a stale entry.
                CopyPackage copyPackage = getCopyPackage(ctx.getSessionId());
                HttpResponse.sendCodeMessage(ctx, copyPackage == null ? 0 : 1, "");
                break;

            case "/files/doPaste":
                dest = getPostString(httpRequest, "path");
                // The destination may be allowedRoot itself, unlike sources, which must lie below
                // it.
                if (dest == null || dest.isEmpty() || !isInsideFolder(dest, allowedRoot(userAuthMode))) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundPath);
                    return;
                }

                // No clipboard, or an expired one, also gives NotFoundPath.
                copyPackage = getCopyPackage(ctx.getSessionId());
                if (copyPackage == null) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundPath);
                    return;
                }
                paths = copyPackage.copyPaths;

                if(paths.isEmpty()) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundPath);
                    return;
                }

                optType = copyPackage.optType;

                // Sources outside the caller's allowedRoot are skipped without error, so a guest
                // paste only takes items from the guest folder. A source that is neither a file
                // nor a folder, e.g. deleted since the copy, is skipped too.
                for (String srcPath : paths) {
                    File srcFile = new File(srcPath);
                    if (!isBelowFolder(srcPath, allowedRoot(userAuthMode))) {
                        continue;
                    }
                    if (srcFile.isFile()) {
                        File destDir = new File(dest);
                        // The destination is checked only when a file source comes up. Sources
                        // handled before it are already copied or moved when this returns
                        // NotFoundPath.
                        if (!destDir.isDirectory()) {
                            HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundPath);
                            return;
                        }

                        // Uses the same (n) naming scheme as uploads to avoid overwriting a file
                        // already in dest.
                        File newFile = getNewFile(srcPath, dest, srcFile);
                        if (optType == 1) { // 拷贝
                            FileUtil.copyFileUsingStream(srcFile, newFile);
                        } else { // 移动
                            FileUtil.moveFile(srcPath, newFile.getAbsolutePath());
                        }

                    } else if(srcFile.isDirectory()){
                        // Keeps the leading slash, e.g. "/a/Photos" gives "/Photos", so the target
                        // is dest + "/Photos". No free-name search is done for folders.
                        String newPath = srcPath.substring(srcPath.lastIndexOf("/"));
                        if (optType == 1) { // 拷贝
                            FileUtil.copyDirectory(srcFile, new File(dest + newPath));
                        } else { // 移动
                            FileUtil.moveFile(srcPath, dest + newPath);
                        }
                    }
                }


                // Any paste that gets this far drops the clipboard, whether it copied or moved, so
                // one copy pastes once.
                session2copyPaths.remove(ctx.getSessionId());
                Map<String, Object> result = new HashMap<>();
                result.put("code", 0);
                HttpResponse.sendRoot(ctx, result);
                break;

            case "/newFolder":
                String parentPath = getGetString(ctx.getHttpRequest(), "path");
                String dirname = getGetString(ctx.getHttpRequest(), "folderName");
                // An empty path or name leaves the switch at once.
                if (parentPath.isEmpty() || dirname.isEmpty()) break;
                String newPath = parentPath + "/" + dirname;
                File newDir = new File(newPath);

                if (newDir.exists()) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.FolderIsExist);
                    return;
                }

                // Guests also need the create-folder permission.
                if(userAuthMode == 2 && !dPlayUser.getUserMaster().getUserGuest().getEnableCreateFolder()) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.GuestNotAllowCreateFolder);
                    return;
                }

                // Rejects names that resolve outside the root, e.g. a folderName of ".." under the
                // root itself, and a target equal to the root.
                if (!isBelowFolder(newPath, allowedRoot(userAuthMode))) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundPath);
                    return;
                }

                // mkdir creates one level only, so a missing or unwritable parent makes it fail,
                // which maps to UnKnow.
                if (newDir.mkdir()) {
                    HttpResponse.sendJson(ctx, makeRespCode(0));
                } else {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.UnKnow);
                }

                break;

            case "/files/doEdit":
                // Renames only paths strictly below allowedRoot. The && skips renameFile when the
                // check fails. The reply code is 0 when renamed and -1 otherwise.
                boolean renamed = isBelowFolder(getPostString(httpRequest, "path"), allowedRoot(userAuthMode))
                        && FileUtil.renameFile(getPostString(httpRequest, "path"), getPostString(httpRequest, "newfilename"));
                Map<String, Object> map = new HashMap<>();
                map.put("code", renamed ? 0 : -1);
                HttpResponse.sendRoot(ctx, map);
                break;
            case "/files/file":
                String filePath = getGetString(ctx.getHttpRequest(), "path");
                // guests read inside the guest folder only; a pack of several items lies outside storage
                if (userAuthMode == 2 && !isInsideFolder(filePath, allowedRoot(userAuthMode))) {
                    HttpResponse.sendCodeError(ctx, ResponseCodeErr.NotFoundFile);
                    return;
                }
                // The extension is everything after the last dot, e.g. "report.PDF" gives "PDF".
                // With no dot, the whole path is used.
                String fileType = filePath.substring(filePath.lastIndexOf(".") + 1);
                String mimeType = null;
                // The first MIME type whose extension set contains the extension wins. The set
                // lookup is case-sensitive, unlike the inline test below.
                for(Map.Entry<String, Set<String>> entry : HttpUtil.mimeTypes.entrySet()){
                    //遍历HashSet。value
                    if(entry.getValue().contains(fileType)){
                        mimeType = entry.getKey();
                        break;
                    }
                }

                // Falls back to the type MediaStore recorded, and to application/octet-stream when
                // neither source knows it.
                if(mimeType == null) {
                    FileEntity mediaEntity = FileModel.getIns().queryMediaByAbsPath(filePath);
                    if(mediaEntity != null) {
                        mimeType = mediaEntity.getMineType();
                    }
                }

                String attachment = "attachment";
                // Text, PDF, spreadsheet and document extensions, matched ignoring case, are sent
                // inline unless onlydownload is true. Every other file, and any file with
                // onlydownload, goes as an attachment.
                if (!getGetBoolean(ctx.getHttpRequest(), "onlydownload") && (fileType.equalsIgnoreCase("txt") || fileType.equalsIgnoreCase("pdf") || fileType.equalsIgnoreCase("pdfx")
                        || fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")
                        || fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx"))) {
                    attachment = "inline";
                }
                try {
                    HttpResponse.sendFileDisposition(ctx, filePath, mimeType == null ? "application/octet-stream" : mimeType, attachment);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                break;
            case "/files/download":
                // 内部下载
                if(httpRequest.method.equals("GET")) {
                    // A GET needs an id that is a key of downloadPacks; a missing or unknown id
                    // gets 400.
                    if(!httpRequest.getParams.containsKey("id")) {
                        HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                        return;
                    }

                    String id = getGetString(ctx.getHttpRequest(), "id");
                    if(!downloadPacks.containsKey(id)) {
                        HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                        return;
                    }

                    DownloadPackInfo info = downloadPacks.get(id);

                    // Streams the stored zip as an attachment with its recorded MIME type.
                    HttpResponse.sendFileDisposition(ctx, info.packPath, info.mimeType, "attachment");
                } else if(httpRequest.method.equals("POST") && httpRequest.postParams.containsKey("paths")) {
                    List<String> selectedPaths = (List<String>) httpRequest.postParams.get("paths");
                    // Only an empty list is refused here. For a guest, one path outside the guest
                    // folder fails the whole request with 400.
                    if(selectedPaths != null && selectedPaths.isEmpty()) {
                        HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                        return;
                    }
                    for (String selectedPath : selectedPaths) {
                        if (userAuthMode == 2 && !isInsideFolder(selectedPath, allowedRoot(userAuthMode))) {
                            HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                            return;
                        }
                    }

                    String destZipFile = "";
                    // A single selection is not zipped: its own path is returned as downloadPath,
                    // whether it is a file or a folder.
                    if(selectedPaths.size() == 1) {
                        destZipFile = selectedPaths.get(0);
                    } else {
                        try {
                            // The pack key is the MD5 of the paths joined with commas in request
                            // order. For example, ["/a/x","/a/y"] hashes "/a/x,/a/y", while the
                            // reversed order builds a separate pack.
                            StringBuilder md5Str = new StringBuilder();
                            for(int i = 0; i < selectedPaths.size(); i++) {
                                if(i > 0) {
                                    md5Str.append(",");
                                }
                                md5Str.append(selectedPaths.get(i));
                            }

                            String packID = Security.MD5(md5Str.toString());

                            // A repeat request with the same key reuses the zip already on disk
                            // instead of rebuilding it, and only refreshes the timestamp.
                            if(downloadPacks.containsKey(packID)) {
                                downloadPacks.get(packID).expireTime = System.currentTimeMillis() / 1000;
                                destZipFile = downloadPacks.get(packID).packPath;
                            } else {
                                DownloadPackInfo packInfo = new DownloadPackInfo();
                                // Names the zip after the current local time, to the second, in
                                // the pattern yyyyMMddHHmmss plus .zip, inside
                                // context.getFilesDir().
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String packName = sdf.format(new Date(System.currentTimeMillis()));
                                packName += ".zip";
                                File packFile = new File(context.getFilesDir(),  packName);
                                // Registers deletion at JVM exit; until then the zip stays in the
                                // files dir.
                                packFile.deleteOnExit();

                                destZipFile = packFile.getPath();
                                FileOutputStream fos = new FileOutputStream(packFile);
                                ZipOutputStream zos = new ZipOutputStream(fos);
                                for (String selectedPath : selectedPaths) {
                                    // Each item becomes an entry named by its last path segment,
                                    // so items sit flat at the zip root. Folders go through
                                    // zipFolder, which keeps their inner tree under that name.
                                    String entryName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
                                    if (new File(selectedPath).isDirectory()) {
                                        zipFolder(zos, new File(selectedPath), entryName);
                                        packInfo.paths.add(selectedPath);
                                        continue;
                                    }

                                    FileInputStream fis = new FileInputStream(selectedPath);

                                    zos.putNextEntry(new ZipEntry(entryName));
                                    // Copies in 1 KB chunks; read returns -1 at end of stream,
                                    // which ends the loop.
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = fis.read(buffer)) > 0) {
                                        zos.write(buffer, 0, len);
                                    }

                                    zos.closeEntry();
                                    fis.close();

                                    packInfo.paths.add(selectedPath);
                                }

                                zos.close();
                                fos.close();

                                // The pack is recorded only after both streams are closed, so a
                                // GET by this key finds a complete zip.
                                packInfo.packID = packID;
                                packInfo.packName = packName;
                                packInfo.packPath = destZipFile;
                                packInfo.isInternal = true;
                                packInfo.mimeType = "application/x-zip-compressed";
                                packInfo.expireTime = System.currentTimeMillis() / 1000;
                                downloadPacks.put(packID, packInfo);
                            }

                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // downloadPath is the source path for one item, or the zip's path in the files
                    // dir for several.
                    HttpResponse.sendJson(ctx, makeRespCode(0, "downloadPath", destZipFile));
                }
                break;
        }


    }

    /**
     * The folder a caller's paths stay inside: the guest folder for guests (mode 2), else the
     * storage root.
     */
    static String allowedRoot(int userAuthMode) {
        String root = FileUtil.getSDRoot();
        return userAuthMode == 2 ? root + RM.GuestFolder : root;
    }

    /**
     * Inside base and not base itself, so deleting, renaming or moving it leaves base in place.
     */
    private static boolean isBelowFolder(String path, String base) {
        // With base /s/g: /s/g/a passes; /s/g fails because base is also inside itself; /s/other
        // fails the first test.
        return isInsideFolder(path, base) && !isInsideFolder(base, path);
    }

    /**
     * True when path resolves to base or to something under it. Canonical paths resolve ".", ".."
     * and symbolic links first, so /s/g/../x is judged as /s/x. The separator suffix keeps base
     * /s/g from matching the sibling /s/gx. Null, empty or unresolvable input gives false.
     */
    static boolean isInsideFolder(String path, String base) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            String canonicalBase = new File(base).getCanonicalPath();
            String canonicalPath = new File(path).getCanonicalPath();
            return canonicalPath.equals(canonicalBase)
                    || canonicalPath.startsWith(canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Packs the files under folder, each named below name, e.g. "Work/sub/notes.txt".
     */
    private static void zipFolder(ZipOutputStream zos, File folder, String name) throws IOException {
        // The trailing slash marks a directory entry, which keeps empty folders in the archive. An
        // unreadable folder contributes only this entry.
        zos.putNextEntry(new ZipEntry(name + "/"));
        zos.closeEntry();
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            String childName = name + "/" + child.getName();
            if (child.isDirectory()) {
                zipFolder(zos, child, childName);
                continue;
            }
            FileInputStream fis = new FileInputStream(child);
            zos.putNextEntry(new ZipEntry(childName));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
            fis.close();
        }
    }

    /**
     * Returns dest/name, or the first dest/stem(n)ext with n from 1 that does not exist, e.g.
     * b.txt becomes b(1).txt. Each try is built from the original name, so suffixes never stack.
     */
    private static File getNewFile(String srcPath, String dest, File srcFile) {
        File newFile = new File(dest + File.separator + srcFile.getName());
        String name = srcFile.getName();
        int index = 1;
        while(newFile.exists()) {
            int dot = name.lastIndexOf(".");
            String newName;
            if(dot > 0) {
                newName = name.substring(0, dot) + "(" + index + ")" + name.substring(dot);
            } else {
                newName = name + "(" + index + ")";
            }
            index++;
            newFile = new File(dest + File.separator + newName);
        }

        return newFile;
    }

    /**
     * Deletes depth first, because File.delete only removes empty folders. Child results are
     * ignored: the return value says whether this entry itself went, which is false if any child
     * remained. A missing path gives false.
     */
    private boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) return false;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for(File child : files) {
                deleteFile(child.getAbsolutePath());
            }
        }

        return file.delete();
    }
}
