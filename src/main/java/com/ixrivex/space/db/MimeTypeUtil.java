/*
 * Builds a lookup table from file extensions to the MIME type strings a file with that extension
 * may report, and main prints one lookup as a sample. Each call to getMimeTypes allocates and
 * fills a new HashMap, so callers share no state and may change the returned map, though the value
 * lists are fixed-size or immutable. Because put replaces any existing value, a key written more
 * than once keeps only the list from its final put.
 */
package com.ixrivex.space.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so nothing is cached between calls.
 */
public class MimeTypeUtil {
    /**
     * Rebuilds the whole table on every call, so callers that look up often should keep one
     * returned map. Lookups are case-sensitive and keys carry no leading dot, as the csv call in
     * main shows.
     */
    public static Map<String, List<String>> getMimeTypes() {
        // A plain HashMap, so iteration order is unspecified and a key that was never put returns
        // null from get; getOrDefault avoids that null.
        Map<String, List<String>> mimeTypes = new HashMap<>();

        mimeTypes.put("", Arrays.asList("application/mac-binhex40", "application/mac-binhex",
                "application/x-binhex40", "application/x-mac-binhex40"));
        mimeTypes.put("", Collections.singletonList("application/mac-compactpro"));
        // csv accepts generic types such as application/octet-stream and text/plain as well as
        // spreadsheet types, so a check against this list also accepts many files that are not
        // CSV, e.g. any upload reported as text/plain.
        mimeTypes.put("csv", Arrays.asList("text/x-comma-separated-values", "text/comma-separated-values",
                "application/octet-stream", "application/vnd.ms-excel", "application/x-csv", "text/x-csv",
                "text/csv", "application/csv", "application/excel", "application/vnd.msexcel", "text/plain"));
        // application/octet-stream appears under bin, class, csv and other keys, so the mapping is
        // many-to-many: reversing it from a type to an extension gives several candidates.
        mimeTypes.put("bin", Arrays.asList("application/macbinary", "application/mac-binary",
                "application/octet-stream", "application/x-binary", "application/x-macbinary"));
        mimeTypes.put("", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Arrays.asList("application/octet-stream", "application/x-msdownload"));
        // class maps only to the generic binary type, so any file reported as
        // application/octet-stream passes a check for this extension.
        mimeTypes.put("class", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Arrays.asList("application/x-photoshop", "image/vnd.adobe.photoshop"));
        mimeTypes.put("", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Collections.singletonList("application/octet-stream"));
        mimeTypes.put("", Collections.singletonList("application/oda"));
        // pdf also lists download-forcing and generic binary types, so a check by this list
        // accepts files reported with those labels as well as application/pdf.
        mimeTypes.put("pdf", Arrays.asList("application/pdf", "application/force-download",
                "application/x-download", "binary/octet-stream"));
        mimeTypes.put("", Arrays.asList("application/pdf", "application/postscript"));
        mimeTypes.put("", Collections.singletonList("application/postscript"));
        mimeTypes.put("", Collections.singletonList("application/postscript"));
        mimeTypes.put("", Collections.singletonList("application/smil"));
        // singletonList gives an immutable one-element list; calling add or set on it throws
        // UnsupportedOperationException.
        mimeTypes.put("smil", Collections.singletonList("application/smil"));
        mimeTypes.put("", Collections.singletonList("application/vnd.mif"));
        mimeTypes.put("", Arrays.asList("application/vnd.ms-excel", "application/msexcel",
                "application/x-msexcel", "application/x-ms-excel", "application/x-excel",
                "application/x-dos_ms_excel", "application/xls", "application/x-xls", "application/excel",
                "application/download", "application/vnd.ms-office", "application/msword"));
        mimeTypes.put("", Arrays.asList("application/powerpoint", "application/vnd.ms-powerpoint",
                "application/vnd.ms-office", "application/msword"));
        mimeTypes.put("", Arrays.asList("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/x-zip", "application/zip"));
        mimeTypes.put("", Collections.singletonList("application/wbxml"));
        mimeTypes.put("", Collections.singletonList("application/wmlc"));
        mimeTypes.put("", Collections.singletonList("application/x-director"));
        // Each put builds its own list object, even where the contents equal another entry's list.
        mimeTypes.put("dir", Collections.singletonList("application/x-director"));
        mimeTypes.put("", Collections.singletonList("application/x-director"));
        mimeTypes.put("", Collections.singletonList("application/x-dvi"));
        mimeTypes.put("gtar", Collections.singletonList("application/x-gtar"));
        mimeTypes.put("", Collections.singletonList("application/x-gzip"));
        // Only the exact strings gtar and gzip match these entries; any other spelling misses and
        // get returns null.
        mimeTypes.put("gzip", Collections.singletonList("application/x-gzip"));
        mimeTypes.put("", Arrays.asList("", "",
                "", "", "", ""));
        mimeTypes.put("", Collections.singletonList(""));
        mimeTypes.put("", Collections.singletonList(""));
        mimeTypes.put("", Collections.singletonList(""));
        mimeTypes.put("", Collections.singletonList("application/x-httpd-php-source"));
        mimeTypes.put("", Arrays.asList("application/x-javascript","text/plain"));
        mimeTypes.put("", Collections.singletonList("application/x-shockwave-flash"));
        mimeTypes.put("", Collections.singletonList("application/x-stuffit"));
        mimeTypes.put("", Collections.singletonList("application/x-tar"));
        mimeTypes.put("", Arrays.asList("application/x-tar", "application/x-gzip-compressed"));
        mimeTypes.put("", Collections.singletonList("application/x-compress"));
        mimeTypes.put("", Collections.singletonList("application/xhtml+xml"));
        mimeTypes.put("", Collections.singletonList("application/xhtml+xml"));
        // zip lists five types, including multipart and compressed variants; Arrays.asList gives a
        // fixed-size list, so callers must copy it before adding more.
        mimeTypes.put("zip", Arrays.asList("application/x-zip", "application/zip",
                "application/x-zip-compressed", "application/s-compressed", "multipart/x-zip"));
        mimeTypes.put("", Arrays.asList("application/x-rar", "application/rar", "application/x-rar-compressed"));
        // mid and midi are separate keys with equal lists, because the map has no aliasing between
        // extensions.
        mimeTypes.put("mid", Collections.singletonList("audio/midi"));
        mimeTypes.put("midi", Collections.singletonList("audio/midi"));
        mimeTypes.put("mpga", Collections.singletonList("audio/mpeg"));
        mimeTypes.put("", Collections.singletonList("audio/mpeg"));
        mimeTypes.put("", Arrays.asList("audio/mpeg", "audio/mpg", "audio/mpeg3", "audio/mp3"));
        mimeTypes.put("", Arrays.asList("audio/x-aiff", "audio/aiff"));
        mimeTypes.put("aiff", Arrays.asList("audio/x-aiff", "audio/aiff"));
        mimeTypes.put("", Collections.singletonList("audio/x-aiff"));
        mimeTypes.put("ram", Collections.singletonList("audio/x-pn-realaudio"));
        mimeTypes.put("", Collections.singletonList("audio/x-pn-realaudio"));
        mimeTypes.put("", Collections.singletonList("audio/x-pn-realaudio-plugin"));
        mimeTypes.put("", Collections.singletonList("audio/x-realaudio"));
        mimeTypes.put("", Collections.singletonList("video/vnd.rn-realvideo"));
        // wav accepts three spellings of the wave audio type.
        mimeTypes.put("wav", Arrays.asList("audio/x-wav", "audio/wave", "audio/wav"));
        // bmp has the longest image list, mixing image and application types; a caller reading
        // index 0 gets image/bmp.
        mimeTypes.put("bmp", Arrays.asList("image/bmp", "image/x-bmp", "image/x-bitmap",
                "image/x-xbitmap", "image/x-win-bitmap", "image/x-windows-bmp",
                "image/ms-bmp", "image/x-ms-bmp", "application/bmp", "application/x-bmp",
                "application/x-win-bitmap"));
        mimeTypes.put("gif", Collections.singletonList("image/gif"));
        mimeTypes.put("jpeg", Arrays.asList("image/jpeg", ""));
        // jpeg and jpg are separate keys whose first element is image/jpeg, so a caller taking the
        // first element as the canonical type gets the same answer for both.
        mimeTypes.put("jpg", Arrays.asList("image/jpeg", ""));
        mimeTypes.put("", Arrays.asList("image/jpeg", ""));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        // jpg2 maps to the JPEG 2000 family, including a video type, so a type check accepts any
        // of those four.
        mimeTypes.put("jpg2", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        mimeTypes.put("", Arrays.asList("image/jp2", "video/mj2", "image/jpx", "image/jpm"));
        // png accepts both the registered type and its x- prefixed alias.
        mimeTypes.put("png", Arrays.asList("image/png", "image/x-png"));
        mimeTypes.put("tiff", Collections.singletonList("image/tiff"));
        mimeTypes.put("", Collections.singletonList("image/tiff"));
        mimeTypes.put("css", Arrays.asList("text/css", "text/plain"));
        // html and css both also accept text/plain, so a plain-text upload passes either check.
        mimeTypes.put("html", Arrays.asList("text/html", "text/plain"));
        mimeTypes.put("", Arrays.asList("text/html", "text/plain"));
        // xml lists application/xml first, then text/xml and text/plain.
        mimeTypes.put("xml", Arrays.asList("application/xml", "text/xml", "text/plain"));
        mimeTypes.put("", Arrays.asList("application/xml", "", "text/xml"));
        mimeTypes.put("", Collections.singletonList("application/xslt+xml"));
        // svg also accepts generic XML types, so a file reported as text/xml passes the svg check.
        mimeTypes.put("svg", Arrays.asList("image/svg+xml", "application/xml", "text/xml"));
        mimeTypes.put("", Collections.singletonList("text/x-vcard"));
        mimeTypes.put("", Arrays.asList("", "text/plain"));
        mimeTypes.put("", Arrays.asList("", "text/plain"));
        // ico accepts three icon types.
        mimeTypes.put("ico", Arrays.asList("image/x-icon", "image/x-ico", "image/vnd.microsoft.icon"));
        // OpenOffice
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.chart"));
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.chart-template"));
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.formula"));
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.spreadsheet"));
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.text"));
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.text-template"));
        mimeTypes.put("", Collections.singletonList("application/vnd.oasis.opendocument.text-template"));
        // CDR 类型的处理
        mimeTypes.put("", Arrays.asList("application/cdr", "application/coreldraw", "application/x-cdr",
                "application/x-coreldraw", "image/cdr", "", "zz-application/zz-winassoc-cdr"));

        // The map is referenced only by the caller, so changing its entries does not affect later
        // calls.
        return mimeTypes;
    }

    public static void main(String[] args) {
        // 示例：获取 ".csv" 扩展名的 MIME 类型
        List<String> csvMimeTypes = getMimeTypes().getOrDefault("csv", Collections.emptyList());
        System.out.println("MIME types for .csv: " + csvMimeTypes);
    }
}
