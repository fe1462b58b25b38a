/*
 * Builds and upgrades the app's SQLite schema through one shared SQLiteOpenHelper instance. Init
 * must run before M or getDb, because both read a static instance that is null until then. On a
 * fresh install onCreate creates the tables group by group and seeds default rows, and a failed
 * insert of the PlayUser, SortConfig or MusicUser seed row stops every table group after it from
 * being created. onCreate then calls onUpdateVersion2, the same step onUpgrade runs for a
 * version-1 database, so both paths end with the same PlayUser columns.
 */
package com.ixrivex.space.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrivex.space.data.table.data.SortOrderConfig;
import com.ixrivex.space.data.table.data.UserGuest;
import com.ixrivex.space.data.table.data.UserMaster;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.MyDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DataBaseMgr extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mydatabase.db";
    public static final int DATABASE_VERSION = 2;
    private Context context;
    /**
     * Set once by Init and shared by M and getDb.
     */
    private static DataBaseMgr instance;
    /**
     * Reads the static instance rather than this, so on a null instance it throws
     * NullPointerException.
     */
    public SQLiteDatabase getDb() {
        return instance.getWritableDatabase();
    }

    /**
     * http server根文件夹的相关类型配置
     */
    public static final String DocumentTypes = "txt,pdf,doc,docx,ppt,pptx,xls,xlsx";
    /**
     * These comma-separated lists seed the documentTypes, zipTypes and apkTypes columns of the
     * default PlayUser row.
     */
    public static final String ZipTypes = "zip,rar,7z";
    public static final String ApkTypes = "apk";

    /**
     * Only the first call creates the helper; later calls keep the first context and ignore their
     * argument.
     */
    public static void Init(Context context){
        if(null == instance){
            instance = new DataBaseMgr(context);
        }
    }

    public static DataBaseMgr M(){
        return instance;
    }

    /**
     * DATABASE_VERSION 2 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade for a
     * file stored at version 1.
     */
    private DataBaseMgr(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * 创建表
     * */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One Android ID value fills both the androidID and shareCurUserAndroidID columns of the
        // seed row.
        String androidID = MyDeviceInfo.getAndroidID(true);
        // 创建ID自增表
        String  table = "CREATE TABLE IF NOT EXISTS " + TABLE_ATOMICID;
        String sql = table +"(id INTEGER PRIMARY KEY AUTOINCREMENT,className TEXT)";
        db.execSQL(sql);

        // 创建表
        table = "CREATE TABLE IF NOT EXISTS " + TABLE_SESSION;
        sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,sessionId TEXT,expire INTEGER)";
        db.execSQL(sql);

        //创建唯一索引
        table = "CREATE TABLE IF NOT EXISTS " + TABLE_PlayUSER;
        // This schema has no enableShare or defaultLang column; onUpdateVersion2 adds both at the
        // end of onCreate.
        sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT,sid TEXT,is_admin TEXT,email TEXT,writable TEXT,lastLogin INTEGER,loginCount INTEGER,port INTEGER,enable INTEGER,wsPort INTEGER,httpsPort INTEGER,httpsEnable INTEGER,needlogin INTEGER,loginIP TEXT,password TEXT,documentTypes Text,zipTypes Text,apkTypes Text,defaultTab INTEGER,AndroidID TEXT,curTabIndex INTEGER,curTabExpire INTEGER,currNoviceStep INTEGER,shareCurUserAndroidID TEXT,enableSendBugFile INTEGER,enableMaster INTEGER,userMaster TEXT)";
        db.execSQL(sql);
        // The unique index on port rejects a second PlayUser row with the same HTTP port, and
        // insert then returns -1.
        sql = "CREATE UNIQUE INDEX idx_name ON " + TABLE_PlayUSER + "(port)";
        db.execSQL(sql);

        /**创建缺省配置**/
        ContentValues contentValues = new ContentValues();
        // add field
        contentValues.put("ID",1);
        contentValues.put("account","music");
        contentValues.put("sid","xxx");
        contentValues.put("is_admin","1");
        contentValues.put("email","");
        contentValues.put("writable","music");
        contentValues.put("lastLogin",DateTime.time());
        // Default ports are 8080 for HTTP, 18080 for WebSocket and 8443 for HTTPS, with the server
        // and HTTPS both switched off by the zero flags.
        contentValues.put("port",8080);
        contentValues.put("enable",0);
        contentValues.put("wsPort",18080);
        contentValues.put("httpsPort",8443);
        contentValues.put("httpsEnable",0);
        contentValues.put("needlogin",0);
        contentValues.put("password","123456");
        contentValues.put("defaultTab",0);
        contentValues.put("curTabIndex",-1);
        contentValues.put("curTabExpire",0);
        contentValues.put("documentTypes",DocumentTypes);
        contentValues.put("zipTypes",ZipTypes);
        contentValues.put("apkTypes",ApkTypes);
        contentValues.put("shareCurUserAndroidID",androidID);
        contentValues.put("androidID",androidID);
        contentValues.put("enableSendBugFile", 0);

        // The default master settings hold an empty ask list and guests disabled, with a guest
        // that may not upload, download or create folders and shares an empty folder path.
        UserMaster masterTransfer = new UserMaster();
        masterTransfer.setAskIpList(new ArrayList<>());
        masterTransfer.setEnableGuest(false);
        UserGuest defGuest = new UserGuest();
        defGuest.setEnableUpload(false);
        defGuest.setEnableDownload(false);
        defGuest.setEnableCreateFolder(false);
        defGuest.setShareFolder("");
        masterTransfer.setUserGuest(defGuest);

        // Mapper for json format
        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL drops null properties from the JSON, so fields left unset on UserMaster do not
        // appear in the stored string.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setPropertyNamingStrategy(null);

        // Write Json string
        String masterStr;
        try {
            masterStr = mapper.writeValueAsString(masterTransfer);
        } catch (JsonProcessingException e) {
            // A serialization failure escapes onCreate as an unchecked exception, so no later
            // tables or rows are written.
            throw new RuntimeException(e);
        }
        contentValues.put("enableMaster", 0);
        contentValues.put("userMaster", masterStr);

        // If this insert returns -1, only a log line is written and SortConfig and every later
        // table are never created.
        long result = db.insert(TABLE_PlayUSER,null,contentValues);
        if(result == -1)
            Log.d("SQLError","创建表失败");
        else
        {
            // This table is created only after the PlayUser seed row was inserted.
            table = "CREATE TABLE IF NOT EXISTS " + TABLE_SORTCONFIG;
            sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,documentSortConfig TEXT,fileSortConfig TEXT,musicSortConfig TEXT)";
            db.execSQL(sql);
            /**创建缺省配置**/
            contentValues.clear();
            // Defaults: sortBy 0, list layout, hidden files off, and the order list [1, 2, 3, 4];
            // the same JSON string fills all three config columns.
            SortOrderConfig defaultConfig = new SortOrderConfig();
            defaultConfig.setSortBy(0);
            defaultConfig.setLayoutStyle("list");
            defaultConfig.setShowHiddenFiles(0);
            List<Integer> integerList = new ArrayList<>();
            integerList.add(1);
            integerList.add(2);
            integerList.add(3);
            integerList.add(4);
            defaultConfig.setSortOrderConfigs(integerList);

            // Mapper for json format
            ObjectMapper mapperSortConfig = new ObjectMapper();
            mapperSortConfig.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapperSortConfig.setPropertyNamingStrategy(null);

            // Write Json string
            String configStr;
            try {
                configStr = mapperSortConfig.writeValueAsString(defaultConfig);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            contentValues.put("ID",1);
            contentValues.put("documentSortConfig",configStr);
            contentValues.put("fileSortConfig",configStr);
            contentValues.put("musicSortConfig",configStr);
            // A failure here skips everything from Webaddr onward, including MusicUser, the music
            // tables and the version-2 columns.
            result = db.insert(TABLE_SORTCONFIG,null,contentValues);
            if(result == -1)
                Log.d("SQLError","创建表失败");
            else
            {
                table = "CREATE TABLE IF NOT EXISTS " + TABLE_WEBADDR;
                sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,TITLE INTEGER,ADDRESS TEXT,CREATE_TIME INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SECRETS;
                sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,USERNAME TEXT,PASSWORD TEXT,CREATE_TIME INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_AUTHENTICATOR;
                sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,REMEMBERWORD TEXT,PASSWORD TEXT,CREATE_TIME INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_IMAGE;
                // Unlike the AUTOINCREMENT tables, these use a plain INTEGER PRIMARY KEY, so
                // SQLite may reuse the largest id after that row is deleted.
                sql = table + "(id INTEGER PRIMARY KEY,galleryId INTEGER,galleryName TEXT,section1 INTEGER,sectionName1 TEXT,section2 INTEGER,sectionName2 TEXT,section3 INTEGER,sectionName3 TEXT,section4 INTEGER,sectionName4 TEXT,thumb INTEGER,thumbdata BLOB)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_VIDEO;
                sql = table + "(id INTEGER PRIMARY KEY,galleryId INTEGER,section1 INTEGER,sectionName1 TEXT,section2 INTEGER,sectionName2 TEXT,section3 INTEGER,sectionName3 TEXT,section4 INTEGER,sectionName4 TEXT,thumb INTEGER,thumbdata BLOB)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_SEARCH;
                sql = table + "(id INTEGER PRIMARY KEY,keyword TEXT,absoultePath TEXT,children INTEGER,code INTEGER,fileCount INTEGER,isFolder INTEGER,mineType TEXT,FileName TEXT,Title TEXT,size INTEGER,updateTime INTEGER,fileType TEXT)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_FILE;
                sql = table + "(id INTEGER PRIMARY KEY,absoultePath TEXT,parenetPath TEXT,rootPath TEXT,children INTEGER,code INTEGER,fileCount INTEGER,isFolder INTEGER,mineType TEXT,FileName TEXT,Title TEXT,size INTEGER,updateTime INTEGER,fileType TEXT)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_SHARE_FILE;
                sql = table + "(id INTEGER PRIMARY KEY,queryAbsoultePath TEXT,shareAddress TEXT,createTime INTEGER,shareExpireTime INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_UPLOAD_FILE;
                sql = table + "(id INTEGER PRIMARY KEY,absoultePath TEXT,uploadTime INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_MESSAGE;
                sql = table + "(id INTEGER PRIMARY KEY,itemType INTEGER,type INTEGER,message TEXT,absoultePath TEXT,senderAndroidID TEXT,receAndroidID TEXT,createTime INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_APPLY;
                sql = table + "(id INTEGER PRIMARY KEY,permission INTEGER,rejustCounts INTEGER,rejustTime INTEGER)";
                db.execSQL(sql);

                table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_MUSICUSER;
                // Here is_admin is an INTEGER, while PlayUser stores it as TEXT "1".
                sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT,sid TEXT,is_admin INTEGER,email TEXT,writable TEXT,lastLogin INTEGER,loginCount INTEGER,port INTEGER,needlogin INTEGER,password TEXT)";
                db.execSQL(sql);

                // add field
                contentValues = new ContentValues();
                contentValues.put("id",1);
                contentValues.put("account","music");
                contentValues.put("sid","0");
                contentValues.put("is_admin",1);
                contentValues.put("email","");
                contentValues.put("writable","music");
                contentValues.put("lastLogin", DateTime.time());
                // The music user gets port 9080, apart from PlayUser's 8080; the unique port index
                // covers only PlayUser.
                contentValues.put("port",9080);
                contentValues.put("needlogin",0);
                contentValues.put("password","123456");
                // A failure here leaves Song, Localplayback, SpotLight, the playlist tables and
                // the version-2 PlayUser columns uncreated.
                result = db.insert(TABLE_SS_MUSICUSER,null,contentValues);
                if(result == -1)
                    Log.d("SQLError","创建表失败");
                else
                {
                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_SONGS;
                    sql = table + "(id INTEGER PRIMARY KEY,ImagePath TEXT,Title2 TEXT,Artist TEXT,Album TEXT,Albumartist TEXT,Tracknumber TEXT,Comment TEXT,Disc TEXT,Genre TEXT,Year TEXT,UseCount INTEGER,Formatid TEXT,MediaType TEXT,iOrderNr TEXT,did TEXT,favorite INTEGER,Rating INTEGER)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_LOCALPLAYBACK;
                    sql = table + "(id INTEGER PRIMARY KEY,status TEXT,volume TEXT,sourcepath TEXT,filepath TEXT,lastplayedtime TEXT,checksoundenable TEXT,checkbluetoothenable TEXT,repeatmode TEXT,shufflemode TEXT,pausetime TEXT,totaltime TEXT,currtrack TEXT,acodex TEXT)";
                    db.execSQL(sql);

                    contentValues = new ContentValues();
                    contentValues.put("id",1);
                    contentValues.put("status","1");
                    contentValues.put("volume","20");
                    // Only id, status and volume are set, so every other Localplayback column
                    // starts as NULL.
                    result = db.insert(TABLE_SS_LOCALPLAYBACK,null,contentValues);
                    // 此处插入失败只记录日志, 继续建表
                    if(result == -1)
                        Log.d("SQLError","创建表失败");

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_SPOTLIGHT;
                    // order is an SQL keyword, so the column name is quoted with backticks here
                    // and in the ContentValues key below.
                    sql = table + "(id INTEGER PRIMARY KEY,counts int,name TEXT,`order` INTEGER,type TEXT,Extension TEXT)";
                    db.execSQL(sql);

                    // Ids and order follow array position: "random_songs" gets 1, "most_played" 3,
                    // "never_play" 5. Reordering SPOTLIGHT_Names changes the seeded ids.
                    for (int i = 0; i < SPOTLIGHT_Names.length; i++) {
                        contentValues = new ContentValues();
                        contentValues.put("id",i+1);
                        // The strings "0" and String.valueOf(i+1) are converted by SQLite type
                        // affinity into integers, so row 2 stores counts 0 and order 2.
                        contentValues.put("counts","0");
                        contentValues.put("name",SPOTLIGHT_Names[i]);
                        contentValues.put("`order`",String.valueOf(i+1));
                        contentValues.put("type","spotlight");
                        result = db.insert(TABLE_SS_SPOTLIGHT,null,contentValues);
                        if(result == -1)
                            Log.d("SQLError","创建表失败");
                    }
                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_SPOTLIGHT_SONGS;
                    // Links SpotLight ids to song ids; the column name SpotLingID must be used as
                    // written in queries.
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,SpotLingID INTEGER,SongID INTEGER)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_PLAYLIST;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileName TEXT,FileType TEXT,Title TEXT,ImagePath TEXT,expiration TEXT,isExpired TEXT,owner TEXT,smart TEXT,shared TEXT,sharelink TEXT,editbyo TEXT,pl_type TEXT,DateCreated TEXT,AllowDownload TEXT,AddtoSpotlight INTEGER,song_count INTEGER)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_PLAYLIST_SONGS;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,PlayListID INTEGER,SongID INTEGER)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_NOWPLAYING_SONGS;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,SongID INTEGER)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_ALBUM;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileName TEXT,FileType TEXT,Title TEXT,ImagePath TEXT,Artist TEXT,Albumartist TEXT,Is_VA INTEGER)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_ARTIST;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileName TEXT,FileType TEXT,Title TEXT,ImagePath TEXT)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_GENRE;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileName TEXT,FileType TEXT,Title TEXT,ImagePath TEXT)";
                    db.execSQL(sql);

                    table = "CREATE TABLE IF NOT EXISTS " + TABLE_SS_FOLDER;
                    sql = table + "(id INTEGER PRIMARY KEY AUTOINCREMENT,FileName TEXT,FileType TEXT,Title TEXT,ImagePath TEXT)";
                    db.execSQL(sql);

                    // Runs only when all three gated seed inserts succeeded, so a fresh database
                    // gets enableShare and defaultLang just as an upgraded one does.
                    onUpdateVersion2(db);
                }
            }
        }

    }

    /**
     * 升级表
     * */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A fresh install never reaches this method; only a database stored at version 1 gets the
        // version-2 columns here.
        if (oldVersion < 2) onUpdateVersion2(db);
    }

    /**
     * 升级到版本2: PlayUser 表增加 enableShare 和 defaultLang 列
     */
    private void onUpdateVersion2(SQLiteDatabase db) {
        // ADD COLUMN with a default makes rows that already exist read enableShare 0 and
        // defaultLang 1; running this twice on one database fails because the columns already
        // exist.
        String sql = "ALTER TABLE " + TABLE_PlayUSER + " ADD COLUMN enableShare INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_PlayUSER + " ADD COLUMN defaultLang INTEGER DEFAULT 1";
        db.execSQL(sql);
    }

    // 数据表名
    public static final String TABLE_ATOMICID = "AtomicID";
    public static final String TABLE_SESSION = "Session";                  // session id
    public static final String TABLE_PlayUSER = "PlayUser";                // Http Server 登陆用户管理
    public static final String TABLE_SORTCONFIG = "SortConfig";            // 排序表
    public static final String TABLE_WEBADDR = "Webaddr";                 // 收藏网址表 Start
    public static final String TABLE_SECRETS = "Codebook";                 // 密码表
    public static final String TABLE_AUTHENTICATOR = "Authenticator";  // 验证器  end

    // Music 管理表
    public static final String TABLE_SS_MUSICUSER = "MusicUser";
    public static final String TABLE_SS_SPOTLIGHT = "SpotLight";
    public static final String TABLE_SS_SPOTLIGHT_SONGS = "SpotLightSong";
    public static final String TABLE_SS_PLAYLIST = "PlayList";
    public static final String TABLE_SS_PLAYLIST_SONGS = "PlayListSong";
    public static final String TABLE_SS_ALBUM = "Alubm";
    public static final String TABLE_SS_ARTIST = "Artist";
    public static final String TABLE_SS_GENRE = "Genre";
    public static final String TABLE_SS_FOLDER = "Folder";
    public static final String TABLE_SS_SONGS = "Song";
    public static final String TABLE_SS_NOWPLAYING_SONGS = "NowPlayingSong";
    public static final String TABLE_SS_LOCALPLAYBACK = "Localplayback";
    public static final String TABLE_SS_IMAGE = "Image";
    public static final String TABLE_SS_VIDEO = "Video";
    public static final String TABLE_SS_SHARE_FILE = "ShareFile";
    public static final String TABLE_SS_UPLOAD_FILE = "UploadFile";
    public static final String TABLE_SS_MESSAGE = "Message";
    public static final String TABLE_SS_APPLY = "Apply";
    public static final String TABLE_SS_SEARCH = "SearchFile";
    public static final String TABLE_SS_FILE = "File";
    public static final String[] SPOTLIGHT_Names =
            {"random_songs","last_import","most_played","top_rating","never_play"};
    public static final String TABLE_NOTE = "Note";                 // Note 记事本表
}
