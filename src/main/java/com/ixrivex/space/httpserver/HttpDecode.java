/*
 * Turns the raw bytes of an HTTP/1.x request on a Netty channel into one object of type T, which
 * is passed down the pipeline. Head bytes collect in buffer_ until the blank line. The head is
 * then parsed into the method, URI, filename, virtual path, query string and headers. A body with
 * a Content-Length is streamed into a temp file in external storage, with optional progress
 * reports on a Timer thread. It is then parsed by content type into form values and file paths,
 * and the request object is emitted before Clear resets the parser. All per-request state lives in
 * instance fields, so an instance can follow only one connection's byte stream at a time.
 */
package com.ixrivex.space.httpserver;

import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrivex.space.service.UploadProcess;
import com.ixrivex.space.util.FileUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDecode<T extends HttpRequest> extends ByteToMessageDecoder {

    /**
     * Invoked on the progressTimer thread, not the channel's event loop, so an implementation must
     * not assume it runs on the Netty thread.
     */
    public interface UploadProcessCallback {
        void process(UploadProcess progress);
    }

    /**
     * Used by createHttpRequest to build each emitted request reflectively, so T needs an
     * accessible no-argument constructor.
     */
    private final Class<T> tClass;

    private String REQUEST_METHOD;
    private String REQUEST_URI;
    private String filename;
    private String QUERY_STRING;

    private String User;
    private String Pass;

    private String version;
    private String proto;
    /**
     * Holds the URI before percent-decoding; the virtual path and query string are cut from this
     * form so an encoded "%3F" or "%23" is not taken for a "?" or "#" delimiter.
     */
    private String REQUEST_URI_UNDECODE;
    private String domain;
    /**
     * Case-insensitive map filled by ParseHttpHeaders for the current request; it is copied into
     * the emitted request before Clear empties it.
     */
    private Map<String, String> request_headers_object;


    /**
     * Directory-like prefix of the URI, always ending in "/" once a head is parsed, e.g.
     * "/static/" for "/static/app.js".
     */
    private String virt_path;

    /**
     * Resets the per-request counters and state so the next bytes are read as a new head; the
     * method, URI and filename fields are not reset here but are overwritten by the next head.
     */
    private void Clear() {
        status_ = ParserStatus.STATE_PARSER_HEAD_AREA;
        request_headers_object.clear();
        head_write_ = 0;
        body_write_ = 0;
        post_data_size_ = 0;
        tmpPostFile = null;
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            fileOutputStream = null;
        }
    }

    /**
     * Splits CRLF-terminated "Key: Value" lines into headers and returns the Content-Length, or 0
     * when none is present; with outPutContLength false the Content-Length entry is removed from
     * the map after being read.
     */
    private long ParseHttpHeaders(String headersString, Map<String, String> headers, boolean outPutContLength) {
        long contentLen = 0;
        boolean is_content_len = false;
        int index = 0;
        while (true) {
            int prevLineStart = index;
            // A trailing line with no CRLF is never parsed, so callers pass text whose every line
            // ends in CRLF.
            int breakIndex = headersString.indexOf("\r\n", index);
            if (breakIndex == -1) {
                break;
            }
            String keyValueLine = headersString.substring(prevLineStart,breakIndex);
            int colonIndex = keyValueLine.indexOf(":");
            // Lines without a colon, such as the empty line before the terminating blank line, are
            // skipped; a repeated key keeps its last value.
            if (colonIndex != -1) {
                String key = keyValueLine.substring(0, colonIndex).trim();
                String value = keyValueLine.substring(colonIndex + 1).trim();
                headers.put(key,value);
                if (key.equalsIgnoreCase("Content-Length")) {
                    // A non-numeric value makes Long.parseLong throw NumberFormatException, which
                    // propagates out of the decoder.
                    contentLen = Long.parseLong(value);
                    is_content_len = true;
                    if(!outPutContLength){
                        headers.remove(key);
                    }
                }
            }
            index = breakIndex + "\r\n".length();
        }
        if(is_content_len){
            return contentLen;
        }else{
            return 0;
        }
    }

    /**
     * Path of the temp file holding the current body; it stays null for a request without a body,
     * and SetQsStream uses that null to skip body parsing.
     */
    private String tmpPostFile;
    private UploadProcessCallback uploadcallback;

    /**
     * Selects which phase decode resumes in when more bytes arrive; this class only ever sets
     * HEAD_AREA and DATA_AREA.
     */
    private ParserStatus status_;
    private int PACKET_BUFFER_SIZE = 2 * 1024 * 1024;
    /**
     * Collects the request head; its 2 MiB size is the largest head accepted before ReadHeaderArea
     * rejects the request.
     */
    private byte[] buffer_;

    public enum ParserStatus {
        STATE_PARSER_HEAD_AREA,
        STATE_PARSER_DATA_AREA,
        STATE_PARSER_HAND_SHAKE,
        STATE_PARSER_HEAD_WS
    }

    private byte[] SHAKE_FLAG = {0x0D, 0x0A, 0x0D, 0x0A}; // \r\n\r\n

    /**
     * Number of head bytes copied into buffer_ so far; it survives between decode calls so a head
     * split across reads is reassembled.
     */
    private int head_write_ = 0;
    /**
     * Body bytes written to the temp file so far; it is also read by the progress timer thread.
     */
    private long body_write_ = 0;
    private int header_size_ = 0;
    private static final int PACKET_SIZE = 1024;

    /**
     * Return codes of ReadHeaderArea; decode treats any non-zero value as "stop for now" and logs
     * it.
     */
    private int ERROR_FORMAT_INVALID = -1;
    private int ERROR_PACKET_IMPERFECT = -2;

    /**
     * Body length declared by Content-Length; 0 means the request is emitted as soon as the head
     * is parsed.
     */
    private long post_data_size_ = 0;

    private FileOutputStream fileOutputStream = null;


    /**
     * Non-null only while a large upload with an "fname" header is being received; it is cancelled
     * when the body completes or the channel closes.
     */
    private Timer progressTimer;

    /**
     * Starts in the head-reading phase with empty filename, query string and virtual path.
     */
    public HttpDecode(Class<T> tClass){
        this.buffer_ = new byte[PACKET_BUFFER_SIZE];
        this.status_ = ParserStatus.STATE_PARSER_HEAD_AREA;
        this.header_size_ = 0;
        // header names are matched in any case, e.g. "content-length" as "Content-Length"
        this.request_headers_object = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.filename = "";
        this.QUERY_STRING = "";
        this.virt_path = "";
        this.tClass = tClass;
    }

    /**
     * Creates or truncates the file at filePath and writes the first chunk into it; it returns the
     * still-open stream, or null when external storage is not mounted.
     */
    public static FileOutputStream createFileInExternalStorage(String filePath,byte[] bytes,int offset,int length) {
        FileOutputStream fos = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File file = new File(filePath);
            try {
                fos = new FileOutputStream(file);
                fos.write(bytes,offset,length);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                throw new RuntimeException(e);
            }
        } else {
            System.out.println("External storage is not available or is read-only.");
        }
        return fos;
    }

    public void setUploadcallback(UploadProcessCallback callback) {
        uploadcallback = callback;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        int err;
        while (in.readableBytes()>0){
            switch (this.status_) {
                case STATE_PARSER_HEAD_AREA:
                    err = ReadHeaderArea(in);
                    if (err != 0) {
                        Log.d("decode", "err:"+err);
                        return;
                    }
                    // 头部解析完成，继续解析数据区域
                case STATE_PARSER_DATA_AREA:
                    if(ReadDataArea(in, out)){
                        Clear();//　读取完成，清除缓存，重新开始读取
                    }
                    // ReadDataArea consumes everything readable, so returning here waits for the
                    // next read when the body is incomplete.
                    return;
                // Not reached by the states this class sets.
                default:
                    break;
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // a body cut off by the client: its progress reports stop and its temp file is closed
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Resets the parser and closes any half-written temp file stream before Netty's own
        // inactive handling runs.
        Clear();
        super.channelInactive(ctx);
    }

    /**
     * Copies bytes one at a time into buffer_ until "\r\n\r\n" appears, then parses the request
     * line, URI parts and headers and switches to the data phase; it returns 0 on success and
     * ERROR_PACKET_IMPERFECT when more bytes are needed.
     */
    private int ReadHeaderArea(ByteBuf in){
        boolean flag = false;
        String headText = null;
        int readableBytes = in.readableBytes();

        while (readableBytes > 0) {
            // A head reaching 2 MiB without a blank line is rejected: the counter is reset and all
            // readable input is discarded.
            if (head_write_ >= buffer_.length) {
                head_write_ = 0;
                in.skipBytes(in.readableBytes());
                return ERROR_FORMAT_INVALID;
            }
            // Reading one byte at a time means no byte after the blank line is taken, so body
            // bytes stay in the ByteBuf for ReadDataArea.
            in.readBytes(buffer_,head_write_,1);
            head_write_++;
            readableBytes--;

            // the blank line can end a head of any length, e.g. "GET / HTTP/1.1\r\n\r\n"
            if (head_write_ >= 4) {
                if (buffer_[head_write_ - 4] == SHAKE_FLAG[0] && buffer_[head_write_ - 3] == SHAKE_FLAG[1] &&
                        buffer_[head_write_ - 2] == SHAKE_FLAG[2] && buffer_[head_write_ - 1] == SHAKE_FLAG[3]) {
                    flag = true;
                    Log.d("decode", "flag = true");
                }
                if (flag) {
                    header_size_ = head_write_;
                    headText = new String(buffer_, 0, head_write_);
                    // Reset here so any later return still starts the next head from the beginning
                    // of buffer_.
                    head_write_ = 0;
                    String line_buffer = headText;
                    String firstLine = null;

                    int line_head_index = 0, line_tail_index;
                    line_tail_index = line_buffer.indexOf("\r\n");
                    if (line_tail_index != -1) {
                        String req_line = line_buffer.substring(line_head_index, line_tail_index - line_head_index);
                        // A request line containing any of these four substrings is answered with
                        // ERROR_PACKET_IMPERFECT, and the head just read is not parsed.
                        if (req_line.contains("bin/sh") || req_line.contains("bin/bash") ||
                                req_line.contains("wget") || req_line.contains("chmod"))
                            return ERROR_PACKET_IMPERFECT;
                        else
                            firstLine = req_line;
                    }

                    if (firstLine == null) {
                        return ERROR_PACKET_IMPERFECT;
                    }

                    // 解析 REQUEST_LINE
                    int index = firstLine.indexOf(" ");

                    // The request line splits at its two spaces, e.g. "GET /a/b.html?x=1 HTTP/1.1"
                    // gives method "GET", URI "/a/b.html?x=1" and version "HTTP/1.1".
                    REQUEST_METHOD = firstLine.substring(0, index).trim();
                    int last_index = index;

                    index = firstLine.indexOf(" ", last_index + 1);
                    REQUEST_URI = firstLine.substring(last_index + 1, index).trim();
                    REQUEST_URI_UNDECODE = REQUEST_URI;
                    try {
                        // The decoded URI is used for user info, filename and the emitted uri; the
                        // raw copy above serves the path and query parsing.
                        REQUEST_URI = URLDecoder.decode(REQUEST_URI, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }


                    version = firstLine.substring(index + 1).trim();
                    // Text before the slash, e.g. "HTTP" from "HTTP/1.1".
                    proto = version.substring(0,version.indexOf("/"));

                    // 解析 REQUEST_METHOD
                    if ("HEAD".equalsIgnoreCase(REQUEST_METHOD) || "OPTIONS".equalsIgnoreCase(REQUEST_METHOD)) {
                        Log.d("decode", "HttpProtocolParser Not support " + REQUEST_METHOD);
                        return ERROR_FORMAT_INVALID;
                    }

                    // For a URI such as "/u:p@host/x", userInfo is "u:p", giving User "u" and Pass
                    // "p"; both are only assigned when an "@" and a ":" are present.
                    int i = REQUEST_URI.indexOf("@");
                    if( i != -1){
                        String userInfo = REQUEST_URI.substring(1,i);
                        i = userInfo.indexOf(":");
                        if (i != -1) {
                            User = userInfo.substring(0,i);
                            Pass = userInfo.substring(i+1);
                        }
                    }

                    //把文件从request_uri中提取出来
                    Pattern pattern = Pattern.compile("([a-zA-Z0-9\\-_.]+\\.(jpg|html|css|js|ico|woff|woff2|ttf|wlt))");
                    // The first name with one of the listed extensions wins, e.g.
                    // "/static/app.js?v=2" yields "app.js".
                    Matcher matcher = pattern.matcher(REQUEST_URI);
                    if (matcher.find()) {
                        filename = matcher.group();
                    } else {
                        // Otherwise the last path segment before "?" or "#" is taken and kept only
                        // if it contains a dot: "/dl/report.pdf" gives "report.pdf",
                        // "/api/list?x=1" gives "".
                        int queryIndex = REQUEST_URI.indexOf("?");
                        int hashIndex = REQUEST_URI.indexOf("#");
                        int slashIndex = queryIndex != -1 ? REQUEST_URI.lastIndexOf("/",queryIndex) : REQUEST_URI.lastIndexOf("/");
                        String lastSegment = null;
                        if(queryIndex != -1){
                            lastSegment = REQUEST_URI.substring(slashIndex+1, queryIndex);
                        }else{
                            if(hashIndex != -1){
                                lastSegment = REQUEST_URI.substring(slashIndex+1, hashIndex);
                            }else{
                                lastSegment = REQUEST_URI.substring(slashIndex+1);
                            }
                        }
                        if(lastSegment.lastIndexOf(".") == -1){
                            filename = "";
                        }else{
                            filename = lastSegment;
                        }
                    }

                    //处理虚拟路径
                    if(!filename.isEmpty()) {
                        // With a filename, the path is the leading run of "name/" segments, e.g.
                        // "/static/app.js" gives "/static/".
                        pattern = Pattern.compile("(/([a-zA-Z0-9\\-_.]+/)*)");
                        matcher = pattern.matcher(REQUEST_URI_UNDECODE);
                        if (matcher.find()) {
                            virt_path = matcher.group();
                        } else {
                            virt_path = "";
                        }
                    }else{
                        // Without a filename, the whole path up to "?" or "#" is taken, e.g.
                        // "/api/list?x=1" gives "/api/list", which becomes "/api/list/" below; a
                        // bare "/" does not match and falls back to "/".
                        pattern = Pattern.compile("(/([a-zA-Z0-9\\-_.]+/)*[a-zA-Z0-9\\-_.]*[^?#])");
                        matcher = pattern.matcher(REQUEST_URI_UNDECODE);
                        if (matcher.find()) {
                            virt_path = matcher.group();
                        } else {
                            virt_path = "";
                        }
                    }

                    if(virt_path.isEmpty()){
                        virt_path = "/";
                    }else{
                        if (virt_path.charAt(virt_path.length() - 1) != '/') {
                            virt_path += "/";
                        }
                    }

                    // 获取问号和井号的位置
                    i = REQUEST_URI_UNDECODE.indexOf("?");
                    int hashIndex = REQUEST_URI_UNDECODE.indexOf("#");

                    // 如果找到问号，则截取问号后面的部分
                    if (i != -1) {
                        // The query string is the raw text between "?" and an optional "#", e.g.
                        // "/a?x=1#top" gives "x=1"; its percent-decoding happens later, in
                        // ParserGetKVArr.
                        if(hashIndex != -1)
                            QUERY_STRING = REQUEST_URI_UNDECODE.substring(i + 1, hashIndex);
                        else
                            QUERY_STRING = REQUEST_URI_UNDECODE.substring(i + 1);
                    } else {
                        QUERY_STRING = "";
                    }

                    // 整理 请求头
                    index = headText.indexOf("\r\n");
                    // Header lines start after the request line's CRLF, and headText ends in
                    // "\r\n\r\n", so every header line reaches ParseHttpHeaders with its CRLF.
                    post_data_size_ = ParseHttpHeaders(headText.substring(index + 2), request_headers_object, true);
                    // From here the next decode step reads the body, even when its length is 0.
                    status_ = ParserStatus.STATE_PARSER_DATA_AREA;
                    Log.d("decode", "QUERY_STRING:" + QUERY_STRING);
                    break;
                }
            }
        }
        // flag is false only when the input ran out before the blank line, so the bytes read so
        // far wait in buffer_.
        if(flag){
            return 0;
        }else{
            return ERROR_PACKET_IMPERFECT;
        }
    }

    /**
     * Streams body bytes into a temp file until Content-Length bytes have arrived, then builds the
     * request via SetQsStream; it returns true once a request has been added to out, and false
     * while more body is needed.
     */
    boolean ReadDataArea(ByteBuf in, List<Object> out) {
        // 对于 POST 请求来说，需要根据 Content-Length 读取接续部分的 数据区域
        if (post_data_size_ - body_write_ > 0 && post_data_size_ > 0) { //需要post的内容
            // This branch runs only while part of a declared body is still missing; a request
            // without a body goes straight to SetQsStream.
            int readableBytes = in.readableBytes();
            if(readableBytes == 0){
                return false;
            }
            int len = in.readableBytes();

            // All readable bytes are taken as body; none is kept back in the ByteBuf.
            byte[] data = new byte[len];
            in.readBytes(data);

            // The first chunk creates the temp file and is written by createFileInExternalStorage;
            // later chunks take the else branch and append to the open stream.
            if(fileOutputStream == null && tmpPostFile == null){ //判断临时文件
                tmpPostFile = FileUtil.createTmpFileName("bin");
                fileOutputStream = createFileInExternalStorage(tmpPostFile,data,0,len);
                // Progress is reported only when a callback is set, an "fname" header exists and
                // the body exceeds 3 MiB (3 * 1024 * 1024 = 3145728 bytes).
                if(uploadcallback != null && request_headers_object.containsKey("fname") && post_data_size_ > 3 * 1024 * 1024 ){
                    String rawFname = request_headers_object.get("fname");
                    String fname;
                    try {
                        fname = URLDecoder.decode(rawFname, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // First report after 100 ms, then every 1000 ms, each reading the live
                    // body_write_ and post_data_size_ counters.
                    progressTimer = new Timer();
                    progressTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            UploadProcess up = new UploadProcess();
                            up.setFname(fname);
                            up.setReceivced(body_write_);
                            up.setContentLong(post_data_size_);
                            uploadcallback.process(up);
                        }
                    },100,1000);
                }
            }
            else{
                try {
                    fileOutputStream.write(data);
                } catch (IOException e) {
                    // On a write failure the timer is stopped, the partial temp file is removed
                    // and the error propagates out of decode.
                    if (progressTimer != null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                    File file = new File(tmpPostFile);
                    if (file.exists()) {
                        file.delete();
                        body_write_ = 0;
                        tmpPostFile = null;
                        try {
                            fileOutputStream.close();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }finally {
                            fileOutputStream = null;
                        }
                    }
                    tmpPostFile = null;
                    fileOutputStream = null;
                    throw new RuntimeException(e);
                }
            }
            body_write_ += len;

            // Any difference, e.g. 5000 of a declared 8000 bytes, means more chunks are expected,
            // so nothing is emitted yet.
            if((post_data_size_ - body_write_) != 0){
                return false;
            }

            // A final report with received equal to the content length is sent after the timer is
            // cancelled, so the last report always shows completion.
            if(progressTimer != null){
                String fname = request_headers_object.get("fname");
                try {
                    fname = URLDecoder.decode(fname, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                progressTimer.cancel();
                progressTimer = null;

                UploadProcess up = new UploadProcess();
                up.setFname(fname);
                up.setReceivced(body_write_);
                up.setContentLong(post_data_size_);
                uploadcallback.process(up);
            }

            // The stream is closed before parsing so the whole body is on disk when SetQsStream
            // reads the file back.
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                fileOutputStream = null;
            }
        }
        try {
            SetQsStream(out, tmpPostFile);
        } catch (UnsupportedEncodingException e) {

        }

        return true;
    }

    /**
     * Builds the request object from the parsed head and, when a body file exists, from that body
     * parsed by the Content-Type before ';', then adds it to out.
     */
    private void SetQsStream(List<Object> out, String tmpFileName) throws UnsupportedEncodingException {
        //添加参数

        head_write_ = 0;

        long content_len = 0;
        String contentType = "";

        // content_len is only used in the log line below.
        if(request_headers_object.containsKey("Content-Length")){
            content_len = Long.parseLong(request_headers_object.get("Content-Length"));
        }

        if (request_headers_object.containsKey("Content-Type")) {
            contentType = request_headers_object.get("Content-Type");
        }


        HashMap<String, Object> getArr = new HashMap<String,Object>();
        HashMap<String, Object> postArr = new HashMap<String,Object>();
        HashMap<String, String> files = new HashMap<>();

        // GET parameters come from the query string for every method, including POST.
        ParserGetKVArr(QUERY_STRING,getArr);

        if(tmpFileName != null)  {
            // "multipart/form-data; boundary=X" splits into the type and " boundary=X"; for types
            // with no parameters split[0] is the whole header, and a missing header gives "".
            String[] split = contentType.split(";");
            if(split.length > 0){
                String ctype = split[0];
                int cid = -1;
                try{
                    // Maps the media type to a parser id; the match is exact and case-sensitive,
                    // so any other spelling reaches the default case below.
                    switch (ctype) {
                        case "application/x-www-form-urlencoded":
                            cid = 0;
                            break;
                        case "application/json":
                            cid = 1;
                            break;
                        case "application/octet-stream":
                            cid = 2;
                            break;
                        case "multipart/form-data":
                            cid = 3;
                            break;
                        default:
                            break;
                    }
                    // Form and JSON bodies fill postArr, an octet-stream body is passed on by its
                    // temp file path, and multipart fills both maps; multipart data is parsed only
                    // when the header has exactly one parameter.
                    switch (cid) {
                        case 0:
                        case 1:
                            processFormOrJsonContent(tmpFileName, ctype, postArr);
                            break;
                        case 2:
                            ParserPostOctetStream(tmpFileName, files);
                            break;
                        case 3:
                            if(split.length == 2){
                                ParserPostMultipartFormData(tmpFileName, split[1], postArr, files);
                            }
                            break;
                        default:
                            // Not caught by the IOException handler, so it propagates out of
                            // decode and no request object is emitted.
                            throw new UnsupportedOperationException("Unsupported Content-Type: " + ctype);
                    }
                }catch (IOException e){
                    throw new RuntimeException("Error processing POST data", e);
                }
            }
        }

        // Built after body parsing so each request carries all four parts together.
        T t = createHttpRequest();

        t.getParams = getArr;
        t.postParams = postArr;


        t.postFiles = files;

        // Clear runs after this returns, which is why createHttpRequest copies the header map.
        out.add(t);
        Log.d("decode 2 ok ReadDataArea","contentType:="+contentType+", content_len:="+content_len);
    }


    /**
     * Reads the whole temp file as UTF-8 text and parses it either as urlencoded pairs or as one
     * JSON object into postArr.
     */
    private void processFormOrJsonContent(String tmpFileName, String contentType, Map<String, Object> postArr) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(tmpFileName, "r")) {
            long dataLen = file.length();
            // The body must fit in an int-sized array, so this path assumes bodies under 2 GiB.
            byte[] allData = new byte[(int) dataLen];
            file.read(allData);
            String postData = new String(allData, StandardCharsets.UTF_8);

            if (contentType.equals("application/x-www-form-urlencoded")) {
                ParserPostUrlencodedArr(postData, postArr);
            } else {
                postArr.putAll(ParserPostJsonObj(postData));
            }
        }
    }

    /**
     * Copies the parsed head into a fresh T; the header map is copied into a new case-insensitive
     * map because request_headers_object is cleared for the next request.
     */
    private T createHttpRequest() {
        try {
            T t = tClass.newInstance();
            t.method = REQUEST_METHOD;
            t.uri = REQUEST_URI;
            t.filename = filename;
            t.virt_path = virt_path;
            t.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            t.headers.putAll(request_headers_object);
            return t;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Failed to create HTTP request", e);
        }
    }


    // 判断一个字符串是否为整数
    public boolean isInteger (String str){
        // Checked before isLong, so "42" becomes an Integer while "3000000000", above 2147483647,
        // becomes a Long.
        try {
            int num = Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    public boolean isLong (String str){
        try {
            long num = Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * Case-insensitive, so "True" and "FALSE" both become Boolean values.
     */
    public boolean isBoolean (String str) {
        if (str.equalsIgnoreCase("TRUE") || str.equalsIgnoreCase("FALSE")) {
            return true;
        }
        return false;
    }

    // ParserGetKVArr() 获取Get参数
    private void ParserGetKVArr(String queryString,Map<String, Object> getArr) throws UnsupportedEncodingException {
        // Splits the raw query string into pairs; an empty string yields one empty piece, which
        // the length check drops.
        String[] params = queryString.split("&");
        for (String param : params) {
            String[] keyValue = param.split("=");
            // Only pairs with exactly one "=" and a non-empty value are kept: "flag", "a=" and
            // "a=b=c" are all skipped.
            if (keyValue.length == 2) {
                String value = URLDecoder.decode(keyValue[1],"UTF-8");
                Object tvalue;
                // Values are typed in this order: int, long, boolean, JSON array of strings, JSON
                // object, otherwise the decoded string, e.g. "n=5" gives Integer 5 and
                // "t=[\"a\",\"b\"]" gives a two-element list.
                if (isInteger(value)) {  //整型
                    tvalue = Integer.parseInt(value);
                } else if (isLong(value)) { //长整型
                    tvalue = Long.parseLong(value);
                } else if (isBoolean(value)) {   //布尔
                    tvalue = Boolean.parseBoolean(value);
                } else if (value.startsWith("[") && value.endsWith("]")) { //数组处理
                    // Text shaped like a JSON array or object that fails to parse throws, and that
                    // RuntimeException propagates out of the decoder.
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        tvalue = objectMapper.readValue(value, new TypeReference<List<String>>() {});
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                } else if (value.startsWith("{") && value.endsWith("}")) { //对象处理
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        tvalue = objectMapper.readValue(value, new TypeReference<Map<String, Object>>() {});
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    tvalue = value;  //字符串
                }
                // Both key and value are URL-decoded; a repeated key keeps its last value.
                getArr.put(URLDecoder.decode(keyValue[0], "UTF-8"), tvalue);
            }
        }
    }
    /**
     * The whole body must be a JSON object; arrays or invalid JSON cause a RuntimeException.
     */
    private Map<String, Object> ParserPostJsonObj(String postData) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(postData, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Parses an urlencoded body with the same pair and typing rules as ParserGetKVArr; the key is
     * stored as received, without decoding.
     */
    private void ParserPostUrlencodedArr(String postData,Map<String, Object> postArr) {
        if (postData == null || postData.isEmpty()) {
            return;
        }
        String[] pairs = postData.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=");
            if (keyValue.length == 2) {
                try {
                    // Decode the value using the appropriate character encoding (e.g., UTF-8)
                    String value = URLDecoder.decode(keyValue[1], "UTF-8"); // 假设 URL 使用 UTF-8 编码

                    Object tvalue;
                    if (isInteger(value)) {  //整型
                        tvalue = Integer.parseInt(value);
                    } else if (isLong(value)) { //长整型
                        tvalue = Long.parseLong(value);
                    } else if (isBoolean(value)) {   //布尔
                        tvalue = Boolean.parseBoolean(value);
                    } else if (value.startsWith("[") && value.endsWith("]")) { //数组处理
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            tvalue = objectMapper.readValue(value, new TypeReference<List<String>>() {
                            });
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (value.startsWith("{") && value.endsWith("}")) { //对象处理
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            tvalue = objectMapper.readValue(value, new TypeReference<Map<String, Object>>() {
                            });
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        tvalue = value;  //字符串
                    }

                    // A repeated key keeps its last value.
                    postArr.put(keyValue[0], tvalue);

                } catch (UnsupportedEncodingException e) {
                    System.err.println("Failed to decode value: " + keyValue[1]);
                }
            }
        }
    }

    /**
     * The body is not read here: the temp file path itself is stored under the key "userfile".
     */
    private void ParserPostOctetStream(String postData,Map<String, String> files) {
        files.put("userfile",postData);
    }

    /**
     * Each part between two boundary lines: a part with a known Content-Type becomes a temp file
     * under its name in files; a part without one is a field value added to the list under its
     * name in postArr.
     */
    private void ParserPostMultipartFormData(String filePath, String info ,Map<String, Object> postArr,Map<String, String> files) throws IOException {
        String boundary;
        int boundaryIndex = info.indexOf("=");
        // Takes everything after the first "=", so " boundary=XYZ" gives "XYZ".
        boundary = info.substring(boundaryIndex + 1).trim();

        try (RandomAccessFile reader = new RandomAccessFile(filePath, "r")) {
            byte[] body = new byte[(int) reader.length()];
            reader.readFully(body);
            // one char per byte, so indexes in content are byte offsets in body
            String content = new String(body, StandardCharsets.ISO_8859_1);
            // Each part starts after a line "--" + boundary; the closing "--XYZ--" line has no
            // following delimiter, so the loop ends there.
            String dashBoundary = "--" + boundary;
            int start = content.indexOf(dashBoundary);
            while (start >= 0) {
                // The + 2 skips the CRLF ending the boundary line, so headStart is the first byte
                // of the part's headers.
                int headStart = start + dashBoundary.length() + 2;
                // next is where this part's data ends: the CRLF that precedes the next boundary
                // line.
                int next = content.indexOf("\r\n" + dashBoundary, headStart);
                int endIndex = content.indexOf("\r\n\r\n", headStart);
                // A part whose blank line is missing or lies past the next boundary stops parsing;
                // parts already handled are kept.
                if (next < 0 || endIndex < 0 || endIndex > next) {
                    break;
                }
                // The + 2 keeps the CRLF of the last header line so ParseHttpHeaders sees it as a
                // complete line.
                String headers = new String(body, headStart, endIndex + 2 - headStart, StandardCharsets.UTF_8);
                // Moves past that CRLF to the "--" of the next boundary line.
                start = next + 2;

                String name = null;
                // Only names made of word characters match; for a part without such a name, name
                // stays null.
                Pattern namePattern = Pattern.compile("name=\"(\\w+)\"");
                Matcher nameMatcher = namePattern.matcher(headers);
                if (nameMatcher.find()) {
                    name = nameMatcher.group(1);
                }

                String filename = null;
                Pattern filenamePattern = Pattern.compile("filename=\"([\\w\\.]+)\"");
                Matcher filenameMatcher = filenamePattern.matcher(headers);
                if (filenameMatcher.find()) {
                    filename = filenameMatcher.group(1);
                }

                Map<String, String> headersMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // Content-Length is dropped from the part headers; the part length comes from the
                // boundary positions instead.
                ParseHttpHeaders(headers, headersMap, false);
                // Data runs from after the blank line up to the CRLF before the next boundary,
                // e.g. "\r\n\r\nhello\r\n--XYZ" gives "hello".
                byte[] partData = Arrays.copyOfRange(body, endIndex + 4, next);

                String contentType = headersMap.get("Content-Type");
                if (contentType != null && !contentType.isEmpty()) {
                    // Only media types known to HttpUtil.mimeTypes are saved; the first extension
                    // listed for the type names the new temp file.
                    if (HttpUtil.mimeTypes.containsKey(contentType)) {
                        String ext = HttpUtil.mimeTypes.get(contentType).iterator().next();
                        String filePathTmp = FileUtil.createTmpFileName(ext);
                        try (FileOutputStream fos = new FileOutputStream(filePathTmp, true)) {
                            fos.write(partData);
                            files.put(name,filePathTmp);
                        } catch (IOException e) {
                            Log.e("FileWriteError", "Failed to write file", e);
                        }
                    } else {
                        Log.d("decode", "Unsupported Content-Type: " + contentType);
                    }
                } else {
                    // A part without Content-Type is a plain field; repeated names accumulate,
                    // e.g. two "tag" parts with "x" and "y" give the list ["x", "y"].
                    String value = new String(partData, StandardCharsets.UTF_8);
                    if (!postArr.containsKey(name)) {
                        postArr.put(name, new ArrayList<>());
                    }
                    ((ArrayList<String>) postArr.get(name)).add(value);
                }
            }

        } catch (IOException e) {
            // The read error is logged and rethrown, so SetQsStream wraps it in a
            // RuntimeException.
            Log.e("FileReadError", "Error reading the file", e);
            throw e;
        }
    }
}
