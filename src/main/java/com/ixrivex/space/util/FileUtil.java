package com.ixrivex.space.util;

import android.os.Environment;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.httpserver.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FileUtil {

    /**
     * Root of the shared external storage, without a trailing "/".
     */
    public static String getSDRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * @param path relative to the storage root, e.g. "/Download"
     */
    public static boolean checkFileExists(String path) {
        return new File(getSDRoot() + path).exists();
    }

    /**
     * @param path relative to the storage root; missing parents are created too
     */
    public static boolean createDirectory(String path) {
        File dir = new File(getSDRoot() + path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A new, unused file path in the upload folder (RM.UploadFolder) that receives a request body;
     * /upload later moves the file to its destination.
     */
    public static String createTmpFileName(String ext) {
        File dir = new File(getSDRoot() + RM.UploadFolder);
        if (!dir.isDirectory()) dir.mkdirs();
        String suffix = ext == null || ext.isEmpty() ? "" : "." + ext;
        File file;
        do {
            file = new File(dir, "tmp_" + UUID.randomUUID().toString().replace("-", "") + suffix);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Moves src into destDir under newName; copies and deletes when a rename is not possible.
     */
    public static boolean moveFile(File src, File destDir, String newName) {
        if (src == null || !src.exists()) return false;
        if (!destDir.isDirectory() && !destDir.mkdirs()) return false;
        return moveTo(src, new File(destDir, newName));
    }

    public static boolean moveFile(String src, String dest) {
        File destFile = new File(dest);
        File parent = destFile.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        return moveTo(new File(src), destFile);
    }

    private static boolean moveTo(File src, File dest) {
        if (!src.exists() || dest.exists()) return false;
        if (src.renameTo(dest)) return true;
        try {
            if (src.isDirectory()) {
                copyDirectory(src, dest);
            } else {
                copyFileUsingStream(src, dest);
            }
        } catch (IOException e) {
            return false;
        }
        return deleteAll(src);
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        return file.delete();
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
        dest.setLastModified(source.lastModified());
    }

    /**
     * Copies the tree under source to dest. The children are listed before dest is made, so
     * copying a folder into itself ends.
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        File[] children = source.listFiles();
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("cannot create " + dest);
        }
        if (children == null) return;
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                copyFileUsingStream(child, target);
            }
        }
    }

    /**
     * Renames the file or folder at path to newName in the same folder; fails if that name is
     * taken.
     */
    public static boolean renameFile(String path, String newName) {
        if (path == null || newName == null || newName.isEmpty() || newName.contains("/")) return false;
        File src = new File(path);
        File dest = new File(src.getParentFile(), newName);
        if (!src.exists() || dest.exists()) return false;
        return src.renameTo(dest);
    }

    /**
     * The entry of a file or folder as /path lists it.
     *
     * @param code the status code the entry carries (0: valid)
     */
    public static FileEntity file2fileEntity(File file, int code) {
        FileEntity entity = new FileEntity();
        String name = file.getName();
        entity.setCode(code);
        entity.setAbsoultePath(file.getAbsolutePath());
        entity.setParenetPath(file.getParent());
        entity.setPath(name);
        entity.setRootPath(getSDRoot());
        entity.setFileName(name);
        entity.setUpdateTime(file.lastModified() / 1000L);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            entity.setIsFolder(true);
            entity.setFileCount(children == null ? 0 : children.length);
            entity.setTitle(name);
            entity.setExtension("");
            entity.setFileType("folder");
            entity.setMineType("inode/directory");
        } else {
            int dot = name.lastIndexOf(".");
            String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
            entity.setSize(file.length());
            entity.setTitle(dot > 0 ? name.substring(0, dot) : name);
            entity.setExtension(ext);
            entity.setFileType(ext);
            entity.setMineType(mimeOf(ext));
        }
        return entity;
    }

    private static String mimeOf(String ext) {
        for (Map.Entry<String, Set<String>> entry : HttpUtil.mimeTypes.entrySet()) {
            if (entry.getValue().contains(ext)) return entry.getKey();
        }
        return "application/octet-stream";
    }

    /**
     * Human size with two decimals, e.g. "1.5MB".
     */
    public static String formatFileSize(long size) {
        return human(size, "#.##");
    }

    public static String getFileSize(long size) {
        return human(size, "0.00");
    }

    /**
     * Human size with one decimal, for storage totals, e.g. "12.3GB".
     */
    public static String formatSize(long size) {
        return human(size, "#.#");
    }

    private static String human(long size, String pattern) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) return (long) value + units[0];
        return new DecimalFormat(pattern).format(value) + units[unit];
    }
}
