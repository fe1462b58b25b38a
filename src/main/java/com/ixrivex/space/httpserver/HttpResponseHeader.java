/*
 * Collects one HTTP response in memory: a status code and text, a header map, and a body in a
 * ByteBuf taken from Netty's default allocator when the object is built. Callers fill it through
 * the setters, or through one of the StatusNNN helpers, which write a small HTML error page into
 * the body and set Server, Content-Type and Content-Length to match. Every header and body mutator
 * except the error helpers checks isFinished first, so after End() those calls are silently
 * ignored. getHeaders and setHeaders bypass that guard because they hand out or replace the live
 * map.
 */
package com.ixrivex.space.httpserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 *   头文件的构造类
 */
public class HttpResponseHeader {

  public static String PROTO = "HTTP/1.1";


  /**
   * Set only by End(); once true, the guarded setters become no-ops.
   */
  public boolean isFinished = false;

  // 表头部分
  public int statusCode = 200;            //状态码
  public String statusText = "OK";         //状态信息
  public String SERVER_VERSION_AUTHOR = "WltServer Ver 0.1";


  private final static int HTTP_CACHE_SECONDS = 60;

  /**
   * A HashMap keeps no insertion order, so wherever this map is iterated the headers come out in
   * hash order.
   */
  private Map<String, String> headers = new HashMap<String, String>(); //其他信息


  //输入正文部分
  public ByteBuf bodyData = ByteBufAllocator.DEFAULT.buffer();
  private final static String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
  private final static String HTTP_DATE_GMT_TIMEZONE = "GMT";
  private final static Pattern INSECURE_URI = Pattern.compile(".*[<>&\"].*");
  private static final SimpleDateFormat dateFormatter =
    new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);

  private HttpRequest request;

  public Map<String, String> getHeaders() {

    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public HttpResponseHeader(HttpRequest request) {
    this.request = request;
  }

  public HttpResponseHeader(HttpRequest request, int statusCode) {
    this(request);
    this.statusCode = statusCode;
  }
  public HttpResponseHeader(HttpRequest request, int statusCode, String statusText) {
    this(request, statusCode);
    this.statusText = statusText;
  }



  private void setCommonHeaders(byte[] rspConHtml){
    /*-- 共同header --- */
    headers.put("Server", SERVER_VERSION_AUTHOR);
    headers.put("Content-Type", "text/html");
    // Length is counted in UTF-8 bytes, not characters: a heading containing "é" adds two bytes to
    // this value but only one char to the string.
    headers.put("Content-Length", String.valueOf(rspConHtml.length));
  }

  private void setErrorResponse(String statusTxt, String msg){
    StringBuilder sb = new StringBuilder();
    sb.append("<html>");
    sb.append("<head>");
    sb.append("<title>" + escapeHtml(statusTxt) + "</title>");
    sb.append("</head>");
    sb.append("<body>");
    sb.append("<h1>" + escapeHtml(msg) + "</h1>");
    sb.append("</body>");
    sb.append("</html>");

    byte[] rspConHtml = sb.toString().getBytes(StandardCharsets.UTF_8);
    // The page is appended after whatever the body already holds, while Content-Length counts only
    // the page, so the two agree only when the body was empty beforehand.
    this.bodyData.writeBytes(rspConHtml);
    setCommonHeaders(rspConHtml);
  }

  /**
   * Null becomes the literal text "null", the same as string concatenation gives. Example: a<b &
   * "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return "null";
    }
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }


  /* Preset error msg*/
  public void Status404(String reason){
    // Example: Status404("a.txt") gives the title "404 Page Not Found" and the heading "Page Not
    // Found: a.txt"; the reason is escaped together with the rest of the message.
    String msg = "Page Not Found: " + reason;
    setErrorResponse("404 Page Not Found", msg);
  }

  public void Status405(String reason){
    String msg = "Requested file error, reason: " + reason;
    setErrorResponse("405 Requested Range not satisfiable", msg);
  }

  public void Status416(String reason){
    String msg = "Requested Range not satisfiable, reason: " + reason;
    setErrorResponse("416 Requested Range not satisfiable", msg);
  }

  public void Status500(String reason){
    String msg = "Internal Server Error, reason: " + reason;
    setErrorResponse("500 Internal Server Error", msg);
  }


  public void Status502(String reason){
    String msg = "Gateway Error, reason: " + reason;
    setErrorResponse("502 Gateway Error", msg);
  }

  /**
   * putIfAbsent keeps a Server value set earlier, for example by an error helper or by addHeader.
   */
  public void Server(){

    //Sometimes it doesn't need to modify the default setting. So not given any params is ok.
    if (!this.isFinished)
      this.headers.putIfAbsent("Server", SERVER_VERSION_AUTHOR);

  }

  public void Date(){
    if (!this.isFinished) {
      // Date header
      SimpleDateFormat dateFormatter = HttpResponseHeader.dateFormatter;
      // The formatter is static and shared, so server threads take turns on it and the time zone
      // is set again on every call. Output always ends in GMT, as HTTP dates require.
      synchronized (dateFormatter) {
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
        // A new GregorianCalendar holds the current instant, so the header records when Date()
        // ran, not when the response is sent.
        Calendar time = new GregorianCalendar();
        this.headers.put("Date", dateFormatter.format(time.getTime()));
      }
    }
  }

  public void setContentType(String contentType){
    if (!this.isFinished) 
      this.headers.put("Content-Type", contentType);
  }

  /**
   * Stores the value as given; nothing here checks it against the body's readable bytes.
   */
  public void setContentLength(long len){
    if (!this.isFinished)
      this.headers.put("Content-Length", String.valueOf(len));
  }

  public void addBody(String data){
    if (!this.isFinished)
      this.bodyData.writeBytes(data.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * writeBytes(ByteBuf) copies the source's readable bytes and advances its readerIndex, so the
   * source has nothing left to read afterwards; it is not released here.
   */
  public void addBody(ByteBuf buffer){
    if (!this.isFinished)
      this.bodyData.writeBytes(buffer);
  }

  /**
   * put replaces any earlier value for the same key, and keys match case-sensitively, so
   * "content-type" and "Content-Type" would be kept as two entries.
   */
  public void addHeader(String key, String value){
    if (!this.isFinished)
      this.headers.put(key, value);
  }

  /**
   * Entries in kvs overwrite existing headers with the same key; a null map makes putAll throw
   * NullPointerException.
   */
  public void AddAppendObjects(Map<String, String> kvs){
    if (!this.isFinished)
      this.headers.putAll(kvs);
  }

  /**
   * Only sets the flag; the headers and the body buffer stay as they are and remain readable.
   */
  public void End(){
    this.isFinished = true;
  }

}
