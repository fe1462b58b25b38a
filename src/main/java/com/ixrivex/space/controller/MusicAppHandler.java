/*
 * Serves song metadata, the sorted song list, cover-art thumbnails and audio streams. A caller
 * whose access type from UserModel is -1 has the connection closed before any routing. Songs are
 * found by id through DSong.data. /musics/play sends a stored song with sendRangeFile.
 * /musics/playInline serves a client-named path once its extension maps to a known MIME type and
 * both resolveInStorage and the folder check accept it.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.os.Environment;

import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DSong;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.httpserver.HttpUtil;
import com.ixrivex.space.model.SongModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.util.DataUtil;
import com.ixrivex.space.util.SortUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicAppHandler extends BaseAppHandler {
    /**
     * Canonicalises both the storage root and the requested path, which resolves '.' and '..'
     * segments and, for existing files, symbolic links, then returns the file only when its path
     * lies below the root. Example: root /storage/emulated/0 with path
     * /storage/emulated/0/Music/../a.mp3 becomes /storage/emulated/0/a.mp3 and is accepted; the
     * root itself returns null.
     */
    private static File resolveInStorage(String path) throws IOException {
        File base = Environment.getExternalStorageDirectory().getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator keeps a sibling such as /storage/emulated/0x from matching the
        // root by prefix.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            return null;
        }
        return file;
    }

    @Override
    public void doOnRequest(DPlayUser app, CtxWrapper ctx, Context context) throws Exception {
        int askType = UserModel.getUserAskModel(ctx);
        // -1 ends the request by closing the channel, with no HTTP response at all.
        if (askType == -1){
            ctx.getCtx().close();
            return;
        }

        switch (ctx.getUri()){
            case "/musics/infos": {
                long id = getGetLong(ctx.getHttpRequest(), "id");
                DSong song = DSong.data(id);
                if (song == null) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                Map<String, Object> rst = new HashMap<String, Object>();
                rst.put("code", 0);
                rst.put("data", song);
                HttpResponse.sendRoot(ctx, rst);
            } break;
            case "/musics/list":{
                int sortBy = getGetInt(ctx.getHttpRequest(), "sortBy");
                int orderBy = getGetInt(ctx.getHttpRequest(), "sortOrder");

                List<DSong> songs = SongModel.getIns().getSongs();
                // fileListSort applies the client's sort first; sortBy 4, 5 and 6 then re-sort by
                // artist, duration or album with the client's sortOrder appended to the SortUtil
                // spec.
                DataUtil.fileListSort(orderBy, sortBy, songs);
                if (sortBy == 4){
                    SortUtil.sort(songs, "getArtist#" + orderBy);
                } else if (sortBy == 5){
                    SortUtil.sort(songs, "getDuration#" + orderBy);
                } else if (sortBy == 6){
                    SortUtil.sort(songs, "getAlbum#" + orderBy);
                }
                // makeThumb runs on each song before serialisation, so whatever it fills in is
                // part of each listed song.
                for(DSong song: songs) {
                    song.makeThumb();
                }

                Map<String, Object> result = new HashMap<>();
                result.put("code", 0);
                result.put("children", songs);
                HttpResponse.sendRoot(ctx, result);
            } break;
            case "/musics/thumbnail":{
                long id = getGetLong(ctx.getHttpRequest(), "id");
                DSong song = DSong.data(id);
                // An unknown id gets the bundled placeholder picture rather than an error.
                if (song == null){
                    HttpResponse.sendAssetFile(ctx, "play/static/images/music.png", "image/png");
                    return;
                }

                song.makeThumb();
                // A size of zero or less means no embedded picture; otherwise only the first
                // _id3tagPicSize bytes of _id3tagPicData are sent, with the tag's own MIME type.
                if (song._id3tagPicSize <= 0){
                    HttpResponse.sendAssetFile(ctx, "play/static/images/music.png", "image/png");
                    return;
                }

                ByteBuf buf = Unpooled.buffer();
                buf.writeBytes(song._id3tagPicData, 0, song._id3tagPicSize);
                HttpResponse.sendByteBuff(ctx, song._id3tagMineType, buf);
            } break;
            case "/musics/play":{
                long id = getGetLong(ctx.getHttpRequest(), "id");
                DSong song = DSong.data(id);
                // Only access type 2 is limited to songs under its allowed root; other types skip
                // that check.
                if (song == null || (askType == 2 && !FilesAppHandler.isInsideFolder(song.getAbsoultePath(), FilesAppHandler.allowedRoot(askType)))) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                try {
                    // Every song is sent with the content type audio/mpeg.
                    HttpResponse.sendRangeFile(ctx, song.getAbsoultePath(), "audio/mpeg");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } break;
            case "/musics/playInline":{
                String path = getGetString(ctx.getHttpRequest(), "path");
                // The extension is the text after the last dot, e.g. song.flac gives flac; with no
                // dot, lastIndexOf returns -1 and the whole path is taken as the extension.
                String ext = path.substring(path.lastIndexOf(".") + 1);
                String mimeType = "";
                // The first entry whose extension set contains ext supplies the MIME type;
                // Set.contains matches case-sensitively.
                for (Map.Entry<String, Set<String>> item: HttpUtil.mimeTypes.entrySet()){
                    if (item.getValue().contains(ext)){
                        mimeType = item.getKey();
                        break;
                    }
                }
                if (mimeType.isEmpty()) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                File target = resolveInStorage(path);
                // The path must pass both checks: under external storage, and under the root
                // allowed for this caller's access type.
                if (target == null || !FilesAppHandler.isInsideFolder(target.getPath(), FilesAppHandler.allowedRoot(askType))) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                try {
                    HttpResponse.sendFileDisposition(ctx, target.getPath(), mimeType, "inline");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } break;
        }
    }
}
