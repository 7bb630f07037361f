/*
 * Drops the last two characters and passes the rest to TextCodec.decode.
 */
package com.ixlevia.avatars.crypto;

public class StringDecoder {

	public static String decodeTrimmed(String source) {
		// trim last 2 chars
		source = source.substring(0, source.length() - 2);
		return TextCodec.decode(source);
	}

}
