/*
 * Carries one ID3v2 frame's values as plain mutable fields behind getters and setters: frame ID,
 * flags, the text encoding as a number and as a name, the decoded text, and the raw content bytes.
 * Setters do no checks, and getContentBytes returns the stored array itself, not a copy.
 */
package com.ixrivex.space.decode.mp3;

/**
 * a Id3v2frame class 
 *
 */
public class Id3v2Frame {
	private String frameID;
	private short flags;
	private int encodeInt;
	private String encodeStr;
	private String content;
	private byte[] contentBytes;
	public String getFrameID() {
		return this.frameID;
	}
	public void setFrameID(String frameID) {
		this.frameID = frameID;
	}
	public short getFlags() {
		return this.flags;
	}
	public void setFlags(short flags) {
		this.flags = flags;
	}
	public int getEncodeInt() {
		return this.encodeInt;
	}
	public void setEncodeInt(int encodeInt) {
		this.encodeInt = encodeInt;
	}
	public String getEncodeStr() {
		return this.encodeStr;
	}
	public void setEncodeStr(String encodeStr) {
		this.encodeStr = encodeStr;
	}
	public String getContent() {
		return this.content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public byte[] getContentBytes() {
		return this.contentBytes;
	}
	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}
	
}
