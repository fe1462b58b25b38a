/*
 * Serves the image endpoints: a flat list grouped into sections, per-folder grouped lists,
 * metadata, thumbnail bytes and the full file. doOnRequest routes on the URI. The lookup endpoints
 * resolve a media record through queryFileEntity from an id or path query parameter, then load the
 * DImage with that record's id and pass both to FileModel.copyToChild before answering. The list
 * endpoints read images from ImageModel, sort them with SortUtil on getSection1, and build
 * parallel lists of ids, section keys and section names, plus a map from section key to ids, for
 * the client to draw grouped views.
 */
package com.ixrivex.space.controller;

import android.content.Context;
import android.provider.MediaStore;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.table.data.DImage;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.model.ImageModel;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.util.SortUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageAppHandler extends BaseAppHandler {

    /**
     * Prefers id over path when both parameters are present. It returns null when neither is
     * given, and otherwise returns whatever getMediaEntity yields for that id or path in the
     * external images collection; each caller turns null into a 400 response.
     */
    public FileEntity queryFileEntity(HttpRequest req) {
        FileEntity fileEntity = null;
        if (req.getParams.containsKey("id")) {
            long id = getGetLong(req, "id");
            fileEntity = FileModel.getIns().getMediaEntity(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id);
        } else if (req.getParams.containsKey("path")) {
            String path = getGetString(req, "path");
            fileEntity = FileModel.getIns().getMediaEntity(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    path);
        }

        return fileEntity;
    }

    @Override
    public void doOnRequest(DPlayUser app, CtxWrapper ctx, Context context) throws Exception {
        switch (ctx.getUri()){
            case "/images/list":{
                boolean onlyCamera = getGetBoolean(ctx.getHttpRequest(), "onlyCamera");
                // groupBy selects one of four section getter pairs, 0 through 3 mapping to
                // getSection1..4 with the matching name getter.
                int mode = getGetInt(ctx.getHttpRequest(), "groupBy");

                List<DImage> images = ImageModel.getIns().getImages(onlyCamera);
                // The spec string names a getter and, after '#', an order value passed to
                // SortUtil, so ids later appear grouped in that order.
                SortUtil.sort(images, "getSection1#-1");

                // itemIds, children and itemIdsForSection stay parallel in sorted image order, so
                // index i in each describes the same image; sections and sectionNames keep
                // first-seen order without duplicates.
                List<Object> itemIds = new ArrayList<>();
                List<DImage> children = new ArrayList<>();
                List<Object> itemIdsForSection = new ArrayList<>();
                List<Object> sections = new ArrayList<>();
                List<String> sectionNames = new ArrayList<>();
                Map<Object, List<Object>> sectionMap = new HashMap<>();
                for(DImage image: images) {
                    itemIds.add(image.getId());
                    children.add(image);
                    // These defaults are what a groupBy outside 0..3 leaves in place, so such a
                    // value behaves like 0.
                    long section = image.getSection1();
                    String sectionName = image.getSectionName1();
                    if (mode == 0){
                        section = image.getSection1();
                        sectionName = image.getSectionName1();
                    } else if (mode == 1){
                        section = image.getSection2();
                        sectionName = image.getSectionName2();
                    } else if (mode == 2){
                        section = image.getSection3();
                        sectionName = image.getSectionName3();
                    } else if (mode == 3){
                        section = image.getSection4();
                        sectionName = image.getSectionName4();
                    }

                    itemIdsForSection.add(section);

                    // contains uses equals on the boxed long, so equal keys are added once; each
                    // check is a linear scan of the list.
                    if (!sections.contains(section)) {
                        sections.add(section);
                    }

                    // Names are deduplicated separately from keys, so two keys sharing one name
                    // give a shorter sectionNames than sections.
                    if (!sectionNames.contains(sectionName)) {
                        sectionNames.add(sectionName);
                    }

                    // Example: ids 5 and 7 in section 100 and id 9 in section 200 give sectionMap
                    // {100:[5,7], 200:[9]}, sections [100,200] and itemIdsForSection
                    // [100,100,200].
                    if (sectionMap.containsKey(section)) {
                        sectionMap.get(section).add(image.getId());
                    } else {
                        List<Object> sectionItemIds = new ArrayList<>();
                        sectionItemIds.add(image.getId());
                        sectionMap.put(section, sectionItemIds);
                    }
                }

                Map<String, Object> result = new HashMap<>();
                result.put("code", 0);
                result.put("message", "");
                result.put("itemIds", itemIds);
                result.put("children", children);
                result.put("itemIdsForSection", itemIdsForSection);
                // Counts distinct section keys, not distinct names.
                result.put("sectionCount", sections.size());
                result.put("sectionMap", sectionMap);
                result.put("sectionNames", sectionNames);
                result.put("sections", sections);

                HttpResponse.sendRoot(ctx, result);
            } break;
            case "/images/infos":{
                FileEntity fileEntity = queryFileEntity(ctx.getHttpRequest());
                if (fileEntity == null){
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                // The media record only locates the file; DImage.data supplies this app's image
                // data for the same id, and a missing entry is also answered with 400.
                DImage image = DImage.data(fileEntity.getId());
                if (image == null) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                // Runs before the image is serialised, so whatever copyToChild sets on it is part
                // of the response.
                FileModel.copyToChild(fileEntity, image);

                Map<String, Object> rst = new HashMap<String, Object>();
                rst.put("code", 0);
                rst.put("data", image);
                HttpResponse.sendRoot(ctx, rst);
            } break;
            case "/images/thumbnail":{
                FileEntity fileEntity = queryFileEntity(ctx.getHttpRequest());
                if (fileEntity == null){
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                DImage image = DImage.data(fileEntity.getId());
                if (image == null) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                FileModel.copyToChild(fileEntity, image);

                // A null result means no thumbnail could be made and is reported as 400.
                byte[] thumb = image.makeThumb();
                if (thumb == null) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                // An unpooled buffer grows as written; the whole byte array is copied in and sent
                // with the image's own MIME type.
                ByteBuf buf = Unpooled.buffer();
                buf.writeBytes(thumb, 0, thumb.length);
                HttpResponse.sendByteBuff(ctx, image.getMineType(), buf);
            }break;
            case "/images/fullimage":{
                FileEntity fileEntity = queryFileEntity(ctx.getHttpRequest());
                if (fileEntity == null){
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                DImage image = DImage.data(fileEntity.getId());
                // guests see images inside the guest folder only
                if (image == null || (UserModel.getUserAskModel(ctx) == 2
                        && !FilesAppHandler.isInsideFolder(fileEntity.getAbsoultePath(), FilesAppHandler.allowedRoot(2)))) {
                    HttpResponse.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                    return;
                }

                FileModel.copyToChild(fileEntity, image);

                try {
                    // With download=true the file goes out with an attachment disposition, so a
                    // browser saves it; otherwise it is sent as a plain file. Checked failures are
                    // rethrown below as RuntimeException.
                    if (getGetBoolean(ctx.getHttpRequest(), "download") == true) {
                        HttpResponse.sendFileDisposition(ctx, image.getAbsoultePath(), image.getMineType(), "attachment");
                    } else {
                        HttpResponse.sendFile(ctx, image.getAbsoultePath(), image.getMineType());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }break;
            case "/images/folders":{
                // Five maps keyed by gallery name hold, per gallery, the same structures
                // /images/list builds; here grouping always uses getSection1.
                Map<String, List<Object>> itemIdsByGallery = new HashMap<>();

                Map<String, List<Object>> itemIdsForSectionByGallery = new HashMap<>();
                Map<String, List<Object>> sectionsByGallery = new HashMap<>();
                Map<String, List<String>> sectionNamesByGallery = new HashMap<>();
                Map<String, Map<Object, List<Object>>> sectionMapByGallery = new HashMap<>();

                List<DImage> images = ImageModel.getIns().getImages(false);
                SortUtil.sort(images, "getSection1#-1");

                for(DImage image: images) {
                    // Deleted images are skipped here, while /images/list takes the list as
                    // returned.
                    if (image.isDeleted()){
                        continue;
                    }

                    {
                        long section = image.getSection1();
                        String sectionName = image.getSectionName1();
                        String galleryName = image.getGalleryName();

                        if (itemIdsByGallery.containsKey(galleryName)) {
                            itemIdsByGallery.get(galleryName).add(image.getId());
                        } else {
                            List<Object> items = new ArrayList<>();
                            items.add(image.getId());
                            itemIdsByGallery.put(galleryName, items);
                        }

                        if (itemIdsForSectionByGallery.containsKey(galleryName)) {
                            itemIdsForSectionByGallery.get(galleryName).add(section);
                        } else {
                            List<Object> sections = new ArrayList<>();
                            sections.add(section);
                            itemIdsForSectionByGallery.put(galleryName, sections);
                        }

                        if (sectionsByGallery.containsKey(image.getGalleryName())) {
                            List<Object> sections = sectionsByGallery.get(image.getGalleryName());
                            if (!sections.contains(section)) {
                                sections.add(section);
                            }
                        } else {
                            List<Object> sections = new ArrayList<>();
                            sections.add(section);
                            sectionsByGallery.put(galleryName, sections);
                        }

                        if (sectionNamesByGallery.containsKey(image.getGalleryName())) {
                            List<String> sectionNames = sectionNamesByGallery.get(image.getGalleryName());
                            if (!sectionNames.contains(sectionName)) {
                                sectionNames.add(sectionName);
                            }
                        } else {
                            List<String> sectionNames = new ArrayList<>();
                            sectionNames.add(sectionName);
                            sectionNamesByGallery.put(galleryName, sectionNames);
                        }

                        if (sectionMapByGallery.containsKey(image.getGalleryName())) {
                            Map<Object, List<Object>> sectionMap = sectionMapByGallery.get(image.getGalleryName());
                            if (sectionMap.containsKey(section)) {
                                sectionMap.get(section).add(image.getId());
                            } else {
                                List<Object> sectionItemIds = new ArrayList<>();
                                sectionItemIds.add(image.getId());
                                sectionMap.put(section, sectionItemIds);
                            }
                        } else {
                            Map<Object, List<Object>> sectionMap = new HashMap<>();
                            List<Object> sectionItemIds = new ArrayList<>();
                            sectionItemIds.add(image.getId());
                            sectionMap.put(section, sectionItemIds);
                            sectionMapByGallery.put(galleryName, sectionMap);
                        }
                    }
                }

                List<Object> results = new ArrayList<>();

                // One folder object per gallery. HashMap iteration order is unspecified, so
                // folders arrive in no fixed order, while ids inside each folder keep the sorted
                // order.
                Iterator<Map.Entry<String, Map<Object, List<Object>>>> iter = sectionMapByGallery.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Map<Object, List<Object>>> item = iter.next();

                    String galleryName = item.getKey();
                    Map<Object, List<Object>> sectionMap = item.getValue();
                    List<Object> itemIds = itemIdsByGallery.get(galleryName);
                    List<Object> itemIdsForSection = itemIdsForSectionByGallery.get(galleryName);
                    List<Object> sections = sectionsByGallery.get(galleryName);
                    List<String> sectionNames = sectionNamesByGallery.get(galleryName);

                    Map<String, Object> folder = new HashMap<>();
                    // Every gallery key was created together with its first id, so itemIds is
                    // never empty; that first image's path becomes the folder's absoultePath.
                    DImage image = DImage.data((Long) itemIds.get(0));
                    List<DImage> children = new ArrayList<>();
                    for(Object id: itemIds) {
                        // Children are reloaded by id through DImage.data, without the copyToChild
                        // step the single-image endpoints use.
                        children.add(DImage.data((Long) id));
                    }

                    folder.put("absoultePath", image.getAbsoultePath());
                    folder.put("folderName", galleryName);
                    folder.put("code", 0);
                    folder.put("itemIds", itemIds);
                    folder.put("children", children);
                    folder.put("itemIdsForSection", itemIdsForSection);
                    folder.put("sectionCount", sections.size());
                    folder.put("sectionMap", sectionMap);
                    folder.put("sectionNames", sectionNames);
                    folder.put("sections", sections);
                    results.add(folder);
                }

                Map<String, Object> result = new HashMap<>();
                result.put("code", 0);
                result.put("folders", results);
                HttpResponse.sendRoot(ctx, result);
            } break;
        }
    }
}
