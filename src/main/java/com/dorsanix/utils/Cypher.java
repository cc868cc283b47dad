/*
 * Reversibly shifts every char of a string by a fixed offset. decode(encode(s)) returns s for any
 * input, because char arithmetic wraps modulo 65536.
 */
package com.dorsanix.utils;

/**
 * Not a secure cipher: it just shifts every character by a hardcoded
 * amount (+120 to encode and -120 to decode).
 */

public class Cypher {
	
	private static final int ENCODE = 0;
	private static final int DECODE = 1;
	
	public static String encode(String s){
		return cypherInternal(ENCODE, s);		
	}

	public static String decode(String s){
		return cypherInternal(DECODE, s);		
	}

	private static String cypherInternal(int flag, String s){
		String out = "";
		char[] chars = s.toCharArray();
		for(char c: chars){
			if(flag == ENCODE){
				// The compound assignment narrows back to char, so '0' (48) becomes 168 and values
				// near 65535 wrap around to small ones.
				c += 120;
			}else{
				c -= 120;
			}
			out += c;
		}
		return out;
	}
}
