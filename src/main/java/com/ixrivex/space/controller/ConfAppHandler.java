/*
 * Serves the configuration endpoints of the embedded HTTP server for one user: it reads or changes
 * settings on the DPlayUser object and answers each sub-URI with a map or JSON reply. The user's
 * auth mode is checked first, before any routing. Several endpoints report whether the request
 * came over HTTPS by testing the HttpRequest subtype. Values set through duser's setters
 * (extension lists, current tab, novice step) are read back by later requests; for example,
 * /defaultTab uses the tab stored by /currentTab.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.os.Environment;

import com.ixrivex.space.activity.BaseActivity;
import com.ixrivex.space.config.err.ResponseCodeErr;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DSortConfig;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.httpserver.HttpsRequest;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.permisson.PermissionWin;
import com.ixrivex.space.permisson.SysPermissions;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.ToastManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ConfAppHandler extends BaseAppHandler {

    /**
     * Writes the three extension lists under fixed keys; /userConfig and the set and reset
     * endpoints all use it, so the client sees the current lists after each change.
     */
    private void packUserTypes(DPlayUser duser, Map<String, Object> roots){
        roots.put("documentTypes", duser.getDocumentTypes());
        roots.put("zipTypes", duser.getZipTypes());
        roots.put("apkTypes", duser.getApkTypes());
    }

    @Override
    public void doOnRequest(DPlayUser duser, CtxWrapper ctxWrapper, Context context) throws Exception{
        int userAuthMode = 0;
        // A mode of -1 ends the exchange by closing the channel with no response; any other value
        // goes on to routing, and mode 2 changes the /defaultTab answer.
        userAuthMode = UserModel.getUserAskModel(ctxWrapper);
        if (userAuthMode == -1){
            ctxWrapper.getCtx().close();
            return;
        }
        HttpRequest httpRequest = ctxWrapper.getHttpRequest();
        String subUri = ctxWrapper.getUri();
        // Each case sends its own reply; a sub-URI that matches no case leaves the switch without
        // sending anything.
        switch (subUri) {
            case "/setupedit": {
                Map<String, Object> datas = new HashMap<>();
                if (httpRequest instanceof HttpsRequest) {
                    datas.put("clientproto", "https");
                } else {
                    datas.put("clientproto", "http");
                }
                datas.put("master", duser.getUserMaster());
                datas.put("enableMaster", duser.getEnableMaster());
                HttpResponse.sendRoot(ctxWrapper, datas);
            }
            break;
            case "/setupinfo": {
                Map<String, Object> datas = new HashMap<>();
                if (httpRequest instanceof HttpsRequest) {
                    datas.put("clientproto", "https");
                } else {
                    datas.put("clientproto", "http");
                }
                // remoteAddress is cast to InetSocketAddress, and the peer's IP is reported as
                // text.
                InetSocketAddress inSocket = (InetSocketAddress) ctxWrapper.getCtx().channel().remoteAddress();
                String clientip = inSocket.getAddress().getHostAddress();
                datas.put("code", 0);
                datas.put("pcAddress", clientip);
                datas.put("master", duser.getUserMaster());
                datas.put("enableMaster", duser.getEnableMaster());
                HttpResponse.sendRoot(ctxWrapper, datas);
            }
            break;
            case "/userConfig": {
                // The upload, download and guest paths are built by appending the RM folder
                // constants directly to the external storage root path.
                String extdir = Environment.getExternalStorageDirectory().getAbsolutePath();
                Map<String, Object> datas = new HashMap<>();
                if (httpRequest instanceof HttpsRequest) {
                    datas.put("clientproto", "https");
                } else {
                    datas.put("clientproto", "http");
                }
                InetSocketAddress inSocket = (InetSocketAddress) ctxWrapper.getCtx().channel().remoteAddress();
                String clientip = inSocket.getAddress().getHostAddress();
                datas.put("rootPath", extdir);
                datas.put("uploadPath", extdir + RM.UserFolder);
                datas.put("downloadPath", extdir + RM.DownloadFolder);
                datas.put("guestPath", extdir + RM.GuestFolder);
                datas.put("websocketPort", duser.getWsPort());
                datas.put("AndroidID", duser.getAndroidID());
                datas.put("currNoviceStep", duser.getCurrNoviceStep());
                datas.put("clientIp", clientip);
                packUserTypes(duser, datas);
                HttpResponse.sendRoot(ctxWrapper, datas);
            }
            break;
            case "/checkUseAuth": {
                Map<String, Object> datas = new HashMap<>();
                datas.put("code", 0);
                datas.put("enable", duser.getNeedlogin());
                HttpResponse.sendRoot(ctxWrapper, datas);
            }
            break;
            case "/checkExtSdcard": {
                // Fixed reply with an empty sd-card list and code 0, sent as raw text instead of
                // through sendRoot.
                String jsonString= "{\"sdcardDTOList\":[],"	+ "\"code\":0}";

                HttpResponse.sendText(ctxWrapper, jsonString);
            }
            break;
            case "/openExternalStoragePerm": {
                // If the all-files permission is already held, the client gets code 0 with a
                // message and a toast is shown on the device. Otherwise the client gets the
                // OnHandlerGoPem error at once and the permission screen opens, so the reply does
                // not wait for the user's choice. That path needs context to be a BaseActivity, or
                // the cast throws ClassCastException.
                if (SysPermissions.hasMgrAllFiles(context)){
                    HttpResponse.sendJson(ctxWrapper, makeRespCode(0, "message", "已经获得了管理所有文件权限"));
                    ToastManager.showShortToast(context, "已经获得了所有文件管理权限");
                }else{
                    HttpResponse.sendCodeError(ctxWrapper, ResponseCodeErr.OnHandlerGoPem);

                    PermissionWin.openMgrFilesPerm((BaseActivity)context);
                }
            }
            break;
            case "/setfilerfiletype": {
                // fileType selects which list to replace, and types is stored as sent, with no
                // check of its format. Any other fileType gets BadRequest and leaves all three
                // lists unchanged.
                String fileType = this.getPostString(ctxWrapper.getHttpRequest(), "fileType");
                String types = this.getPostString(ctxWrapper.getHttpRequest(), "types");
                if (fileType.equals("document")){
                    duser.setDocumentTypes(types);
                }else if (fileType.equals("zip")){
                    duser.setZipTypes(types);
                }else if(fileType.equals("apk")){
                    duser.setApkTypes(types);
                }else{
                    HttpResponse.sendCodeError(ctxWrapper, ResponseCodeErr.BadRequest);
                    return;
                }
                Map<String, Object> datas = new HashMap<>();
                datas.put("code", 0);
                this.packUserTypes(duser, datas);
                HttpResponse.sendRoot(ctxWrapper, datas);
            }
            break;
            case "/resetfilerfiletype": {
                // Restores the built-in default list for one type; the reply then carries all
                // three lists.
                String fileType = this.getPostString(ctxWrapper.getHttpRequest(), "fileType");
                if (fileType.equals("document")){
                    duser.setDocumentTypes("txt,pdf,doc,docx,ppt,pptx,xls,xlsx");
                }else if (fileType.equals("zip")){
                    duser.setZipTypes("zip,rar,7z");
                }else if(fileType.equals("apk")){
                    duser.setApkTypes("apk");
                }else{
                    HttpResponse.sendCodeError(ctxWrapper, ResponseCodeErr.BadRequest);
                    return;
                }
                Map<String, Object> datas = new HashMap<>();
                datas.put("code", 0);
                this.packUserTypes(duser, datas);
                HttpResponse.sendRoot(ctxWrapper, datas);
            }
            break;
            case "/currentTab": {
                // A missing curTabIndex is read as 0. The chosen tab stays valid until
                // DateTime.time() + 60.
                int curTabIndex = getGetInt(httpRequest, "curTabIndex");
                duser.setCurTabIndex(curTabIndex);
                duser.setCurTabExpire(DateTime.time() + 60);
                HttpResponse.sendJson(ctxWrapper, makeRespCode(0));
            }
            break;
            case "/defaultTab": {
                int defaultTab = duser.getDefaultTab();
                // With userAuthMode 2 the reply is always MySpace, whatever tab was chosen.
                if (userAuthMode == 2){
                    defaultTab = RM.ObserverEvent.MySpace.ordinal();
                    HttpResponse.sendJson(ctxWrapper, makeRespCode(0, "tab", defaultTab));
                }else{
                    // In other modes, the tab set by /currentTab wins only while it is
                    // non-negative and not yet expired. If it was set at time t, a request at t+30
                    // gets it, while one at t+60 or later gets the stored default tab.
                    int curTabIndex = duser.getCurTabIndex();
                    if (curTabIndex > -1 && DateTime.time() < duser.getCurTabExpire()) {
                        defaultTab = curTabIndex;
                    }
                    HttpResponse.sendJson(ctxWrapper, makeRespCode(0, "tab", defaultTab));
                }
            }
            break;
            case "/noviceStep": {
                // A missing step is read as 0, which has the same effect as /noviceReset.
                int step = this.getGetInt(ctxWrapper.getHttpRequest(), "step");
                duser.setCurrNoviceStep(step);
                HttpResponse.sendJson(ctxWrapper, makeRespCode(0, "step", step));
            }
            break;
            case "/noviceReset": {
                duser.setCurrNoviceStep(0);
                HttpResponse.sendJson(ctxWrapper, makeRespCode(0, "step", 0));
            }
            break;
            case "/getSortConfig":{
                // The reply is always the DSortConfig obtained for 1L, turned into JSON.
                DSortConfig sortConfig = DSortConfig.data(1L);
                HttpResponse.sendJson(ctxWrapper, sortConfig.toJson());
            }
            break;
        }
    }

}
