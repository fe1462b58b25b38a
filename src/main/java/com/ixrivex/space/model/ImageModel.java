/*
 * Reads JPEG and PNG entries from MediaStore's external image collection and turns each row into a
 * DImage, newest modification first. A single shared instance comes from getIns. getImages queries
 * through the inherited resolver and hands each row to FileModel.Cursor2FileEntity together with a
 * lookup by id. It then records each new entity in the DImage.data() map, keyed by id.
 */
package com.ixrivex.space.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ixrivex.space.data.table.data.DImage;

import java.util.ArrayList;
import java.util.List;

public class ImageModel extends BaseModel{

    /**
     * volatile lets the double-checked locking in getIns publish a fully built instance to other
     * threads.
     */
    private static volatile ImageModel instance;

    /**
     * The first check skips locking once the instance exists. The second check, made under the
     * class lock, keeps two racing threads from each creating an instance.
     */
    public static ImageModel getIns(){
        if (instance ==null){
            synchronized (ImageModel.class){
                if (instance ==null){
                    instance =new ImageModel();
                }
            }
        }
        return instance;
    }

    public  List<DImage> getImages(boolean onlyCamera){
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_EXPIRES,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DURATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        Cursor cursor =null;
        // With onlyCamera the filter adds a bucket-name match, so only images whose bucket display
        // name is exactly Camera are returned.
        if (onlyCamera){
            String[] selectionArgs = new String[] { "image/jpeg", "image/png" ,"Camera"};
            String selection = MediaStore.Images.Media.MIME_TYPE + " IN (?, ?) AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        }else{
            String[] selectionArgs = new String[]{ "image/jpeg", "image/png"};
            String selection = MediaStore.Images.Media.MIME_TYPE + " IN (?, ?)";
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        }
        List<DImage> arrays =new ArrayList<>();
        while (cursor.moveToNext()){
            DImage dImage = FileModel.Cursor2FileEntity(DImage.class, cursor, (id) -> DImage.data(id));
            if (dImage !=null){
                dImage.makeSession();
                arrays.add(dImage);
                // The map keeps the first entity stored for each id. A later scan that finds the
                // same id still adds the new object to the returned list but leaves the map entry
                // untouched.
                if (!DImage.data().containsKey(dImage.getId())){
                    DImage.data().put(dImage.getId(),dImage);
                }
            }
        }
        cursor.close();
        return  arrays;
    }
}
