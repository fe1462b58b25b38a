/*
 * Reads MP4 entries from MediaStore's external video collection and turns each row into a DVideo,
 * newest modification first, optionally limited to the Camera bucket. getIns hands out one shared
 * instance. getVideos maps rows with FileModel.Cursor2FileEntity and a lookup by id, calls
 * makeSession on each entity, and records new ids in DVideo.data().
 */
package com.ixrivex.space.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ixrivex.space.data.table.data.DVideo;

import java.util.ArrayList;
import java.util.List;

public class VideoModel extends BaseModel{

    private static VideoModel instance;

    /**
     * Double-checked locking: only the first caller that still finds no instance while holding the
     * class lock creates it.
     */
    public static VideoModel getIns(){
        if (instance ==null){
            synchronized (VideoModel.class){
                if (instance ==null){
                    instance =new VideoModel();
                }
            }
        }
        return instance;
    }


    public  List<DVideo> getVideos(boolean onlyCamera){
        String[] projection = new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.DATE_EXPIRES,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        Cursor cursor =null;
        // onlyCamera adds an exact bucket-name match on Camera to the mime-type filter.
        if (onlyCamera){
            String[] selectionArgs = new String[]{ "video/mp4" ,"Camera"};
            String selection = MediaStore.Images.Media.MIME_TYPE + " IN (?) AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        }else{
            String[] selectionArgs = new String[]{ "video/mp4"};
            String selection = MediaStore.Images.Media.MIME_TYPE + " IN (?)";
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        }
        List<DVideo> arrays =new ArrayList<>();
        while (cursor.moveToNext()){
            DVideo dVideo = FileModel.Cursor2FileEntity(DVideo.class, cursor, (id) -> DVideo.data(id));
            if (dVideo !=null){
                dVideo.makeSession();
                arrays.add(dVideo);
                // An id already in the map keeps its earlier entity, though the freshly mapped one
                // is still returned in the list.
                if (!DVideo.data().containsKey(dVideo.getId())){
                    DVideo.data().put(dVideo.getId(),dVideo);
                }
            }
        }
        cursor.close();
        return  arrays;
    }
}
