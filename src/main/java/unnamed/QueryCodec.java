/*
 * Static helpers for a text escaping scheme. escape keeps digits, uppercase letters and spaces,
 * writes newline as '&' and tab as '=', and writes every other character as '%' followed by
 * bytesToHex of its ISO-8859-15 bytes. unescape and unescapeMapped reverse this; unescapeMapped
 * first consults a byte lookup table filled once by the static initializer. decodeBase40 and split
 * are separate parsing utilities.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

public final class QueryCodec {

	/**
	 * Maps an escaped byte value to replacement text and is read only by unescapeMapped. Its keys
	 * are boxed Byte objects, so a lookup must use a Byte, because an Integer key would never
	 * match.
	 */
	private final static Hashtable charMap = new Hashtable();
	
	static {
		try {
			charMap.put(new Byte((byte) 0x3B), ";");
			charMap.put(new Byte((byte) 0x80), new String(new byte[] {}, "UTF-8"));
			charMap.put(new Byte((byte) 0x81), new String(new byte[] {}, "UTF-8"));
			charMap.put(new Byte((byte) 0x82), new String(new byte[] {}, "UTF-8"));
			charMap.put(new Byte((byte) 0x83), new String(new byte[] {}, "UTF-8"));
			charMap.put(new Byte((byte) 0x8C), new String(new byte[] {}, "UTF-8"));
			charMap.put(new Byte((byte) 0x8D), new String(new byte[] {}, "UTF-8"));
			// (byte)(0x90 + c) wraps into negative byte values, the same signed values
			// unescapeMapped produces. For example, "%90" parses to 144, which casts to -112,
			// matching (byte)0x90.
			for (byte c = 0x01; c <= 0x0F; c++)
				charMap.put(new Byte((byte) (0x90 + c)), new String(new byte[] {}, "UTF-8"));
			for (byte c = 0x00; c <= 0x0F; c++)
				charMap.put(new Byte((byte) (0xB0 + c)), new String(new byte[] {}, "UTF-8"));
			for (byte c = 0x00; c <= 0x36; c++)
				charMap.put(new Byte((byte) (0xC0 + c)), new String(new byte[] {}, "UTF-8"));
			for (byte c = 0x0B; c <= 0x0E; c++)
				charMap.put(new Byte((byte) (0xF0 + c)), new String(new byte[] {}, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			// A failure here is only printed, and class loading goes on with whatever entries were
			// already added.
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null input gives an empty string. Characters are tested one at a time, so lowercase
	 * letters are escaped too: "a" becomes '%' followed by bytesToHex of byte 0x61. Any failure,
	 * such as an unsupported charset, is wrapped as -4800.
	 */
	public static String escape (String s) throws CodecException {
		if (s == null)
			s = "";
		
		StringBuffer sb = new StringBuffer(s.length());
		
		try {
			for (int i = 0; i < s.length(); i++) {					
				String c = s.substring(i, i + 1);
				
				if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ ".indexOf(c) != -1)
					sb.append(c);
				else if ("\n".equals(c))
					sb.append('&');
				else if ("\t".equals(c))
					sb.append('=');
				else
					sb.append("%").append(ActivationUtils.bytesToHex(c.getBytes("ISO-8859-15")));
			}
		} catch (Exception ex) {
			throw new CodecException(-4800, ex);
		}
		
		return sb.toString();
	}

	/**
	 * Reverses escape. Each '%' must be followed by two hex digits or the call throws -4841, and
	 * '&' and '=' turn back into newline and tab.
	 */
	public static String unescape (String s) throws CodecException {
		StringBuffer sb = new StringBuffer(s.length());
		
		for (int i = 0; i < s.length(); i++) {
			String c = s.substring(i, i + 1);
			
			if ("%".equals(c)) {
				// The test fails when fewer than two characters follow the '%', as with "%4" at
				// the end of the string.
				if (i + 3 > s.length())
					throw new CodecException(-4841);
				
				String hex = s.substring(i + 1, i + 3);
				
				if (!ActivationUtils.isHex(hex))
					throw new CodecException(-4841);

				byte b = (byte) Integer.parseInt(hex, 16);
				
				try {
					sb.append(new String(new byte[] { b }, "ISO-8859-15"));
				} catch (Exception ex) {
					throw new CodecException(-4800, ex);
				}
				
				// Skips the two hex digits just read; the loop's i++ then moves past the last of
				// them.
				i += 2;
			} else if ("&".equals(c))
				sb.append('\n');
			else if ("=".equals(c))
				sb.append('\t');
			else
				sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Works like unescape, except that a decoded byte found in charMap is replaced by its mapped
	 * text instead of its ISO-8859-15 character.
	 */
	public static String unescapeMapped (String s) throws CodecException {
		StringBuffer sb = new StringBuffer(s.length());
		
		for (int i = 0; i < s.length(); i++) {
			String c = s.substring(i, i + 1);
			
			if ("%".equals(c)) {
				if (i + 3 > s.length())
					throw new CodecException(-4841);
				
				String hex = s.substring(i + 1, i + 3);
				
				if (!ActivationUtils.isHex(hex))
					throw new CodecException(-4841);
				
				try {
					byte b = (byte) Integer.parseInt(hex, 16);
					
					if (charMap.containsKey(new Byte(b)))
						sb.append((String) charMap.get(new Byte(b)));
					else
						try {
							sb.append(new String(new byte[] { b }, "ISO-8859-15"));
						} catch (Exception ex) {
							throw new CodecException(-4800, ex);
						}
				} catch (Exception ex) {
					// This outer catch also catches the inner CodecException and wraps it again,
					// so every failure inside the try reports -4800.
					throw new CodecException(-4800, ex);
				}
				
				i += 2;
			} else if ("&".equals(c))
				sb.append('\n');
			else if ("=".equals(c))
				sb.append('\t');
			else
				sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the input as four-hex-digit blocks and turns each block into three characters of a
	 * 40-symbol alphabet, most significant digit first. For example, "0064" is 100 = 0*1600 + 2*40
	 * + 20, which gives "02K". A non-hex block throws NumberFormatException rather than
	 * CodecException.
	 */
	public static String decodeBase40 (String s) throws CodecException {
		int size = s.length();
		
		// The length must be a multiple of 4, so "064" throws -4841.
		if (size % 4 != 0)
			throw new CodecException(-4841);
		
		int blocks = size / 4;
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < blocks; i++) {
			int b = Integer.parseInt(s.substring(i * 4, (i + 1) * 4), 16);
			
			int mod40_3 = b % 40;
			int mod40_2 = ((b - mod40_3) / 40) % 40;
			int mod40_1 = (((b - mod40_3) / 40) - mod40_2) / 40;
			
			// Only the leading digit can reach 40, which happens for blocks of 0xFA00 (64000) and
			// above; the largest block, 0xFFFF, gives 40.
			if (mod40_1 >= 40 || mod40_2 >= 40 || mod40_3 >= 40)
				throw new CodecException(-4841);
			
			String base40Set = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
			sb.append(new char[] { base40Set.charAt(mod40_1), base40Set.charAt(mod40_2), base40Set.charAt(mod40_3) });
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits on each occurrence of the delimiter and keeps empty pieces between adjacent
	 * delimiters. The final remainder is kept only when ActivationUtils.isEmpty does not report it
	 * empty, and a null input returns null. For example, split("a,,b", ",") gives "a", "" and "b".
	 */
	public static String[] split(String s, String delimiter) {
		String[] ret;
		
		if (s == null)
			ret = null;
		else {
			int dIdx = s.indexOf(delimiter);
			
			if (dIdx == -1)
				ret = new String[] { s };
			else {
				ArrayList parts = new ArrayList();
				
				do {
					parts.add(s.substring(0, dIdx));
					
					// Scanning resumes at dIdx + 1, so the delimiter is consumed as a single
					// character.
					if (s.length() > dIdx + 1)
						s = s.substring(dIdx + 1);
					else
						s = "";
					
					dIdx = s.indexOf(delimiter);
				} while (dIdx != -1);
				
				if (!ActivationUtils.isEmpty(s))
					parts.add(s);
				
				ret = new String[parts.size()];
				parts.toArray(ret);
			}			
		}
		
		return ret;
	}
	
}
