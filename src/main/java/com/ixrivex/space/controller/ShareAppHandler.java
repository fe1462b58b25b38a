/*
 * Serves the /shares routes of the HTTP server: it lists known devices, renders a QR code that
 * points at a shared file, and adds, deletes and lists share records kept in the DShareFile table.
 * Each request first passes an access check, then dispatches on the URI. Adding checks every path
 * before any record is stored. The file list fills each share from the media store the first time
 * it is listed and drops shares whose media entry or file is gone.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DShareFile;
import com.ixrivex.space.data.table.tmp.DHostname;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.util.DataUtil;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.HotspotUtils;
import com.ixrivex.space.util.QRCodeGenerator;
import com.ixrivex.space.util.SortUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareAppHandler extends BaseAppHandler {
    @Override
    public void doOnRequest(DPlayUser oplayUser, CtxWrapper ctxWrapper, Context context) throws Exception {

        // A result of -1 closes the channel without sending any response, so none of the routes
        // below run for that request.
        if (UserModel.getUserAskModel(ctxWrapper) == -1) {
            ctxWrapper.getCtx().close();
            return;
        }

        String api = ctxWrapper.getUri();
        switch (api) {
            case "/shares/userlist":

                // Passing null returns every stored hostname record; curIndex is always reported
                // as 0.
                List<DHostname> devices = DHostname.data().toList(null);

                Map<String, Object> response = new HashMap<>();
                response.put("code", 0);
                response.put("curIndex", 0);
                response.put("onlineDevices", devices);
                HttpResponse.sendRoot(ctxWrapper, response);
                break;
            case "/shares/createShareQR":

                String fromPath = getGetString(ctxWrapper.getHttpRequest(), "path");
                List<String> ipList;

                // The address list comes from the hotspot interface while a hotspot is on,
                // otherwise from Wi-Fi, and the URL uses its second entry (index 1).
                if (HotspotUtils.isWifiHotspotEnabled(context)) {
                    ipList = HotspotUtils.getHotspotIpAddress(context);
                } else {
                    ipList = UserModel.getWiFiIPAddress(context);
                }
                String url;

                // Plain HTTP wins when both servers are enabled; if neither is, the QR code
                // encodes a fixed non-file URL instead of a file link.
                if (oplayUser.getEnable()) {
                    url = "http://" + ipList.get(1) + ":" + oplayUser.getPort() + "/files/file" + "?path=" + fromPath;
                } else if (oplayUser.getHttpsEnable()) {
                    url = "https://" + ipList.get(1) + ":" + oplayUser.getHttpsPort() + "/files/file" + "?path=" + fromPath;
                } else {
                    url = "http://unkown";
                }
                // The 200 by 200 bitmap is compressed to JPEG at quality 100 and copied into a
                // heap ByteBuf for the response.
                Bitmap bitmap = QRCodeGenerator.createQRCode(url, 200, 200);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();

                ByteBuf byteBuf = Unpooled.buffer();
                byteBuf.writeBytes(bytes, 0, bytes.length);
                HttpResponse.sendByteBuff(ctxWrapper, "image/jpeg", byteBuf);
                break;
            case "/shares/delete":
                List<Long> ids = getPostListAsLong(ctxWrapper.getHttpRequest(), "ids");

                // A missing ids list, or ids with no stored share, are ignored, and the reply
                // reports success either way.
                if (null != ids) {
                    for (long id : ids) {
                        DShareFile file = DShareFile.data(id);
                        if (null != file) {
                            file.delete();
                        }
                    }
                }
                HttpResponse.sendJson(ctxWrapper, makeRespCode(0, "message", "删除分享成功"));
                break;
            case "/shares/add": {
                List<String> paths = (List<String>) ctxWrapper.getHttpRequest().postParams.get("paths");

                // The whole list is checked before anything is stored, so one directory or missing
                // path rejects the request with -1 and leaves no partial shares behind; a null
                // list skips both loops and replies 0.
                if (paths != null) {
                    for (String path : paths) {
                        File file = new File(path);
                        if (file.exists() && file.isDirectory()) {
                            HttpResponse.sendJson(ctxWrapper, makeRespCode(-1, "message", "文件夹不可以用于分享"));
                            return;
                        } else if (!file.exists()) {
                            HttpResponse.sendJson(ctxWrapper, makeRespCode(-1, "message", "参数错误"));
                            return;
                        }
                    }
                }

                if (paths != null) {
                    for (String path : paths) {
                        // Shares are keyed by the media-store id of the file; a path the media
                        // store does not index is skipped, while the reply still returns 0.
                        FileEntity fileEntity = FileModel.getIns().getMediaEntity(
                                MediaStore.Files.getContentUri("external"), path);
                        if (null != fileEntity) {
                            DShareFile shareFile = new DShareFile();
                            shareFile.setId(fileEntity.getId());
                            shareFile.setQueryAbsoultePath(path);
                            shareFile.setCreateTime(DateTime.time());
                            // shares expire after 30 days
                            shareFile.setShareExpireTime(DateTime.time() + 3600 * 24 * 30L);
                            DShareFile.data().put(shareFile.getId(), shareFile);
                        }
                    }
                }
                HttpResponse.sendJson(ctxWrapper, makeRespCode(0));
                break;
            }
            case "/shares/filelist": {
                int sortBy = getGetInt(ctxWrapper.getHttpRequest(), "sortBy");
                int sortOrder = getGetInt(ctxWrapper.getHttpRequest(), "sortOrder");
                List<DShareFile> files = DShareFile.data().toList(null);

                List<DShareFile> children = new ArrayList<>();

                for (DShareFile file : files) {
                    // A share not yet marked is filled from its media-store entry by copyToChild
                    // and then marked; once marked, listing only checks that the file at its
                    // absolute path still exists on disk.
                    if (!file.is_isThumb()) {
                        FileEntity fileEntity = FileModel.getIns().getMediaEntity(
                                MediaStore.Files.getContentUri("external"), file.getQueryAbsoultePath());
                        if (null != fileEntity) {
                            FileModel.copyToChild(fileEntity, file);
                            file.set_isThumb(true);
                            children.add(file);
                        } else {
                            // the media entry is gone, drop the share
                            file.delete();
                        }
                    } else {
                        File f = new File(file.getAbsoultePath());
                        if (f.exists()) {
                            children.add(file);
                        } else {
                            file.delete();
                        }
                    }
                }

                // Values below 2 go to the generic file sort; 2 orders by expiry and 3 by creation
                // time, passing the getter name and sortOrder joined by '#', for example
                // "getCreateTime#-1". Any larger sortBy keeps the table order.
                if (sortBy < 2) {
                    DataUtil.fileListSort(sortOrder, sortBy, children);
                } else if (sortBy == 2) {
                    SortUtil.sort(children, "getShareExpireTime#" + sortOrder);
                } else if (sortBy == 3) {
                    SortUtil.sort(children, "getCreateTime#" + sortOrder);
                }

                Map<String, Object> res = new HashMap<>();
                res.put("code", 0);
                res.put("children", children);
                HttpResponse.sendRoot(ctxWrapper, res);
            }
        }
    }
}
