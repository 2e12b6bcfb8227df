/*
 * Holds a key string in both escaped and unescaped form, together with three flags and two
 * single-character codes. parse strips leading three-character "%%X" prefixes, each of which sets
 * a flag or a code, and then unescapes the rest through QueryCodec. toString writes the codes back
 * as prefixes ahead of the escaped text. Each code is limited to the letters its setter accepts,
 * and a blank space means the code is unset.
 */
package unnamed;

public final class FormatSpec implements ConfigSource {
	
	private boolean sorted = false, indexed = false, ascii = false;
	private char layoutCode = ' ', formatCode = ' ';
	private String decoded, encoded;
	
	private FormatSpec(String key, boolean sorted, boolean indexed, boolean ascii, char layoutCode, char formatCode, int size) throws CodecException {
		this.sorted = sorted;
		this.indexed = indexed;
		this.ascii = ascii;
		
		setFormatCode(layoutCode);
		setLayoutCode(formatCode);
		
		this.decoded = key;
		
		// Only sizes 0 to 3 have a binary form of at most two digits; 4 is "100" and throws -4820,
		// and any negative size gives 32 digits and throws.
		if (Integer.toBinaryString(size).length() > 2)
			throw new CodecException(-4820);
		
		// The encoded form is derived from the key, so an escape failure surfaces here as -4800.
		this.encoded = QueryCodec.escape(decoded);
	}
	
	private FormatSpec(String key, boolean sorted, boolean indexed, boolean ascii, char layoutCode, char formatCode) throws CodecException {
		this(key, false, false, false, layoutCode, ' ', 0);
	}
	
	private FormatSpec(String key, char layoutCode) throws CodecException {
		this(key, false, false, false, ' ', ' ');
	}
	
	/**
	 * The result has an empty key, both codes blank and every flag false, so parse starts from a
	 * valid spec and then sets fields directly.
	 */
	public FormatSpec() throws CodecException {
		this("", ' ');
	}
	
	/**
	 * Accepts only blank, B, G, K or R and stores it in layoutCode; any other character throws
	 * -4840.
	 */
	private void setFormatCode(char layoutCode) throws CodecException {
		switch (layoutCode) {
			case ' ':
			case 'B':
			case 'G':
			case 'K':
			case 'R':
				this.layoutCode = layoutCode;
				break;
			default:
				throw new CodecException(-4840);
		}
	}
	
	/**
	 * Accepts only blank, C, D or L and stores it in formatCode; any other character throws -4839.
	 */
	private void setLayoutCode(char formatCode) throws CodecException {
		switch (formatCode) {
			case ' ':
			case 'C':
			case 'D':
			case 'L':
				this.formatCode = formatCode;
				break;
			default:
				throw new CodecException(-4839);
		}
	}
	
	// decoding: 0 for plain unescaping, 1 for mapped unescaping
	public static FormatSpec parse(String s, int decoding) throws CodecException {
		// A null input is parsed as an empty string, which gives a spec with empty encoded and
		// decoded text.
		if (s == null)
			s = "";
		
		FormatSpec spec = new FormatSpec();
		int idx;
		
		// Every prefix must start at position 0 and carry a code letter, so a "%%" later in the
		// text, or a bare "%%" with nothing after it, throws -4841. For example, "%%S%%Kab" sets
		// sorted, then code K, and leaves "ab".
		while ((idx = s.indexOf("%%")) != -1) {
			if (idx != 0 || s.length() < 3)
				throw new CodecException(-4841);
			
			char c = s.charAt(2);
			
			switch (c) {
				case 'S':
					spec.sorted = true;
					break;
				case 'I':
					spec.indexed = true;
					break;
				case 'A':
					spec.ascii = true;
					break;
				case 'B':
				case 'G':
				case 'K':
				case 'R':
					// A setter failure is reported under the parse error code -4841 instead of the
					// setter's own code.
					try {
						spec.setFormatCode(c);
					} catch (CodecException ex) {
						throw new CodecException(-4841);
					}
					break;
				case 'C':
				case 'D':
				case 'L':
					try {
						spec.setLayoutCode(c);
					} catch (CodecException ex) {
						throw new CodecException(-4841);
					}
					break;
				default:
					throw new CodecException(-4841);
			}
			
			s = s.substring(3);
		}
		
		// The remaining text is kept verbatim as the encoded form, while the decoded form depends
		// on the mode; any mode other than 0 or 1 throws -4821.
		spec.encoded = s;
		
		if (decoding == 0)
			spec.decoded = QueryCodec.unescape(s);
		else if (decoding == 1)
			spec.decoded = QueryCodec.unescapeMapped(s);
		else
			throw new CodecException(-4821);
		
		return spec;
	}
	
	/**
	 * A blank code writes no prefix. For a spec parsed from "%%K%%Dab" this returns "%%K%%Dab"
	 * again, because the encoded field kept the raw remainder.
	 */
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		
		if (sorted)
			sb.append("");
		
		if (indexed)
			sb.append("");
		
		if (ascii)
			sb.append("");
		
		switch (layoutCode) {
			case 'B':
			case 'G':
			case 'K':
			case 'R':
				sb.append("%%").append(layoutCode);
				break;
		}
		
		switch (formatCode) {
			case 'C':
			case 'D':
			case 'L':
				sb.append("%%").append(formatCode);
				break;
		}
		
		sb.append(encoded);
		
		return sb.toString();
	}
	
	public final String getDecoded() {
		return decoded;
	}
	
	public final boolean isSorted() {
		return sorted;
	}
	
	public final boolean isIndexed() {
		return indexed;
	}
	
	public final boolean isAscii() {
		return ascii;
	}
	
	/**
	 * Returns the layoutCode field, which setFormatCode fills.
	 */
	public final char getFormatCode() {
		return layoutCode;
	}
	
	public final char getLayoutCode() {
		return formatCode;
	}
	
}
