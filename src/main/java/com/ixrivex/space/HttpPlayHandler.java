/*
 * Netty handler that answers each HTTP request of the embedded web UI within one channelRead0
 * call. It classifies the caller with UserModel and turns away unknown callers. It then normalises
 * the path and serves static web files from the app assets. Next it applies the login and guest
 * rules, checks the all-files permission for listing routes and answers a few status routes
 * itself. Anything left goes to one of eleven controllers built once per handler. A branch that
 * answers returns at once, so each later check sees only requests that passed the earlier ones.
 */
package com.ixrivex.space;

import android.content.Context;
import android.util.Log;

import com.ixrivex.space.config.err.ResponseCodeErr;
import com.ixrivex.space.controller.BaseAppHandler;
import com.ixrivex.space.controller.ConfAppHandler;
import com.ixrivex.space.controller.DocumentAppHandler;
import com.ixrivex.space.controller.FilesAppHandler;
import com.ixrivex.space.controller.ImageAppHandler;
import com.ixrivex.space.controller.LoginAppHandler;
import com.ixrivex.space.controller.MessageAppHandler;
import com.ixrivex.space.controller.MusicAppHandler;
import com.ixrivex.space.controller.SearchAppHandler;
import com.ixrivex.space.controller.ShareAppHandler;
import com.ixrivex.space.controller.UploadAppHandler;
import com.ixrivex.space.controller.VideoAppHandler;
import com.ixrivex.space.data.table.data.DImage;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.httpserver.HttpUtil;
import com.ixrivex.space.model.ImageModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.permisson.SysPermissions;
import com.ixrivex.space.util.AppManager;
import com.ixrivex.space.util.SortUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpPlayHandler extends SimpleChannelInboundHandler<HttpRequest> {
    /**
     * Asset folder that prefixes static paths outside common/, so "css/a.css" is opened as
     * "play/css/a.css".
     */
    private String rootDir = "play";

    //登录控制等
    private LoginAppHandler loginAppHandler;
    //服务端基本配置与控制
    private ConfAppHandler confAppHandler;
    //文件管理
    private FilesAppHandler filesAppHandler;
    //图片管理
    private ImageAppHandler imageAppHandler;
    //音乐播放管理
    private MusicAppHandler musicAppHandler;
    //视频播放管理
    private VideoAppHandler videoAppHandler;
    //全局搜索文件列表
    private SearchAppHandler searchAppHandler;
    //文档
    private DocumentAppHandler documentAppHandler;
    //分享
    private ShareAppHandler shareAppHandler;
    //文件上传
    private UploadAppHandler uploadAppHandler;
    //文本消息
    private MessageAppHandler messageAppHandler;

    /**
     * Actions exempt from the login gate for access modes 0 and 1. They must be reachable before
     * signing in, and "/checkNeedLogin" runs its own login check further down.
     */
    private final Set<String> filterNotLoginActions;

    /**
     * The set is created before initHandler runs, because initHandler adds to it.
     */
    public HttpPlayHandler() {
        this.filterNotLoginActions = new HashSet<>();
        initHandler();
    }

    /**
     * Calling this again swaps in new controller objects; the set ignores the repeated entries.
     */
    public void initHandler() {
        this.loginAppHandler = new LoginAppHandler();
        this.confAppHandler = new ConfAppHandler();
        this.filesAppHandler = new FilesAppHandler();
        this.imageAppHandler = new ImageAppHandler();
        this.musicAppHandler = new MusicAppHandler();
        this.videoAppHandler = new VideoAppHandler();
        this.searchAppHandler = new SearchAppHandler();
        this.documentAppHandler = new DocumentAppHandler();
        this.shareAppHandler = new ShareAppHandler();
        this.uploadAppHandler=new UploadAppHandler();
        this.messageAppHandler = new MessageAppHandler();

        this.filterNotLoginActions.add("/signin");
        this.filterNotLoginActions.add("/sigout");
        this.filterNotLoginActions.add("/currentTab");
        this.filterNotLoginActions.add("/checkNeedLogin");
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
        //包装
        CtxWrapper httpCtxWrapper = CtxWrapper.newCtxWrapper(ctx, request);
        //获取当前访问模式
        int userAskModel = UserModel.getUserAskModel(httpCtxWrapper);
        // Mode -1 gets the UnauthorizedIp code and the channel is closed, so none of the routing
        // below runs.
        if (userAskModel == -1) {
            //未有访问权限
            HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.UnauthorizedIp);
            ctx.close();
            return;
        }
        // Drops the query string, so "/musics/list?page=2" becomes "/musics/list". A "?" at index
        // 0 is left as is, since only a positive index cuts.
        String action = request.uri;
        int index = request.uri.indexOf("?");
        Log.d("doOnRequest", request.uri);
        if (index > 0) {
            action = request.uri.substring(0, index);
        }
        if (action.equals("/")) {
            action = "/index.html";//默认首页
        }

        DPlayUser playUser = DPlayUser.data(1L);//当前有且仅有
        // For modes 0 and 1, the home page is swapped for the login page while login is required
        // and absent. This happens here because static files are served before the login gate
        // below.
        if (userAskModel == 0 || userAskModel == 1) {
            if (action.equals("/index.html")) {
                if (loginAppHandler.isNeedLogin(playUser)) {
                    //如果所需要登录。则需要判断当前是需要登录
                    if (!loginAppHandler.isLogined(playUser, request)) {
                        //未登录,设置默认跳转为login.html页面
                        action = "/login.html";
                    }
                }
            }
        }

        //Common,js ,css,html静态资源处理
        String actionUri = action.substring(1);
        // A null type means the path is not a static file, so it skips the asset block and goes on
        // to the API routing.
        String typeName = HttpUtil.getStaticTypeName(actionUri);
        // Mode 2 gets a different navigation script; for example "js/left-nav-module.js" becomes
        // "js/left-nav-module-guest.js", keeping the folder part.
        if (userAskModel == 2 && actionUri.endsWith("left-nav-module.js")) {
            String path = actionUri.substring(0, actionUri.lastIndexOf("left-nav-module.js"));
            //文件名修改为新文件
            path = path + "left-nav-module-guest.js";
            actionUri = path;
        }
        Context appContext = AppManager.M().currentActivity();
        if (typeName != null) {
            // Rejects paths that could leave the asset folder before anything is opened.
            if (!isAssetPath(actionUri)) {
                Log.d("ERROR", "File Not Exist, file=" + actionUri);
                HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NotFoundFile);
                return;
            }
            try {
                String filePath = actionUri;
                // A path containing "common/" anywhere is opened from the asset root as is; every
                // other static path is put under rootDir.
                if (actionUri.indexOf("common/") > -1) {
                    filePath = actionUri;
                } else {
                    filePath = rootDir + "/" + actionUri;
                }
                ByteBuf byteBuf = null;
                InputStream inputStream = appContext.getAssets().open(filePath);
                try {
                    // An IOException here is wrapped in a RuntimeException, so it is not caught by
                    // the not-found handler below and leaves channelRead0.
                    byteBuf = HttpResponse.convert(inputStream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                Map<String, String> respHeader = new HashMap<>();
                respHeader.put("X-Content-Type-Options", "nosniff");
                // The length is taken from the whole file already read into the buffer.
                respHeader.put("Content-Length", String.valueOf(byteBuf.readableBytes()));
                HttpResponse.sendHeader(httpCtxWrapper, 200, "OK", typeName + "; charset=utf-8", respHeader);
                HttpResponse.sendBodyByteBuff(httpCtxWrapper, respHeader, byteBuf);
            } catch (IOException e) {
                Log.d("ERROR", "File Not Exist, file=" + actionUri);
                HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NotFoundFile);
            }
            return;
        }
        // The login gate for modes 0 and 1: any action outside filterNotLoginActions needs a login
        // when one is required. On failure the NotLogin code is sent and the channel is closed.
        if (userAskModel == 0 || userAskModel == 1) {
            if (!filterNotLoginActions.contains(action)) {
                //非登录、注册,逻辑，判断是否需要登录，
                if (loginAppHandler.isNeedLogin(playUser)) {
                    if (!loginAppHandler.isLogined(playUser, request)) {
                        //非登录注册,所有的请求全部接口全部
                        Log.d("ERROR", "Need Login First");
                        HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NotLogin);
                        ctx.close();
                        return;
                    }
                }
            }
        } else if (userAskModel == 2) {
            // Mode 2 callers may not list media. For these four routes the channel is closed
            // without any response.
            switch (httpCtxWrapper.getUri()) {
                case "/musics/list":
                case "/videos/list":
                case "/documents/list":
                case "/images/list":
                    //如果是浏览用户。不做处理，直接断开连接
                    ctx.close();
                    return;
            }
        }

        // Listing routes need Android's manage-all-files permission; without it they get
        // NeedMgrAllFilesPem and never reach a controller.
        switch (httpCtxWrapper.getUri()) {
            case "/path":
            case "/images/list":
            case "/musics/list":
            case "/videos/list":
            case "/documents/list":
            case "/shares/userlist":
                if (!SysPermissions.hasMgrAllFiles(appContext)) {
                    HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NeedMgrAllFilesPem);
                    return;
                }
                break;
            // This route is exempt from the gate above and does the same check here. It answers
            // NotLogin without closing the channel, or code 0 when no login is needed or the
            // caller is logged in.
            case "/checkNeedLogin":
                //登录控制权限
                if (loginAppHandler.isNeedLogin(playUser)) {
                    if (!loginAppHandler.isLogined(playUser, request)) {
                        HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NotLogin);
                        return;
                    }
                }
                Map<String, Object> respData = new HashMap<>();
                respData.put("code", 0);
                HttpResponse.sendRoot(httpCtxWrapper, respData);
                return;
            case "/checkOpenExternalStoragePerm":
                //检查是否开启Android系统全部项目管理的权限
                if (SysPermissions.hasMgrAllFiles(appContext)) {
                    HttpResponse.sendCodeMessage(httpCtxWrapper, 0, "");
                } else {
                    HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NeedMgrAllFilesPem);
                }
                return;
            case "/checkInitprocess":
                //先获取类型模式
                String mode = this.confAppHandler.getGetString(httpCtxWrapper.getHttpRequest(), "mode");
                // Reports thumbnail progress as finished, the images with a thumbnail, out of
                // total. Any other or no mode goes on to the routing switch, which answers not found.
                if ("iamge".equals(mode)) {
                    // "finished" counts the images whose thumbnail flag is set, so 40 images with
                    // 25 thumbnails give total 40 and finished 25.
                    List<DImage> images = ImageModel.getIns().getImages(false);
                    SortUtil.sort(images, "getSection1#-1");
                    int totalNum = images.size();
                    int finishNum = 0;
                    for (DImage image : images) {
                        if (image.getThumb()) {
                            finishNum++;
                        }
                    }
                    Map<String, Object> respMap = new HashMap<>();
                    respMap.put("total", totalNum);
                    respMap.put("finished", finishNum);
                    HttpResponse.sendRoot(httpCtxWrapper, respMap);
                    return;
                }
                break;
        }
        // Stays null only if a case below forgets its controller; the else branch then sends a
        // system error. Routes without a controller answer in the switch and return.
        BaseAppHandler dohandler = null;
        // Maps each remaining route to exactly one controller, which gets the single user, the
        // wrapped context and the current activity.
        switch (httpCtxWrapper.getUri()) {
            //登录控制等
            case "/signin":
            case "/sigout":
                dohandler = loginAppHandler;
                break;
            //服务端基本配置与控制
            case "/userConfig":
            case "/checkExtSdcard":
            case "/checkUseAuth":
            case "/noviceStep":
            case "/openExternalStoragePerm":
            case "/currentTab":
            case "/getSortConfig":
            case "/setfilerfiletype":
            case "/setupedit":
            case "/setupinfo":
            case "/noviceReset":
            case "/resetfilerfiletype":
            case "/defaultTab":
                dohandler = confAppHandler;
                break;
            //文件管理
            case "/files/file":
            case "/newFolder":
            case "/files/getInfo":
            case "/files/deleteFile":
            case "/files/doCopy":
            case "/files/doCut":
            case "/files/checkPaste":
            case "/files/doPaste":
            case "/files/doEdit":
            case "/path":
            case "/files/download":
            case "/upload":
            case "/files/uploading":
                dohandler = filesAppHandler;
                break;
            //图片管理
            case "/images/folders":
            case "/images/list":
            case "/images/thumbnail":
            case "/images/infos":
            case "/images/fullimage":
                dohandler = imageAppHandler;
                break;
            //音乐播放管理
            case "/musics/list":
            case "/musics/play":
            case "/musics/thumbnail":
            case "/musics/infos":
            case "/musics/playInline":
                dohandler = musicAppHandler;
                break;
            //视频播放管理
            case "/videos/folders":
            case "/videos/list":
            case "/videos/play":
            case "/videos/thumbnail":
            case "/videos/infos":
                dohandler = videoAppHandler;
                break;
            //全局搜索文件列表
            case "/play/search":
                dohandler = searchAppHandler;
                break;
            //文档
            case "/documents/doDelete":
            case "/documents/info":
            case "/documents/list":
            case "/documents/doDeletes":
                dohandler = documentAppHandler;
                break;
            //分享
            case "/shares/filelist":
            case "/shares/add":
            case "/shares/userlist":
            case "/shares/createShareQR":
            case "/shares/delete":
                dohandler = shareAppHandler;
                break;
            case "/uploads/files":
                dohandler = uploadAppHandler;
                break;
            //文本消息
            case "/messages/contacts":
            case "/messages/list":
                dohandler = messageAppHandler;
                break;
            // Answered directly with a fixed JSON body and no controller.
            case "/heartbeat":
                //心跳处理
                HttpResponse.sendText(httpCtxWrapper, "{\"code\":0}");
                return;
            default:
                Log.d("ERROR", "not had dohandler = " + action);
                HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.NotFoundAction);
                return;
        }
        if (dohandler != null) {
            try {
                dohandler.doOnRequest(playUser, httpCtxWrapper, appContext);
            } catch (RuntimeException e) {
                // A missing parameter or file (null path, no such file) still gets an answer.
                Log.d("ERROR", "bad request " + action + ": " + e);
                HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.BadRequest);
            }
        } else {
            Log.d("ERROR", "not had dohandler = " + action);
            HttpResponse.sendCodeError(httpCtxWrapper, ResponseCodeErr.SystemInterError);
        }
    }

    /**
     * Accepts only relative paths with no backslash and no "." or ".." segment. For example
     * "css/a.css" passes, while "css/../x" and "/etc" fail. The -1 limit keeps empty trailing
     * segments so each one is checked.
     */
    private static boolean isAssetPath(String path) {
        if (path.startsWith("/") || path.indexOf('\\') >= 0) {
            return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
