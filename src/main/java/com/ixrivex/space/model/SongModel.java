/*
 * Lists audio/mpeg files from MediaStore's external audio collection as DSong entities, newest
 * modification first. It can return them all at once, one page at a time, or only as a count. All
 * three queries share songSelection and songSelectionArgs, so changing those fields changes every
 * result together. Both list methods map rows through FileModel.Cursor2FileEntity with a lookup by
 * id. They register each new song in DSong.data() keyed by id, and the first entry for a repeated
 * id is the one kept.
 */
package com.ixrivex.space.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ixrivex.space.data.table.data.DSong;

import java.util.ArrayList;
import java.util.List;

public class SongModel extends BaseModel{

    private static SongModel instance;

    public static SongModel getIns(){
        if (instance ==null){
            synchronized (SongModel.class){
                if (instance ==null){
                    instance =new SongModel();
                }
            }
        }
        return instance;
    }


    /**
     * The placeholder list holds one ? for each entry of songSelectionArgs. Adding a mime type
     * means adding both a ? here and an argument below.
     */
    private String songSelection ="mime_type IN (?)";
    private String[] songSelectionArgs =new String[]{ "audio/mpeg"};
    public List<DSong> getSongs(){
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

        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, songSelection,
                    songSelectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        List<DSong> arrays =new ArrayList<>();
        while (cursor.moveToNext()){
            DSong song = FileModel.Cursor2FileEntity(com.ixrivex.space.data.table.data.DSong.class, cursor, (id) -> com.ixrivex.space.data.table.data.DSong.data(id));
            if (song !=null){
                arrays.add(song);
                if (!com.ixrivex.space.data.table.data.DSong.data().containsKey(song.getId())){
                    com.ixrivex.space.data.table.data.DSong.data().put(song.getId(),song);
                }
            }
        }
        cursor.close();
        return  arrays;
    }

    /**
     * page counts from 1. The query still loads the whole result set, and only the rows from (page
     * - 1) * limit up to, but not including, (page - 1) * limit + limit are mapped.
     */
    public List<DSong> getSongs(int page, int limit){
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

        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, songSelection,
                songSelectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        int totalCount = cursor.getCount(); // 歌曲的总数量
        int startPosition = (page - 1) * limit; // 分页加载，计算起始位置
        int endPosition = Math.min(startPosition + limit, totalCount); // 计算加载区间的结束位置
        List<DSong> arrays =new ArrayList<>();
        // A start at or past the row count makes moveToPosition fail and returns an empty list;
        // for example, page 4 with limit 10 and 25 songs starts at row 30. A page below 1 gives a
        // negative start and also yields an empty list.
        if (cursor.moveToPosition(startPosition)) {
            do {
                DSong song = FileModel.Cursor2FileEntity(com.ixrivex.space.data.table.data.DSong.class, cursor, (id) -> com.ixrivex.space.data.table.data.DSong.data(id));
                if (song !=null){
                    arrays.add(song);
                    if (!com.ixrivex.space.data.table.data.DSong.data().containsKey(song.getId())){
                        com.ixrivex.space.data.table.data.DSong.data().put(song.getId(),song);
                    }
                }
            } while (cursor.moveToNext() && cursor.getPosition() < endPosition);
        }
        cursor.close();
        return  arrays;
    }

    /**
     * Uses the same selection as the list methods but projects only the id column, so the count
     * equals the number of rows those queries return. A null cursor gives 0.
     */
    public int getTotalSongs() {
        String[] projection = {MediaStore.Audio.Media._ID};

        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // 查询音频文件的 URI
                projection,
                songSelection,
              songSelectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        );


        int totalSongs = 0;
        if (cursor != null) {
            try {
                totalSongs = cursor.getCount(); // 获取音频文件的总数量
            } finally {
                cursor.close();
            }
        }

        return totalSongs;
    }



}
