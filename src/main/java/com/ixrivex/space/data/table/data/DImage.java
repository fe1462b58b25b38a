/*
 * Image record kept in the in-memory collection keyed by id, with date-bucket keys and a cached
 * square JPEG thumbnail. makeSession turns the inherited updateTime into day, week, month and year
 * keys plus display names, then marks the record changed once. makeThumb first serves the cached
 * bytes or the stored blob. Otherwise it decodes the file through compressImage, whose sample size
 * comes from calculateInSampleSize and the entity's width and height, crops a centre square and
 * writes the result back to the Image table. makeThumb3 builds a similar crop from the platform
 * thumbnail but keeps and stores nothing.
 */
package com.ixrivex.space.data.table.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class DImage extends FileEntity {
    /**
     * Set by makeSession to the int hash of galleryName, so it can be negative and two names can
     * share a value.
     */
    private long galleryId;
    /**
     * Day key built by makeSession as yy*10000 + month*100 + day with a zero-based month; each
     * sectionName field holds the display text for the key beside it.
     */
    private long section1;
    private String sectionName1;
    private long section2;
    private String sectionName2;
    private long section3;
    private String sectionName3;
    private long section4;
    private String sectionName4;
    /**
     * True once thumbnail bytes are known to be in the Image row; only then does makeThumb read
     * the cache or the blob instead of generating.
     */
    private boolean thumb;
    /**
     * Thumbnail bytes cached by makeThumb and left out of JSON.
     */
    @JsonIgnore
    private byte[] _thumbdata=null;

    public static DMap data(){
        return Memory.data.getCollection(DImage.class).getMap(DImage.class, "id");
    }

    public static DImage data(long id){
        return (DImage)data().get(id);
    }

    /**
     * Returns the record for id; when there is none, it creates one with only its id set and puts
     * it in the map, so later lookups return that same object.
     */
    public static DImage checkNew(long id){
        DImage chk = data(id);
        if(null == chk){
            chk = new DImage();
            chk.setId(id);
            data().put(chk.getId(), chk);
        }
        return chk;
    }

    /**
     * updateTime is read as seconds since the epoch, hence the multiply by 1000 into milliseconds;
     * the fields are assigned directly and modify() runs once at the end.
     */
    public void makeSession(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(updateTime*1000L);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
        int day = cal.get(Calendar.DATE);

        if(null != galleryName){
            galleryId = galleryName.hashCode();
        }

        // Calendar.MONTH counts from 0, so 15 March 2023 gives 23*10000 + 2*100 + 15 = 230215, and
        // section3 below gives 23*100 + 2 = 2302.
        section1 = (year%100)*10000+month*100+day;
        sectionName1 = StringUtils.friendlyDay(cal);
        // Uses the two-digit prefix of the year the week belongs to: yy=23 with week 9 gives 2309,
        // and a last day of December that falls in week 1 gets week 1 of the next year.
        section2 = (cal.getWeekYear()%100)*100+weekOfYear;
        sectionName2 = StringUtils.friendlyWeek(cal);
        section3 = (year%100)*100+month;
        sectionName3 = StringUtils.friendlyMonth(cal);
        // The full year, such as 2023, with no two-digit cut.
        section4 = year;
        sectionName4 = StringUtils.friendlyYear(cal);

        modify();
    }

    /**
     * Scales to exactly width x height, so the aspect ratio is not kept. Null when the file is
     * missing or cannot be decoded.
     */
    public Bitmap createImageThumbnail(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if(null == bitmap){
            return null;
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return bitmap;
    }

    /**
     * Synchronized, so calls on one image run one at a time and share _thumbdata.
     */
    public synchronized byte[] makeThumb(){
        // With the flag off, the cache and the stored blob are skipped and a thumbnail is always
        // generated.
        if(thumb){
            if(_thumbdata!=null && _thumbdata.length>0){
                return _thumbdata;
            }
            // With an empty cache the blob is read from the Image row; a null or empty blob falls
            // through to generating a new one.
            Cursor cursor = RM.M().getDb().rawQuery("SELECT thumbdata FROM Image WHERE ID = ?", new String[]{""+getId()});
            if(cursor!=null) {
                try {
                    if (cursor.moveToFirst()) {
                        _thumbdata = cursor.getBlob(0);
                        if(_thumbdata!=null && _thumbdata.length>0){
                            thumb = true;
                            return _thumbdata;
                        }
                    }
                }
                finally {
                    // Runs on every path, including the early return.
                    cursor.close();
                }
            }
        }

        final int dstWidth = 100;
        final int dstHeight = 100;

        // First decode, sampled down by a power of two toward 100x100.
        Bitmap bitmap = compressImage(dstWidth, dstHeight);
        if(null == bitmap){
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // An exact 100x100 decode goes on like the others: it needs no second decode, and the
        // crop below keeps it whole.
        {
            // A decode smaller than 100 on either side is decoded again with its shorter side as
            // both targets, and the size is read again.
            if(width<dstWidth||height<dstHeight){
                bitmap = compressImage(Math.min(width, height), Math.min(width, height));
                if(null == bitmap){
                    return null;
                }

                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }

            int w = 0;
            int h = 0;
            int x = 0;
            int y = 0;
            // The square's side is the shorter side and the offset centres it: 300x200 gives a
            // 200x200 square at x=50, y=0.
            if (width < height) {
                h = w = width;
                x = 0;
                y = (height - w) / 2;
            } else {
                w = h = height;
                x = (width - w) / 2;
                y = 0;
            }

            // centre square crop
            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, w, h);
            // When the crop is unusable, nothing is encoded and the method returns whatever
            // _thumbdata already held.
            if(cropped!=null && cropped.isRecycled()==false){
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // JPEG at quality 100 into memory; the bytes are cached before the table write, so
                // they are returned even when no row is updated.
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, output);
                _thumbdata = output.toByteArray();

                ContentValues values = new ContentValues();
                values.put("`thumb`", 1);
                values.put("`thumbdata`", _thumbdata);
                int affected = RM.M().getDb().update("Image", values, "ID = ?", new String[]{""+getId()});
                // The flag is set only when a row with this ID was updated; with none, the bytes
                // stay cached but the next call regenerates them, since the flag is still off.
                if(affected>0){
                    thumb = true;
                }
            }
        }
        // Frees the decoded bitmap once its bytes have been taken.
        bitmap.recycle();
        return _thumbdata;
    }

    /**
     * Two passes over absoultePath: a bounds-only decode, then a full decode with the sample size
     * computed from the entity's width and height fields. Returns null when the file cannot be
     * decoded.
     */
    public Bitmap compressImage(int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absoultePath, options);
        options.inSampleSize = calculateInSampleSize(reqWidth,reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(absoultePath, options);
    }

    /**
     * Returns a power of two by halving both sides, then doubling the factor while both halves
     * divided by it still reach the request. For 4000x3000 toward 100x100 it goes 1, 2, 4, 8, 16
     * and stops because 1500/16 = 93 is below 100, so the decode is about 250x187. Returns 1 when
     * neither side exceeds the request, including width and height of 0.
     */
    public int calculateInSampleSize(int reqWidth, int reqHeight){
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth) {
            int heightRatio = height/2;
            int widthRatio = width/2;

            while(heightRatio/inSampleSize >= reqHeight && widthRatio/inSampleSize >= reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Centre-square crop of the platform's MINI_KIND thumbnail. Unlike makeThumb, it caches
     * nothing and writes nothing to the table. Null when the platform makes no thumbnail.
     */
    public byte[] makeThumb3() {
        Bitmap bitmap = ThumbnailUtils.createImageThumbnail(getAbsoultePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if(null == bitmap){
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;
        if (width < height) {
            h = w = width;
            x = 0;
            y = (height - w) / 2;
        } else {
            w = h = height;
            x = (width - w) / 2;
            y = 0;
        }
        // Same centre square as makeThumb: 400x600 gives 400x400 at y=100.
        bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }

    public long getGalleryId() {
        return galleryId;
    }

    /**
     * Unlike the section setters, this setter and setGalleryName do not call modify().
     */
    public void setGalleryId(long galleryId) {
        this.galleryId = galleryId;
    }

    @Override
    public String getGalleryName() {
        return galleryName;
    }

    @Override
    public void setGalleryName(String galleryName) {
        this.galleryName = galleryName;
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

    public boolean getThumb() {
        return thumb;
    }

    /**
     * Goes through modify(), unlike the direct writes to thumb inside makeThumb.
     */
    public void setThumb(boolean thumb) {
        this.thumb = thumb;
        modify();
    }
}
