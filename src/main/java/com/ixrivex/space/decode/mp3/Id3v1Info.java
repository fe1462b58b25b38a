package com.ixrivex.space.decode.mp3;

import lombok.Getter;
import lombok.Setter;

/**
 * The text fields of an ID3v1 tag, filled by Mp3ReadId3v1.
 */
@Getter
@Setter
public class Id3v1Info {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String comment;
    private String genre;
}
