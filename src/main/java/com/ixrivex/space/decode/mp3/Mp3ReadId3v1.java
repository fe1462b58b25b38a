/*
 * Reads the 128-byte ID3v1 block at the end of an MP3 file into an Id3v1Info holding title,
 * artist, album, year, comment and genre. readID3v1 checks the leading "TAG" marker, then cuts
 * each field at its fixed offset and passes it to getString, which picks a charset from the
 * field's first bytes. Returns null when the marker is absent or an I/O error occurs.
 */
package com.ixrivex.space.decode.mp3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class Mp3ReadId3v1 {

    public Id3v1Info readID3v1(String path) {
        RandomAccessFile rndFile = null;
        try {
            rndFile = new RandomAccessFile(path, "r");
            long len = rndFile.length();
            // A file shorter than 128 bytes gives a negative position here, which seek rejects
            // with IOException, so the method returns null.
            rndFile.seek(len - 128);
            byte[] b = new byte[128];
            rndFile.read(b);
            // ID3信息类
            Id3v1Info id3v1 = null;
            // -----标识符“TAG”-----
            String tag = new String(b, 0, 3).trim();
            // -----判断是否是id3v1-----
            if (tag.equals("TAG")) {
                id3v1 = new Id3v1Info();
                // -----歌曲名-----
                String songName = getString(b, 3, 30).trim();
                // -----艺术家名-----
                String singer = getString(b, 33, 30).trim();
                // -----专辑名-----
                String album = getString(b, 63, 30).trim();
                // -----年代-----
                String year = getString(b, 93, 4).trim();
                // -----附注-----
                String ps = getString(b, 97, 30).trim();
                // -----流派-----
                String genre = getString(b, 127, 1);

                id3v1.setTitle(songName);
                id3v1.setArtist(singer);
                id3v1.setAlbum(album);
                id3v1.setYear(year);
                id3v1.setComment(ps);
                id3v1.setGenre(genre);
            }
            rndFile.close();
            return id3v1;
        } catch (IOException e) {
            // The error is only printed, and control falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取字符串
     */
    private String getString(byte[] s, int from, int len) {
        // Only the first min(3, len) bytes are copied, so for the 1-byte genre field head[1] and
        // head[2] stay 0, no marker test matches, and genre is always decoded as GBK.
        byte[] head = new byte[3];
        for (int i = 0; i < 3 && i < len; ++i) {
            head[i] = s[from + i];
        }
        // These are the signed values of EF BB BF, the UTF-8 byte order mark.
        if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
            try {
                return new String(s, from, len, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else if (head[0] == -1 && head[1] == -2) {
            try {
                return new String(s, from, len, "unicode");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else if (head[0] == -2 && head[1] == -1) {
            try {
                return new String(s, from, len, "utf-16be");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else if (head[0] == -1 && head[1] == -1) {
            try {
                return new String(s, from, len, "utf-16le");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                // Fields without a recognised leading marker fall back to GBK.
                return new String(s, from, len, "GBK");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
