/*
 * Serves the /videos routes: metadata, thumbnail and range-streamed playback for a single video,
 * plus two grouped listings of the video collection. Single-video routes resolve a media-store
 * entry from an id or path parameter and require a matching DVideo record. They copy the entry's
 * fields into that record before using it. The listings sort videos by their first section value
 * and build parallel per-section structures; the folder listing does this separately for each
 * gallery name.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.provider.MediaStore;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DVideo;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.model.VideoModel;
import com.ixrivex.space.util.SortUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoAppHandler extends BaseAppHandler {

    /**
     * Resolves the requested video from the media store; an id parameter takes precedence over
     * path, and the result is null when neither is present or no entry matches.
     */
    public FileEntity queryFileEntity(HttpRequest httpRequest) {
        FileEntity fileEntity = null;

        if (httpRequest.getParams.containsKey("id")) {
            long id = getGetLong(httpRequest, "id");
            fileEntity = FileModel.getIns().getMediaEntity(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

        } else if (httpRequest.getParams.containsKey("path")) {
            String path = getGetString(httpRequest, "path");
            fileEntity = FileModel.getIns().getMediaEntity(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);

        }
        return fileEntity;
    }

    @Override
    public void doOnRequest(DPlayUser oplayUser, CtxWrapper ctxWrapper, Context context) throws Exception {

        String api = ctxWrapper.getUri();
        switch (api) {
            case "/videos/infos": {
                FileEntity fileEntity = queryFileEntity(ctxWrapper.getHttpRequest());
                if (null == fileEntity) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }
                // A video the media store knows but the DVideo table lacks is answered with 400,
                // the same status as an unresolved request.
                DVideo video = DVideo.data(fileEntity.getId());
                if (null == video) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                // Fills the record from the freshly queried media-store entry before it is
                // serialized.
                FileModel.copyToChild(fileEntity, video);

                Map<String, Object> responseBody = new HashMap<>();

                responseBody.put("code", 0);
                responseBody.put("data", video);
                HttpResponse.sendRoot(ctxWrapper, responseBody);
                break;
            }
            case "/videos/thumbnail": {
                FileEntity fileEntity = queryFileEntity(ctxWrapper.getHttpRequest());
                if (null == fileEntity) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }
                DVideo video = DVideo.data(fileEntity.getId());
                if (null == video) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                FileModel.copyToChild(fileEntity, video);

                // A null thumbnail also yields 400; otherwise the bytes are sent as a JPEG image.
                byte[] thumb = video.makeThumb();
                if (null == thumb) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                ByteBuf byteBuf = Unpooled.buffer();
                byteBuf.writeBytes(thumb, 0, thumb.length);
                HttpResponse.sendByteBuff(ctxWrapper, "image/jpeg", byteBuf);
                break;
            }
            case "/videos/play": {
                FileEntity fileEntity = queryFileEntity(ctxWrapper.getHttpRequest());
                if (null == fileEntity) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }
                DVideo video = DVideo.data(fileEntity.getId());
                // guests see videos inside the guest folder only
                if (null == video || (UserModel.getUserAskModel(ctxWrapper) == 2
                        && !FilesAppHandler.isInsideFolder(fileEntity.getAbsoultePath(), FilesAppHandler.allowedRoot(2)))) {
                    HttpResponse.sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                    return;
                }
                FileModel.copyToChild(fileEntity, video);

                // Any failure while streaming is rethrown unchecked, so it leaves doOnRequest as a
                // RuntimeException.
                try {
                    HttpResponse.sendRangeFile(ctxWrapper, video.getAbsoultePath(), "video/mp4");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            }
            case "/videos/folders": {
                // Five maps keyed by gallery name collect, per folder: all item ids, one section
                // value per item in the same order, the distinct section values, the distinct
                // section names, and a section-to-ids map. If gallery "Cam" sorts as A (section
                // 5), B (5), C (3), they hold [A, B, C], [5, 5, 3], [5, 3], two names and {5: [A,
                // B], 3: [C]}.
                Map<String, List<Long>> mapKeyAndIds = new HashMap<>();
                Map<String, List<Long>> mapKeySection = new HashMap<>();
                Map<String, List<Long>> mapKeySectionDetail = new HashMap<>();
                Map<String, List<String>> mapKeySectionName = new HashMap<>();
                Map<String, Map<Long, List<Long>>> mapKeySectionDetailItems = new HashMap<>();
                List<DVideo> data = VideoModel.getIns().getVideos(false);
                // Sorting first fixes the order of every list built below, so itemIds and
                // itemIdsForSection stay aligned index by index.
                SortUtil.sort(data, "getSection1#-1");

                for (DVideo video : data) {
                    // Deleted videos are left out of every map, so a folder appears only if at
                    // least one of its videos is not deleted.
                    if (video.isDeleted()) continue;
                    long sectionVal = video.getSection1();
                    String sectionName = video.getSectionName1();
                    String key = video.getGalleryName();

                    if (mapKeyAndIds.containsKey(key)) {
                        mapKeyAndIds.get(key).add(video.getId());
                    } else {
                        List<Long> newList = new ArrayList<>();
                        newList.add(video.getId());
                        mapKeyAndIds.put(key, newList);
                    }

                    if (mapKeySection.containsKey(key)) {
                        mapKeySection.get(key).add(sectionVal);
                    } else {
                        List<Long> newList = new ArrayList<>();
                        newList.add(sectionVal);
                        mapKeySection.put(key, newList);
                    }

                    if (mapKeySectionDetail.containsKey(video.getGalleryName())) {
                        List<Long> sectionList = mapKeySectionDetail.get(video.getGalleryName());
                        if (!sectionList.contains(sectionVal)) {
                            sectionList.add(sectionVal);
                        }
                    } else {
                        List<Long> newList = new ArrayList<>();
                        newList.add(sectionVal);
                        mapKeySectionDetail.put(key, newList);
                    }

                    if (mapKeySectionName.containsKey(video.getGalleryName())) {
                        List<String> sectionList = mapKeySectionName.get(video.getGalleryName());
                        if (!sectionList.contains(sectionName)) {
                            // Names are deduplicated on their own, so sectionNames can be shorter
                            // than sections when two section values share a name.
                            sectionList.add(sectionName);
                        }
                    } else {
                        List<String> newList = new ArrayList<>();
                        newList.add(sectionName);
                        mapKeySectionName.put(key, newList);
                    }

                    if (mapKeySectionDetailItems.containsKey(video.getGalleryName())) {
                        Map<Long, List<Long>> idsBySection = mapKeySectionDetailItems.get(video.getGalleryName());
                        if (idsBySection.containsKey(sectionVal)) {
                            idsBySection.get(sectionVal).add(video.getId());
                        } else {
                            List<Long> newList = new ArrayList<>();
                            newList.add(video.getId());
                            idsBySection.put(sectionVal, newList);
                        }
                    } else {
                        Map<Long, List<Long>> idsBySection = new HashMap<>();
                        List<Long> newList = new ArrayList<>();
                        newList.add(video.getId());
                        idsBySection.put(sectionVal, newList);
                        mapKeySectionDetailItems.put(key, idsBySection);
                    }
                }

                List<Map<String, Object>> body = new ArrayList<>();
                // Each non-deleted video adds its gallery to all five maps, so every lookup below
                // finds a list for folderName; folder order follows HashMap iteration, not the
                // sort.
                for (Map.Entry<String, Map<Long, List<Long>>> entry : mapKeySectionDetailItems.entrySet()) {
                    String folderName = entry.getKey();
                    Map<Long, List<Long>> mapIds = entry.getValue();
                    List<Long> itemIds = mapKeyAndIds.get(folderName);
                    List<Long> mapSec = mapKeySection.get(folderName);
                    List<Long> mapSecDetail = mapKeySectionDetail.get(folderName);
                    List<String> mapSecName = mapKeySectionName.get(folderName);
                    Map<String, Object> item = new HashMap<>();

                    // The folder's absoultePath is taken from the first video in its sorted id
                    // list.
                    DVideo firstVideo = DVideo.data(itemIds.get(0));

                    List<DVideo> videos = new ArrayList<>();
                    for (Long p : itemIds) {
                        // Records are fetched again by id from the DVideo table to build the
                        // children list.
                        videos.add(DVideo.data(p));
                    }

                    item.put("absoultePath", firstVideo.getAbsoultePath());
                    item.put("folderName", folderName);
                    item.put("code", 0);
                    item.put("itemIds", itemIds);
                    item.put("children", videos);
                    item.put("itemIdsForSection", mapSec);
                    // sectionCount is the number of distinct section values, not the number of
                    // items.
                    item.put("sectionCount", mapSecDetail.size());
                    item.put("sectionMap", mapIds);
                    item.put("sectionNames", mapSecName);
                    item.put("sections", mapSecDetail);
                    body.add(item);
                }
                Map<String, Object> response = new HashMap<>();
                response.put("code", 0);
                response.put("folders", body);
                HttpResponse.sendRoot(ctxWrapper, response);
                break;
            }
            case "/videos/list":
                // onlyCamera is passed to the source query; groupBy 0 to 3 selects which of the
                // four section levels to group by.
                boolean onlyCamera = getGetBoolean(ctxWrapper.getHttpRequest(), "onlyCamera");
                int groupBy = getGetInt(ctxWrapper.getHttpRequest(), "groupBy");

                List<Long> ids = new ArrayList<>();
                List<Object> children = new ArrayList<>();
                List<Long> itemIdsForSection = new ArrayList<>();
                List<Long> sections = new ArrayList<>();
                List<String> sectionNames = new ArrayList<>();
                Map<Long, List<Long>> sectionMap = new HashMap<>();

                List<DVideo> data = VideoModel.getIns().getVideos(onlyCamera);

                // The list is always sorted by the first section value, whatever groupBy selects,
                // and sections and sectionNames record values in order of first appearance under
                // that sort.
                SortUtil.sort(data, "getSection1#-1");

                for (DVideo video : data) {
                    children.add(video);
                    ids.add(video.getId());
                    // These level-1 defaults also apply when groupBy is outside 0 to 3.
                    long sectionVal = video.getSection1();
                    String sectionName = video.getSectionName1();

                    if (groupBy == 0) {
                        sectionVal = video.getSection1();
                        sectionName = video.getSectionName1();
                    } else if (groupBy == 1) {
                        sectionVal = video.getSection2();
                        sectionName = video.getSectionName2();
                    } else if (groupBy == 2) {
                        sectionVal = video.getSection3();
                        sectionName = video.getSectionName3();
                    } else if (groupBy == 3) {
                        sectionVal = video.getSection4();
                        sectionName = video.getSectionName4();
                    }

                    // One entry per video, aligned with ids; unlike the folder route, deleted
                    // videos are not skipped here.
                    itemIdsForSection.add(sectionVal);
                    if (!sections.contains(sectionVal)) {
                        sections.add(sectionVal);
                    }
                    if (!sectionNames.contains(sectionName)) {
                        sectionNames.add(sectionName);
                    }
                    if (sectionMap.containsKey(sectionVal)) {
                        sectionMap.get(sectionVal).add(video.getId());
                    } else {
                        List<Long> newList = new ArrayList<>();
                        newList.add(video.getId());
                        sectionMap.put(sectionVal, newList);
                    }
                }

                Map<String, Object> response = new HashMap<>();
                response.put("code", 0);
                response.put("itemIdsForSection", itemIdsForSection);
                response.put("children", children);
                response.put("message", "");
                // id, isFolder and duration are always 0, false and 0 in this response.
                response.put("id", 0);
                response.put("itemIds", ids);
                response.put("isFolder", false);
                response.put("duration", 0);
                response.put("sectionCount", sections.size());
                response.put("sectionMap", sectionMap);
                response.put("sectionNames", sectionNames);
                response.put("sections", sections);

                HttpResponse.sendRoot(ctxWrapper, response);
                break;
        }
    }
}
