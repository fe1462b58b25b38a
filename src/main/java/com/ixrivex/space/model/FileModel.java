/*
 * Reads the MediaStore external files table and turns its rows into FileEntity objects; it can
 * also look up, delete and create single entries. Queries go through the current activity's
 * ContentResolver, mostly with the shared projection. Each row passes through Cursor2FileEntity,
 * which derives name, parent path, title and extension and returns null for rows to skip; callers
 * drop those. The model is a lazily built singleton, and BaseModel's constructor reads the current
 * activity, so one must exist on the first getIns call. createImageThumb removes any entry
 * deleteFile finds for the name before inserting a fresh row and writing the bytes.
 */
package com.ixrivex.space.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrivex.space.activity.BaseActivity;
import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.util.AppManager;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FileModel extends BaseModel {
    private static FileModel ins;
    /**
     * Created on first use under the class lock; the second null check inside the lock stops two
     * threads that both saw null from each building an instance.
     */
    public static FileModel getIns() {
        if(ins==null){
            synchronized (FileModel.class){
                if(ins==null) ins = new FileModel();
            }
        }
        return ins;
    }
    /**
     * Each column read in Cursor2FileEntity must be listed here, because it looks columns up by
     * name with getColumnIndexOrThrow, which throws when one is missing.
     */
    public String[] projection = {
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_EXPIRES,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT
    };
    public List<FileEntity> getMediaFilesByExtension(String[] extensions) {
        // 查询外部存储设备中的所有媒体文件
        Uri queryUri = MediaStore.Files.getContentUri("external");
        return getMediaFilesByExtension(queryUri,extensions);
    }
    /**
     * Matches names ending in any given extension with a size above zero. extensions {"jpg","png"}
     * gives (DISPLAY_NAME LIKE ? OR DISPLAY_NAME LIKE ?) AND SIZE > 0 with arguments %.jpg and
     * %.png. At least one extension is needed, since an empty array leaves empty parentheses. Rows
     * come in the provider's default order.
     */
    public List<FileEntity> getMediaFilesByExtension(Uri queryUri,String[] extensions){
        // 构建 SQL 查询条件
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[extensions.length];
        // 括号使大小条件作用于所有扩展名
        selection.append("(");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?");
            // The % accepts any prefix, and the leading dot keeps a name merely ending in the
            // letters, such as xjpg, from matching.
            selectionArgs[i] = "%." + extensions[i];
        }
        selection.append(")");
        selection.append(" AND " + MediaStore.Files.FileColumns.SIZE + " > 0");
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(queryUri,projection,selection.toString(),selectionArgs,null);
        List<FileEntity> fileList = new ArrayList<FileEntity>();
        // 遍历查询结果
        while (cursor.moveToNext()) {
            FileEntity file = Cursor2FileEntity(FileEntity.class,cursor,null);
            if(file!=null)
               fileList.add(file);
        }
        cursor.close();
        return fileList;
    }

    /**
     * Copies by reflection the value of each field DSuper.getAllFields reports for the parent's
     * runtime class onto child; references are copied, not the objects they point to. child must
     * be an instance of that class, which holds when parent is a plain FileEntity, or Field.set
     * throws.
     */
    public static <T extends FileEntity> void copyToChild(FileEntity parent, T child) {
        List<Field> fields = DSuper.getAllFields(parent.getClass());
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                field.set(child, field.get(parent));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns every row under queryUri, newest modification first, skipping rows Cursor2FileEntity
     * rejects; no rows gives an empty list.
     */
    public List<FileEntity> getMediaEntitys(Uri queryUri){
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(queryUri,projection,null,null,MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC");
        Log.d("getMediaEntitys","size:"+cursor.getCount());
        List<FileEntity> fileList = new ArrayList<FileEntity>();
        // moveToFirst before the do-while makes the first row count and skips the loop for an
        // empty cursor.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FileEntity file = Cursor2FileEntity(FileEntity.class,cursor,null);
                if(file!=null) {
                    fileList.add(file);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return  fileList;
    }

    /**
     * Same as the one-argument form, filtered by the caller's selection and arguments.
     */
    public List<FileEntity> getMediaEntitys(Uri queryUri,String selection,String[] selectionArgs){
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(queryUri,projection,selection,selectionArgs,MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC");
        List<FileEntity> fileList = new ArrayList<FileEntity>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FileEntity file = Cursor2FileEntity(FileEntity.class,cursor,null);
                if(file!=null) {
                    fileList.add(file);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return  fileList;
    }
    /**
     * Factory given the row's media id; returning null makes Cursor2FileEntity fall back to
     * Tclazz's no-arg constructor.
     */
    public interface NewInstance<T>{
        T apply(long id);
    }
    /**
     * Maps the cursor's current row, which must be positioned and hold every projection column.
     * DATA must contain a slash, or computing parentPath with an end index of -1 throws.
     */
    public static <T extends FileEntity> T Cursor2FileEntity(Class<T> Tclazz,Cursor cursor,NewInstance<T> newInstance){
        String absPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
        String galleryName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
        long insertTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
        long expiredTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_EXPIRES));
        long updateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
        long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
        // Text after the last slash: /sdcard/DCIM/a.jpg gives a.jpg.
        String fileName = absPath.substring(absPath.lastIndexOf("/")+1);
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION));
        int wIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH);
        int hIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT);
        int width = cursor.getInt(wIdx);
        int height = cursor.getInt(hIdx);
        // Skips names whose only dot is the leading one, such as .nomedia; .backup.zip is kept
        // because its last dot comes later.
        if(fileName.lastIndexOf(".")==0) return null;
        if(galleryName==null||galleryName.isEmpty())
            galleryName = "未归类";
        FileEntity file=null;
        // With no dot, lastIndexOf is -1, so the whole name becomes the extension: README gives
        // README, while photo.jpg gives jpg.
        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        try {
            if(newInstance!=null) file = newInstance.apply(mediaId);
            // A missing factory, or a null from it, falls back to reflection, which needs an
            // accessible no-arg constructor; failures become RuntimeException.
            if(file==null) file = Tclazz.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        String parentPath = absPath.substring(0,absPath.lastIndexOf("/"));
        // The root is the primary external storage path, not derived from absPath.
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        file.setId(mediaId);
        file.setAbsoultePath(absPath);
        file.setParenetPath(parentPath);
        file.setPath(fileName);
        file.setRootPath(rootPath);
        file.setFileName(fileName);
        file.setCode(0);
        file.setFileCount(0);
        file.setMineType(mimeType);
        int dotIdx = fileName.lastIndexOf(".");
        // photo.jpg gives title photo; a name without a dot keeps the whole name.
        file.setTitle(dotIdx > 0 ? fileName.substring(0,dotIdx) : fileName);//去掉后缀
        file.setSize(size);
        file.setUpdateTime(updateTime);
        file.setExtension(extension);
        file.setGalleryName(galleryName);
        file.setDuration(duration);
        file.setWidth(width);
        file.setHeight(height);
        // The unchecked cast holds because file came either from the T factory or from Tclazz.
        return (T) file;
    }

    /**
     * Looks up one row by _ID and maps it; null when no row matches or the row is rejected. The
     * finally block closes the cursor even if mapping throws.
     */
    public FileEntity getMediaEntity(Uri queryUri,long mediaId){
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(queryUri,projection,MediaStore.Files.FileColumns._ID + " = ?",new String[]{String.valueOf(mediaId)},null);
        FileEntity fileEntity=null;
        try {
            if (cursor != null && cursor.moveToFirst() ){
                fileEntity = Cursor2FileEntity(FileEntity.class,cursor,null);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return  fileEntity;
    }

    /**
     * Same lookup, but matching the DATA column exactly against _data.
     */
    public FileEntity getMediaEntity(Uri queryUri,String _data){
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(queryUri,projection,MediaStore.Files.FileColumns.DATA + " = ?",new String[]{_data},null);
        FileEntity fileEntity=null;
        try {
            if (cursor != null && cursor.moveToFirst() ){
                fileEntity = Cursor2FileEntity(FileEntity.class,cursor,null);
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return  fileEntity;
    }
    /**
     * relativePath is compared for exact equality with the DATA column; a miss is only logged.
     */
    public void deleteFile(String relativePath) {
        // 查询文件
        Uri uri = getFileUri(relativePath);
        if (uri != null) {
            deleteFileUsingContentResolver(uri);
        } else {
            Log.d("deleteFile","未找到文件");
        }
    }
    /**
     * Any exception is caught and printed, so callers never learn the outcome; zero deleted rows
     * is only logged.
     */
    private void deleteFileUsingContentResolver(Uri uri) {
        try {
            ContentResolver  resolver = AppManager.M().currentActivity().getContentResolver();
            int rowsDeleted = resolver.delete(uri, null, null);
            if (rowsDeleted > 0) {
                Log.d("deleteFileUsingContentResolver","文件删除成功");
            } else {
                Log.d("deleteFileUsingContentResolver","文件删除失败，文件可能不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 创建文件并写入内容
    public String createImageThumb(String fileName,byte[] content) {
        // Removes an existing entry whose DATA equals fileName before inserting, when such an
        // entry is found.
        this.deleteFile(fileName);
        ContentValues values = new ContentValues();
        // 配置文件名和MIME类型
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, "lebaospace/jpg");
        // 配置文件路径
        values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/LeBaoSpace/thumb");
        // The row is placed in a thumb folder under Documents via RELATIVE_PATH, a MediaStore
        // column available from Android 10; a null Uri from insert makes the method return null.
        Uri uri = AppManager.M().currentActivity().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        if (uri != null) {
            // try-with-resources closes the stream on every path; a null stream or an IOException
            // returns null.
            try (OutputStream outputStream = AppManager.M().currentActivity().getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    outputStream.write(content);
                    System.out.println("文件已成功创建并写入 fileName="+fileName);
                    // Returns the encoded path of the content Uri, such as /external/file/123, not
                    // a filesystem path.
                    return uri.getEncodedPath();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }else return null;
    }
    // 获取文件的 Uri
    private Uri getFileUri(String relativePath) {
        ContentResolver contentResolver = AppManager.M().currentActivity().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[] { relativePath };
        Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int id = cursor.getInt(columnIndex);
            Uri fileUri = ContentUris.withAppendedId(uri, id);
            cursor.close();
            return fileUri;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }
    /**
     * Reads DATA from the first row at uri, or null when there is none; the current activity must
     * be a BaseActivity or the cast throws.
     */
    public String queryFileAbsPath(Uri uri) {
        ContentResolver  resolver = ((BaseActivity) AppManager.M().currentActivity()).getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Matches DATA exactly and maps the first row with all columns selected; null when nothing
     * matches or the row is rejected.
     */
    public FileEntity queryMediaByAbsPath(String absPath){
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[] { absPath };
        FileEntity media=null;
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(uri, null, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                if((media = this.Cursor2FileEntity(FileEntity.class,cursor,null)) != null)
                    return media;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return media;
    }
    /**
     * Returns the _ID of the first row whose DATA equals absPath, or 0 when none matches.
     */
    public long queryMediaIdByAbsPath(String absPath){
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[] { absPath };
        long mediaId=0;
        Cursor cursor = AppManager.M().currentActivity().getContentResolver().query(uri, null, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                mediaId = cursor.getLong(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaId;
    }

}
