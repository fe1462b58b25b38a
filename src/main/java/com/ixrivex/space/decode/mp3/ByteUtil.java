/*
 * Searches byte arrays for a byte pattern by comparing a window at each position, returning the
 * first or last match index or the number of matches, and copies sub-ranges. In every search
 * method t_byte is the pattern and byte_ is the array searched; an empty pattern never matches, so
 * the index searches return -1 and size returns 0.
 */
package com.ixrivex.space.decode.mp3;

/**
 * set of routines for work with byte arrays
 */
public class ByteUtil {
	public static int indexOf(byte[] t_byte,byte[] byte_) {
		return indexOf(t_byte,byte_,1);
	}
	public static int indexOf(byte[] t_byte,byte[] byte_,int l_start) {
		// Delegates with l_end equal to byte_.length, so the whole array is searched.
		return indexOf(t_byte,byte_,1,byte_.length);
	}
	
	public static int indexOf(byte[] t_byte,byte[] byte_,int l_start,int l_end){
		if(l_end > byte_.length){
			try {
				throw new Exception("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int len = t_byte.length;
		byte[] temp = new byte[len];
		// The last start position tried is l_end-len; e.g. pattern {2,3} in {1,2,3} tries a=0 and
		// a=1 and returns 1.
		for(int a = 0; a < l_end-len + 1; a++){
			for(int b = 0; b < len; b++){
				temp[b] = byte_[a+b];
			}
			for(int c = 0;c < len;c++){
				if (temp[c] == t_byte[c]){
					if(c == len - 1){
						return a;
					}
				}else{
					break;
				}
			}
		}
		return -1;
	}
	public static int lastIndexOf(byte[] t_byte, byte[] byte_) {
		return lastIndexOf(t_byte, byte_,1);
	}
	public static int lastIndexOf(byte[] t_byte, byte[] byte_,int l_start) {
		return lastIndexOf(t_byte, byte_,1,byte_.length);
	}
	public static int lastIndexOf(byte[] t_byte, byte[] byte_,int l_start,int l_end) {
		if(l_end > byte_.length){
			try {
				throw new Exception("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int len = t_byte.length;
		byte[] temp = new byte[len];
		// Scans start positions downward from l_end-len, so the first hit is the rightmost match.
		for(int a = l_end - len; a >=0; a--){
			for(int b = 0; b < len; b++){
				temp[b] = byte_[a+b];
			}
			for(int c = 0;c < len;c++){
				if (temp[c] == t_byte[c]){
					if(c == len - 1){
						return a;
					}
				}else{
					break;
				}
			}
		}
		return -1;
	}
	public static int size(byte[] t_byte, byte[] byte_) {
		int len = t_byte.length;
		int l_len = byte_.length;
		byte[] temp = new byte[len];
		int size = 0;
		// Overlapping matches count separately: {1,1} in {1,1,1} gives 2.
		for(int a = 0; a < l_len-len + 1; a++){
			for(int b = 0; b < len; b++){
				temp[b] = byte_[a+b];
			}
			for(int c = 0;c < len;c++){
				if (temp[c] == t_byte[c]){
					if(c == len - 1){
						size++;
					}
				}else{
					break;
				}
			}
		}
		return size;
	}
	
	public static byte[] cutBytes(int start,int end,byte[] byte_){
		if(end <= start || start < 0 || end > byte_.length){
			try {
				throw new Exception("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Copies the half-open range from start to end-1; e.g. start 2 and end 5 return three
		// bytes.
		int size = end - start;
		byte[] b_back = new byte[size];
		for(int a = 0;a < size;a++){
			b_back[a] = byte_[a+start];
		}
		return b_back;
	}
}
