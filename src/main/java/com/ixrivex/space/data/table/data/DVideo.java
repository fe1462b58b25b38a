/*
 * Keeps one video's entry in the in-memory store, with timeline section keys and a JPEG thumbnail
 * cached both in memory and in the Video table of the app database. checkNew() registers an entry
 * by id. makeSession() derives the gallery id and the day, week, month and year sections from
 * updateTime and galleryName. makeThumb() returns thumbnail bytes from memory, from the database
 * or from a freshly rendered frame. Setters and makeSession() call modify() after changing values.
 */
package com.ixrivex.space.data.table.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;
import com.ixrivex.space.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class DVideo extends FileEntity{

    public static DMap data(){
        return Memory.data.getCollection(DVideo.class).getMap(DVideo.class, "id");
    }
    public static DVideo data(long id){ return (DVideo)data().get(id);}
    /**
     * Creates and registers an entry only when the id is missing, so calls with the same id share
     * one instance.
     */
    public static DVideo checkNew(long id){
        DVideo data = data(id);
        if(data == null){
            data = new DVideo();
            data.setId(id);
            data().put(data.getId(), data);
        }
        return data;
    }

    /**
     * galleryId and the sectionN/sectionNameN pairs are filled by makeSession(); N runs from day
     * (1) through week and month to year (4).
     */
    private long galleryId;
    private long section1 ;
    private String sectionName1 ;
    private long section2 ;
    private String sectionName2 ;
    private long section3 ;
    private String sectionName3;
    private long section4 ;
    private String sectionName4 ;
    /**
     * True once the Video row is known to hold thumbnail data; makeThumb() uses it to decide
     * whether reading the blob from the database is worth trying.
     */
    private boolean thumb ;
    /**
     * Kept out of JSON; holds the last bytes loaded or rendered by makeThumb().
     */
    @JsonIgnore
    private byte[] _thumbdata = null;

    /**
     * Returns cached bytes if present. If the thumb flag is set, it loads the stored blob from the
     * Video table. Otherwise, or when that blob is empty, it renders a new square JPEG and writes
     * it back. Null when no frame of the file can be decoded.
     */
    public byte[] makeThumb() {
        if(this.thumb && _thumbdata != null && _thumbdata.length>0) return _thumbdata;
        if(this.thumb){
            // Reads the stored blob by row ID; when the row is missing or the blob is empty,
            // control falls through to rendering a new thumbnail.
            Cursor c = RM.M().getDb().rawQuery("SELECT thumbdata FROM Video WHERE ID = ?", new String[]{""+this.getId()});
            if(c != null) {
                try {
                    if(c.moveToFirst()){
                        _thumbdata = c.getBlob(0);
                        if(_thumbdata != null && _thumbdata.length>0) {
                            this.thumb = true;
                            return _thumbdata;
                        }
                    }
                } finally {
                    // Closes the cursor on every path, including the early return above.
                    c.close();
                }
            }
        }
        // MINI_KIND asks the platform for a reduced-size frame of the video.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this.getAbsoultePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        // No frame could be decoded, e.g. from a damaged or partial file.
        if(bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Crops a centred square whose side is the shorter edge, e.g. a 320x240 frame gives side
        // 240 with x = (320-240)/2 = 40 and y = 0, while a 240x320 frame gives x = 0 and y = 40.
        int shortEdge = w;
        int x=0, y=0;
        if(w<h){
            shortEdge = w;
            y=(h-shortEdge)/2;
        } else {
            shortEdge = h;
            x=(w-shortEdge)/2;
        }
        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, x, y, shortEdge, shortEdge);
        //Bitmap保存成二进制
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Quality 100 is the top of the 0 to 100 JPEG scale, trading size for fidelity.
        cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
        _thumbdata = byteStream.toByteArray();
        ContentValues values = new ContentValues();
        // Column names are backtick-quoted, which SQLite accepts as identifier quoting.
        values.put("`thumb`", 1);
        values.put("`thumbdata`", _thumbdata);
        int effect = RM.M().getDb()
                .update("Video", values, "ID = ?", new String[]{ ""+this.getId() });
        // The flag is set only when a Video row matched the ID; otherwise the bytes are returned
        // and held in memory, but with thumb false the next call renders again.
        if(effect > 0) this.thumb = true;
        return _thumbdata;
    }

    /**
     * updateTime is in seconds and is scaled to milliseconds; the fields come from
     * Calendar.getInstance(), so they follow the default time zone and locale.
     */
    public void makeSession() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(updateTime * 1000L);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Equal gallery names give equal ids, since the id is the name's String hash.
        this.galleryId = this.galleryName.hashCode();
        //文件更新的日期作为时间线
        this.section1 = (year%100)*10000 + month*100 + day;
        this.sectionName1 = StringUtils.friendlyDay(cal);
        // The year the week belongs to: a last day of December in week 1 is week 1 of the next year.
        this.section2 = (cal.getWeekYear()%100)*100 + week;
        this.sectionName2 = StringUtils.friendlyWeek(cal);
        // Month key as yymm with a 0-based month, e.g. year digits 9 and month index 11 give 911.
        this.section3 = (year%100)*100 + month;
        this.sectionName3 = StringUtils.friendlyMonth(cal);
        // The year section keeps all four digits.
        this.section4 = year;
        this.sectionName4 = StringUtils.friendlyYear(cal);
        // A single modify() after all fields change, since they are assigned directly rather than
        // through their setters.
        this.modify();
    }
    
    public long getGalleryId() {
        return galleryId;
    }
    public void setGalleryId(long galleryId) {
        this.galleryId = galleryId;
        modify();
    }
    public long getSection1() {
        return section1;
    }
    public void setSection1(long section1) {
        this.section1 = section1;
        modify();
    }
    public String getSectionName1() {
        return sectionName1;
    }
    public void setSectionName1(String sectionName1) {
        this.sectionName1 = sectionName1;
        modify();
    }
    public long getSection2() {
        return section2;
    }
    public void setSection2(long section2) {
        this.section2 = section2;
        modify();
    }
    public String getSectionName2() {
        return sectionName2;
    }
    public void setSectionName2(String sectionName2) {
        this.sectionName2 = sectionName2;
        modify();
    }
    public long getSection3() {
        return section3;
    }
    public void setSection3(long section3) {
        this.section3 = section3;
        modify();
    }
    public String getSectionName3() {
        return sectionName3;
    }
    public void setSectionName3(String sectionName3) {
        this.sectionName3 = sectionName3;
        modify();
    }
    public long getSection4() {
        return section4;
    }
    public void setSection4(long section4) {
        this.section4 = section4;
        modify();
    }
    public String getSectionName4() {
        return sectionName4;
    }
    public void setSectionName4(String sectionName4) {
        this.sectionName4 = sectionName4;
        modify();
    }
    /**
     * Width and height are overridden so their setters also call modify().
     */
    @Override
    public int getWidth() {
        return width;
    }
    @Override
    public void setWidth(int width) {
        this.width = width;
        modify();
    }
    @Override
    public int getHeight() {
        return height;
    }
    @Override
    public void setHeight(int height) {
        this.height = height;
        modify();
    }
    /**
     * The setter changes only the flag; it neither clears nor writes thumbnail bytes.
     */
    public boolean getThumb() {
        return thumb;
    }
    public void setThumb(boolean thumb) {
        this.thumb = thumb;
        modify();

    }
}
