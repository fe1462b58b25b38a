/*
 * Holds one audio file's entry in the in-memory store. Static helpers look up or create entries by
 * id in the DSong map of Memory.data, and each setter stores its value and then calls modify().
 * makeThumb() fills the tag fields by parsing the ID3 tags of the file at absoultePath with
 * mp3agic. It assigns those fields directly rather than through the setters. Once a parse succeeds
 * it does not run again for that instance, guarded by _thumb.
 */
package com.ixrivex.space.data.table.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2ObseletePictureFrameData;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.Mp3File;

public class DSong extends FileEntity{


    /**
     * Map of the DSong entries in the store, keyed by the id property; the lookups below cast its
     * values back to DSong.
     */
    public static DMap data(){
        return Memory.data.getCollection(DSong.class).getMap(DSong.class, "id");
    }
    /**
     * Null when no entry has this id.
     */
    public static DSong data(long id){ return (DSong)data().get(id);}
    /**
     * Returns the stored entry for id or, when none exists, creates one, sets its id and puts it
     * in the map under the same id, so repeated calls with one id return the same instance.
     */
    public static DSong checkNew(long id){
        DSong data = data(id);
        if(data == null){
            data = new DSong();
            data.setId(id);
            data().put(id, data);
        }
        return data;
    }

    /**
     * Set to true only at the end of a successful makeThumb(), which then returns at once; while
     * false, each call parses the file again.
     */
    public boolean _thumb = false;
    /**
     * The _id3tagPic fields describe the embedded cover image of the ID3v2 tag and keep their
     * defaults when the file has no such image.
     */
    public int _id3tagPicSize ;
    public byte[] _id3tagPicData;
    public String _id3tagMineType;
    public String _id3tagPicDes;
    public int _id3tagPicType;
    /**
     * These underscore fields start empty and are overwritten with whatever the ID3v2 tag returns
     * for them.
     */
    public String _Lyrics = "";
    public String _Composer = "";
    public String _Publisher = "";
    public String _OriginalArtist = "";
    public String _Copyright = "";
    public String _Url = "";
    public String _Encoder = "";

    
    
    @JsonProperty("ImagePath")
    private String ImagePath;
    @JsonIgnore
    public String getImagePath() {
        return ImagePath;
    }
    public void setImagePath(String ImagePath) {
        this.ImagePath = ImagePath;
        modify();
    }

    @JsonProperty("Title2")
    private String Title2;
    public String getTitle2() {
        return Title2;
    }
    public void setTitle2(String Title2) {
        this.Title2 = Title2;
        modify();
    }

    @JsonProperty("Artist")
    private String Artist = "";
    public String getArtist() {
        return Artist;
    }
    public void setArtist(String Artist) {
        this.Artist = Artist;
        modify();
    }

    @JsonProperty("Album")
    private String Album = "";
    public String getAlbum() {
        return Album;
    }
    public void setAlbum(String Album) {
        this.Album = Album;
        modify();
    }

    @JsonProperty("Albumartist")
    private String Albumartist = "";
    public String getAlbumartist() {
        return Albumartist;
    }
    public void setAlbumartist(String Albumartist) {
        this.Albumartist = Albumartist;
        modify();
    }

    @JsonProperty("Tracknumber")
    private String Tracknumber;
    public String getTracknumber() {
        return Tracknumber;
    }
    public void setTracknumber(String Tracknumber) {
        this.Tracknumber = Tracknumber;
        modify();
    }

    @JsonProperty("Disc")
    private String Disc = "";
    public String getDisc() {
        return Disc;
    }
    public void setDisc(String Disc) {
        this.Disc = Disc;
        modify();
    }

    @JsonProperty("Genre")
    private String Genre = "";
    public String getGenre() {
        return Genre;
    }
    public void setGenre(String Genre) {
        this.Genre = Genre;
        modify();
    }

    @JsonProperty("Year")
    private String Year = "";
    public String getYear() {
        return Year;
    }
    public void setYear(String Year) {
        this.Year = Year;
        modify();
    }
    
    private String did = "";
    public String getDid() { return did; }
    public void setDid(String did) {
        this.did = did;
        modify();
    }

    private String favorite = "";
    public String getFavorite() { return favorite; }
    public void setFavorite(String favorite) {
        this.favorite = favorite;
        modify();
    }

    @JsonProperty("Rating")
    private int Rating=0;
    public int getRating() {
        return Rating;
    }
    public void setRating(int Rating) {
        this.Rating = Rating;
        modify();
    }

    @JsonProperty("Comment")
    private String Comment = "";
    public String getComment() {
        return Comment;
    }
    public void setComment(String Comment) {
        this.Comment = Comment;
        modify();
    }

    @JsonProperty("UseCount")
    private int UseCount;
    public int getUseCount() {
        return UseCount;
    }
    public void setUseCount(int useCount) {
        this.UseCount = useCount;
        modify();
    }

    @JsonProperty("Formatid")
    private String Formatid = "";
    public String getFormatid() {
        return Formatid;
    }
    public void setFormatid(String Formatid) {
        this.Formatid = Formatid;
        modify();
    }

    @JsonProperty("MediaType")
    private String MediaType = "music";
    @JsonIgnore
    public String getMediaType() {
        return MediaType;
    }
    public void setMediaType(String mediaType) {
        this.MediaType = mediaType;
        modify();
    }

    private int iOrderNr = 0;
    public int getiOrderNr() {
        return iOrderNr;
    }
    public void setiOrderNr(int iOrderNr) {
        this.iOrderNr = iOrderNr;
        modify();
    }

    /**
     * ID3v1 values are read first and, when an ID3v2 tag also exists, its values replace them, so
     * ID3v2 wins for every field both provide. Any failure while opening or parsing the file is
     * rethrown as an unchecked RuntimeException and leaves _thumb false.
     */
    public void makeThumb() {
        if(_thumb) return;
        try {
            Mp3File mp3file = new Mp3File(absoultePath);
            if (mp3file.hasId3v1Tag()) {
                ID3v1 id3v1Tag = mp3file.getId3v1Tag();
                this.Tracknumber = id3v1Tag.getTrack();
                this.Artist = id3v1Tag.getArtist();
                this.Title2 = id3v1Tag.getTitle();
                // Album keeps its previous value, empty by default, when the tag has no album; the
                // other fields are assigned exactly as returned.
                if(id3v1Tag.getAlbum() != null) this.Album = id3v1Tag.getAlbum();
                this.Year = id3v1Tag.getYear();
            }
            if (mp3file.hasId3v2Tag()) {
                ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                this.Tracknumber = id3v2Tag.getTrack();
                this.Artist = id3v2Tag.getArtist();
                this.Title2 = id3v2Tag.getTitle();
                if(id3v2Tag.getAlbum() != null) this.Album = id3v2Tag.getAlbum();
                this.Year = id3v2Tag.getYear();
                // The genre comes back as a number and is stored as its decimal text, e.g. 17
                // becomes "17".
                this.Genre = "" + id3v2Tag.getGenre();
                this.Comment = id3v2Tag.getComment();
                this._Lyrics = id3v2Tag.getLyrics();
                this._Composer = id3v2Tag.getComposer();
                this._Publisher = id3v2Tag.getPublisher();
                this._OriginalArtist = id3v2Tag.getOriginalArtist();
                this.Albumartist = id3v2Tag.getAlbumArtist();
                this._Copyright = id3v2Tag.getCopyright();
                this._Url = id3v2Tag.getUrl();
                this._Encoder = id3v2Tag.getEncoder();

                byte[] imageData = id3v2Tag.getAlbumImage();
                if (imageData != null) {
                    _id3tagPicSize = imageData.length;
                    _id3tagPicData = imageData;
                    _id3tagMineType = id3v2Tag.getAlbumImageMimeType();
                    // APIC is the picture frame id of ID3v2.3 and 2.4 and PIC that of ID3v2.2;
                    // this picks whichever the tag holds.
                    ID3v2FrameSet picSet = id3v2Tag.getFrameSets().containsKey("APIC") ? id3v2Tag.getFrameSets().get("APIC") : id3v2Tag.getFrameSets().get("PIC");
                    // Only the first picture frame is parsed for its description and type.
                    byte[] picFrame = picSet.getFrames().get(0).getData();
                    // PIC frames have the older layout and need the obsolete parser; both parsers
                    // are told whether the tag is unsynchronised.
                    ID3v2PictureFrameData picture = "PIC".equals(picSet.getId()) ? new ID3v2ObseletePictureFrameData(id3v2Tag.hasUnsynchronisation(), picFrame) : new ID3v2PictureFrameData(id3v2Tag.hasUnsynchronisation(), picFrame);
                    _id3tagPicDes = picture.getDescription() == null ? null : picture.getDescription().toString();
                    _id3tagPicType = picture.getPictureType();
                }
            }
            // A missing or empty album artist is replaced by the artist, e.g. a tag with artist X
            // and no album artist ends with album artist X.
            if (this.Albumartist == null || this.Albumartist.isEmpty()) this.Albumartist = this.Artist;
            // Reached only after every step succeeded, so an exception skips it and a later call
            // retries the parse.
            _thumb = true;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
