// Stand-in for the host's Base64 codec (com.wm.util.codec.Base64): encoding, as the package calls it.
package com.wm.util.codec;

public class Base64 {
	/** The Base64 form of the bytes (null gives null); with lineBreaks, lines of 76 characters. */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		if (data == null)
			return null;
		return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
	}
}
