/*
 * Reads tag metadata from an audio file into a map. handle resets the fields, stores the absolute
 * path under PATH and calls getID3V2, which parses a version 3 ID3v2 tag frame by frame through
 * scanID3V2 and otherwise falls back to getID3V1's 128-byte trailer. Picture frames go through
 * getImageByte_ID3V2, and createImage writes their bytes beside the audio file. The fields are
 * per-call state, so one instance handles one file at a time.
 */
package com.ixrivex.space.decode.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * this is a mp3 handler!add get tag by java!
 *
 */
public class MediaInfoHandler{
	/**
	 * Replaced by each handle call, so a map taken earlier from getMediaInfo keeps the old
	 * results.
	 */
	private HashMap info = null;
	private byte[] byteArray = null;
	byte[] imageByte = null;
	File file = null;
	//获取文件信息！
	public void handle(File f){
		info = new HashMap();
		byteArray = null;
		imageByte = null;
		file = f;
		info.put("PATH", file.getAbsolutePath());
		getID3V2(file);
	}
	public HashMap getMediaInfo(){
		return info;
	}
	
	public byte[] saveImageByte(byte[] b,int start,int b_len){
		byte[] b_cal = new byte[b_len];
		for(int a = 0;a < b_cal.length;a++){
			b_cal[a] = b[start+a];
		}
		return b_cal;
	}
	/*
	 * 根据标签名字取不同的Info！
	 * byteArray——原始数组
	 * 4-7——帧大小 
	 * len ——帧头大小 = 10个字节
	 * return 返回的是下一个帧的开头！-1表示完事了！
	 * */
	public int scanID3V2(int start,String t_name){
		String encode = Charset.defaultCharset().name();
		int b_len = 0;
		// The frame size is four plain big-endian bytes at offsets 4 to 7; e.g. 00 00 01 02 gives
		// 258.
		b_len = byteArray[start+4]&0xFF;
		b_len = byteArray[start+5]&0xFF|b_len<<8;
		b_len = byteArray[start+6]&0xFF|b_len<<8;
		b_len = byteArray[start+7]&0xFF|b_len<<8;
		// The frame header is 10 bytes, so the content, led by its encoding byte, starts here.
		int flagStart=start+10;
		// Rejects empty frames and sizes that run past the buffer, which keeps the String reads
		// below in range; returning -1 stops the loop in getID3V2.
		if(b_len < 1 || b_len > byteArray.length - flagStart || flagStart + 1 >= byteArray.length){
			return -1;
		}
		//取出文本编码方式！
		try {
			// Encoding codes 0 to 3 select a charset; any other value keeps the platform default.
			switch(byteArray[flagStart]){
			case 0:{
				encode = "ISO-8859-1";
				if(byteArray[start+11] == 0){
					return -1;
				}
				break;
			}
			case 1:{
				encode = "UTF-16";
				break;
			}
			case 2:{
				encode = "UTF-16BE";
				break;
			}
			case 3:{
				encode = "UTF-8";
				break;
			}
			}
			if(t_name.equals("APIC")){
				getImageByte_ID3V2(new String(byteArray,start+11,Math.min(25, byteArray.length - (start+11)),encode), flagStart, b_len);
			}else if(t_name.equals("COMM")){
				if(b_len >= 5){
					// Skips the encoding byte, three language bytes and one more byte before the
					// text.
					info.put(t_name, new String(byteArray,start+15,b_len-5,encode));
				}
			}else{
				info.put(t_name, new String(byteArray,start+11,b_len-1,encode));/*去掉一个字节的编码位，以免出现一个不知道干什么的字符*/
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return flagStart + b_len;
	}
	public byte[] getTargetByte(byte[] mp3,byte[] start,byte[] end){
		int a =0,b=0;
		int star = -1,en = -1;
		// Finds the first position where start matches and the last position where end finishes,
		// and returns the inclusive range between them; null if either is absent or end does not
		// lie after start.
		for(a = 0;a < mp3.length-start.length;a++){
			for(b = 0;b < start.length;b++){
				if(mp3[a+b]==start[b]){
					if(b == start.length-1){
						star = a;
					}
				}else{
					break;
				}
			}
			if(star != -1) break;
		}
		if(star != -1){
			for(a = mp3.length - 1;a >= end.length - 1; a--){
				for(b = 0;b < end.length;b++){
					if(mp3[a-b] == end[end.length - 1 - b]){
						if(b == end.length - 1){
							en = a;
						}
					}else{
						break;
					}
				}
				if(en != -1) break;
			}
			if(en != -1 && en > star){
				byte[] back = new byte[en-star+1];
				for(a = 0;a < back.length;a++){
					back[a] = mp3[star+a];
				}
				return back;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	public void createImage() {
		// No picture type, or its marker bytes were not found so there are no bytes to write.
		if(info.get("APIC") == null || imageByte == null){
			info.remove("APIC");
			return;
		}
			
		File picture = new File(file.getParent()+"/musicImage");
		char[] tagChars = String.valueOf(info.get("")).toCharArray();
			
		if(!picture.exists()){
			picture.mkdir();
		}
		int count = 0;
		// Cuts the value at its third slash and appends an ellipsis; e.g. a/b/c/d becomes a/b/c
		// followed by the ellipsis.
		for(int i=0;i<tagChars.length;i++){
			if (tagChars[i] == '/') {
				count++;
				if (count == 3){
					info.put("", String.valueOf(tagChars,0,i)+ "……");
				}
			}
		}
		File musicImage = new File(file.getParent()+"/musicImage/" + String.valueOf(info.get("")).replace("/", "") + "_" + String.valueOf(info.get("")).replace("/", "") + "." + info.get("APIC"));/*注意，文件名字一定不能有/,否则无法创建图片*/
		if(!musicImage.exists()) {
			try {
				musicImage.createNewFile();
				FileOutputStream outFile = new FileOutputStream(musicImage);
				outFile.write(imageByte);
				outFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// APIC changes from the extension to the image's absolute path, and imageByte is cleared
		// to free the buffer.
		info.put("APIC", musicImage.getAbsolutePath());
		imageByte = null;
	}
	public void getImageByte_ID3V2(String frameText,int flagStart,int b_len){
		// Format names are searched from index 11 of the lowercased text; JPEG names are checked
		// before png and gif, and the first hit decides the extension.
		if (frameText.toLowerCase().indexOf("jfif", 11) != -1 || frameText.toLowerCase().indexOf("jpg", 11) != -1 || frameText.toLowerCase().indexOf("jpeg", 11) != -1) {
			byte[] start = {};
			byte[] end = {};
			info.put("APIC", "jpg");
			imageByte = getTargetByte(saveImageByte(byteArray, flagStart, b_len), start, end);
		}else if(frameText.toLowerCase().indexOf("png", 11) != -1){
			byte[] start = {};
			byte[] end = {};
			info.put("APIC", "png");
			imageByte = getTargetByte(saveImageByte(byteArray, flagStart, b_len), start, end);
		}else if(frameText.toLowerCase().indexOf("gif", 11) != -1){
			byte[] start = {};
			byte[] end = {};
			info.put("APIC", "gif");
			imageByte = getTargetByte(saveImageByte(byteArray, flagStart, b_len), start, end);
		}
	}
	public void getID3V2(File f) {
		byteArray = new byte[10];
		try (RandomAccessFile aFile = new RandomAccessFile(f,"r");){
			aFile.seek(0);
			aFile.read(byteArray);
			String tag = new String(byteArray,0,3);
            if (tag.equals("")) {
            	//只处理主版本号为3的标签头
            	if(Byte.toString(byteArray[3]).equals("3")){
            		//header中的标签大小
            		byte[] b_size = new byte[4];
            		b_size[0] = byteArray[6];
            		b_size[1] = byteArray[7];
            		b_size[2] = byteArray[8];
            		b_size[3] = byteArray[9];
            		int sum = 0;
            		// Each size byte contributes seven bits; e.g. 00 00 02 01 gives 2*128+1 = 257.
            		for (byte b : b_size) {
            		    // 处理每个字节，将其乘以128的相应次幂并累加
						sum = sum * 128 + (b & 0x7F);
            		}
            		long remaining = Math.max(0L, aFile.length() - 10);
            		if (sum > remaining) {
            			sum = (int) remaining;
            		}
            		byteArray = new byte[sum];
            		aFile.read(byteArray);
					int start = 0;
            		// Each frame ID is the four bytes at start; the loop stops within 10 bytes of
            		// the end or when scanID3V2 returns -1.
            		while(start < byteArray.length - 10){
            			start = scanID3V2(start,new String(byteArray,start,4));
            			if(start == -1){
            				break;
            			}
            		}
            		createImage();
            	}else{
            		getID3V1(f);
            	}
            } else {
            	getID3V1(f);
            }
		} catch (IOException e) {
			e.printStackTrace();
			getID3V1(f);
		}
		// Cleared only after createImage, which needs file to find the output directory.
		file = null;
		byteArray = null;
	}
	//ID3V1
	public void getID3V1(File f) {
		byteArray = new byte[128];
		try (RandomAccessFile aFile = new RandomAccessFile(f,"r");) {
			// Seeks to the last 128 bytes; for a file shorter than that, seek throws IOException,
			// which is caught and printed.
			aFile.seek(aFile.length() - byteArray.length);
			aFile.read(byteArray);
			String tag = new String(byteArray,0,3);
		    if (tag.equals("TAG")) {
		        // Fixed-width fields at offsets 3, 33 and 63 (30 bytes each) and 93 (4 bytes),
		        // decoded with the platform charset.
		        info.put("", new String(byteArray,3,30));
		        info.put("", new String(byteArray,33,30));
		        info.put("", new String(byteArray,63,30));
		        info.put("", new String(byteArray,93,4));
		    } else {
				info.put("", f.getName());
		        info.put("", "");
		        info.put("", "");
		        info.put("", "");
		    }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}
}
