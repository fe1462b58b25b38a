/*
 * Static helpers for the HTTP server: a public table from MIME type to the file extensions it
 * covers, a builder for JSON error bodies with code and message fields, and a suffix test that
 * names the content type of a static file. The table and the suffix test are kept separately and
 * list different sets of extensions.
 */
package com.ixrivex.space.httpserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
/*{
  "code": 0,//错误编码
  "message": ""//错误描述}
* */
  public static Map<String, Set<String>> mimeTypes = new HashMap<String, Set<String>>(){
      {
        // Each entry uses an anonymous HashSet subclass whose instance initializer fills it. The
        // sets and the map both stay mutable, so any caller can change this shared table.
        put("text/html", new HashSet<String>() {
          {
            add("html");
          }
        });
        put("text/css", new HashSet<String>() {
          {
            add("css");
          }
        });
        put("text/gif", new HashSet<String>() {
          {
            add("gif");
          }
        });
        put("text/plain", new HashSet<String>() {
          {
            add("txt");  add("text");  add("csv");
          }
        });
        // apk is also listed under application/vnd.android.package-archive, so a search from
        // extension to type finds two answers, and which one comes first depends on HashMap
        // iteration order.
        put("application/octet-stream", new HashSet<String>() {
          {
            add("exe"); add("apk"); }
        });
        put("application/pdf", new HashSet<String>() {
          {
            add("pdf"); }
        });
        put("application/powerpoint", new HashSet<String>() {
          {
            add("ppt"); }
        });
        put("application/x-gzip", new HashSet<String>() {
          {
            add("x-gzip");  add("gzip");
          }
        });
        put("application/x-tar", new HashSet<String>() {
          {
            add("tar");  add("tgz"); }
        });
        put("application/zip", new HashSet<String>() {
          {
            add("zip"); }
        });
        put("application/x-rar", new HashSet<String>() {
          {
            add("rar"); }
        });
        put("application/x-photoshop", new HashSet<String>() {
          {
            add("psd"); }
        });
        put("application/xml", new HashSet<String>() {
          {
            add("xml"); }
        });
        put("application/x-7z-compressed", new HashSet<String>() {
          {
            add("7z");  add("7zip");
          }
        });
        put("application/msword", new HashSet<String>() {
          {
            add("doc");  add("word");
          }
        });
        put("application/json", new HashSet<String>() {
          {
            add("json");
          }
        });


        put("application/java-archive", new HashSet<String>() {
          {
            add("jar"); }
        });
        put("audio/mpeg", new HashSet<String>() {
          {
            add("mp3");  add("mpeg");  add("mpg");  add("mpe");
          }
        });
        // wav appears again under video/x-wav, so a reverse lookup has the same two-answer case as
        // apk.
        put("audio/wav ", new HashSet<String>() {
          {
            add("wav"); }
        });
        put("video/mp4", new HashSet<String>() {
          {
            add("mp4"); }
        });
        put("video/x-msvideo", new HashSet<String>() {
          {
            add("avi"); }
        });
        put("image/jpeg", new HashSet<String>() {
          {
            add("jpg");  add("jpeg");
          }
        });
        put("video/svg+xml", new HashSet<String>() {
          {
            add("svg"); }
        });
        put("video/x-icon", new HashSet<String>() {
          {
            add("ico"); }
        });
        put("image/png", new HashSet<String>() {
          {
            add("png"); }
        });
        put("video/bmp", new HashSet<String>() {
          {
            add("bmp");   }
        });
        put("video/tiff", new HashSet<String>() {
          {
            add("tif");  add("tiff");
          }
        });
        put("video/x-wav", new HashSet<String>() {
          {
            add("wav"); }
        });

        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new HashSet<String>() {
          {
            add("xlsx"); }
        });
        put("application/vnd.openxmlformats-officedocument.presentationml.presentation", new HashSet<String>() {
          {
            add("pptx"); }

        });
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new HashSet<String>() {
          {
            add("docx"); }
        });
        put("application/vnd.android.package-archive", new HashSet<String>() {
          {
            add("apk");
          }
        });

      }
    };
  public static String makeErrorStr(int code, String message){
    // makeErrorStr(404, "missing") returns a JSON object string holding code 404 and message
    // "missing".
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("code", code);
      // A null message removes the key instead of storing null, so the result then carries only
      // code.
      jsonObject.put("message", message);
    } catch (JSONException e) {
      // JSONException is checked; wrapping it lets callers use this method without a try block.
      throw new RuntimeException(e);
    }
    return jsonObject.toString();
  }

  /**
   * This is a case-sensitive suffix match, so page.PNG returns null. Anything not listed also
   * returns null, including extensions that appear in mimeTypes such as pdf, because this method
   * does not consult that map. A null fileName throws NullPointerException.
   */
  public static String getStaticTypeName(String fileName){


    String mimeType = "";
    // Every test is endsWith on the full string, so dir/a.html matches, but a.html?x=1 does not.
    if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
      mimeType = "text/html";
    }else if (fileName.endsWith(".js")) {
      mimeType = "text/javascript";

    }else if (fileName.endsWith(".css")) {
      mimeType = "text/css";

    }else if (fileName.endsWith(".png")) {
      mimeType = "image/png";

    }else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
      mimeType = "image/jpeg";

    }else if (fileName.endsWith(".ico")) {
      mimeType = "image/x-icon";
    } else if (fileName.endsWith(".woff") || fileName.endsWith(".woff2")){
      mimeType = "application/x-font-woff";
    }else if (fileName.endsWith(".ttf")){
      mimeType = "font/ttf";
    }else {
      return null;
    }

    return mimeType;


    }


}
