/*
 * Groups small string helpers: compact count formatting through Magnitude, hex conversion, unique
 * ids, detection of CJK and kana characters, and simple padding, indenting and capitalising.
 */
package rs.lib.util;

import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DecimalFormat;

import rs.lib.Logger;

public class StringUtils {

	public enum Magnitude {
		
		/**
		 * Declared from the largest threshold down, because forValue returns the first constant
		 * whose threshold does not exceed the value.
		 */
		MLRDS(1000000000, null),
		MILLIONS(1000000, new DecimalFormat("#.##M")),
		THOUSANDS(1000, new DecimalFormat("#.#k")),
		SMALL(0, null)
		;

		public long threshold;
		private DecimalFormat formatter;
		
		
		Magnitude(int threshold, DecimalFormat formatter) {
			this.threshold = threshold;
			this.formatter = formatter;
			
			// FLOOR rounding truncates instead of rounding up: 1999 gives 1.999, shown as "1.9k",
			// and 1999999 gives "1.99M".
			if (formatter != null)
				formatter.setRoundingMode(RoundingMode.FLOOR);
		}
		
		public static Magnitude forValue(long value) {
			for(Magnitude v : values()){
				if(v.threshold <= value) return v;
			}
			// Reached only for negative values, since SMALL's threshold of 0 matches every other
			// value.
			return SMALL;
		}

		public String format(long value) {
			// Values of a billion or more show as "∞", and values below a thousand print as plain
			// numbers.
			if (this == SMALL)
				return String.format("%d", value);
			else if (this == MLRDS)
				return String.format("∞");
			
			return  formatter.format((double)value / (double)this.threshold);
		}
		
	}
	
	static public String toHex(String s) {
		StringBuilder sb = new StringBuilder();
		// Bytes use the platform default charset and are not zero-padded, so a byte 0x0A gives
		// "a", not "0a".
		byte[] a = s.getBytes();
		for (int i=0; i < a.length; i++) {
			sb.append(String.format("%x", a[i]));
		}
		return sb.toString();
	}

	static public String toHex(long n) {
		String hex = StringUtils.toHexPadded(n, 0);
		return hex;
	}
	
	static public String toHexPadded(long n, int len) {
		// -1 returns null without logging; other negatives are logged and also return null.
		if (n == -1) return null;
		if (n < 0) {
			Logger.logSevere("hex(), negative number, n=" + n);
			return null;
		}
		
		String r = "";
		// Digits are built from the lowest up and are upper case: 255 gives "FF", or "00FF" with
		// len 4. Zero leaves r empty, so toHex(0) returns an empty string.
		while (n != 0) {
			long d = (n % 16);
			String c = hexDigit(d);
			r = c + r;
			n = n / 16;
		}
		
		if (len != 0 && r.length() < len) {
			int c = len - r.length();
			for (int i=0; i < c; i++) {
				r = "0" + r;
			}
		}
		return r;
	}
	
	private static String hexDigit(long d) {
		if (d < 0 || d > 15) {
			Logger.logSevere("D.getHexChar(), unexpected digit passed in, d=" + d);
			return null;
		}
		
		String r = null;
		if (d < 10) {
			r = "" + d;
		} else if (d == 10) {
			r = "A";
		} else if (d == 11) {
			r = "B";
		} else if (d == 12) {
			r = "C";
		} else if (d == 13) {
			r = "D";
		} else if (d == 14) {
			r = "E";
		} else if (d == 15) {
			r = "F";
		}
		
		return r;
	}

	static public String indent(String s) {
		// Puts four spaces before the first line and after every newline.
		String r = "    " + s.replaceAll("\\n", "\n    ");
		return r;
	}
	
	static public String currentTimeHex() {
		String s = Long.toHexString(new java.util.Date().getTime());
		return s;
	}
	
	private static long ourUniqueCounter = 0;

	/**
	 * Differs from every other string this process made, and from those of earlier runs: the
	 * current time and a counter, in hex.
	 */
	static synchronized public String createUniqueString() {
		ourUniqueCounter++;
		return currentTimeHex() + "-" + Long.toHexString(ourUniqueCounter);
	}

	static public String twoDigits(int n) {
		// Only one-character results are padded: 5 gives "05", while -5 and 123 are unchanged.
		String s = "" + n;
		if (s.length() == 1) {
			s = "0" + s;
		} else {
			s = s + "";
		}
		return s;
	}

	public static boolean containsCjk(String s) {
    	char[] ca = s.toCharArray();
    	for (char c : ca) {
    		if (isCjk(c)) {
    			return true;
    		}
    	}
    	
    	return false;
	}
    
	public static boolean isCjk(char c) {
		 UnicodeBlock b = Character.UnicodeBlock.of(c);
	     // Only the unified ideographs and Hangul syllables blocks count; kana is checked
	     // separately by isKana.
	     boolean r = (b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || b == Character.UnicodeBlock.HANGUL_SYLLABLES);
	     
	     return r;
	}

	public static boolean isKana(char c) {
		UnicodeBlock b = Character.UnicodeBlock.of(c);
	    return UnicodeBlock.HIRAGANA.equals(b) || UnicodeBlock.KATAKANA.equals(b) || UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS.equals(b);
	}
	
	public static String capitalize(String s) {
		if (s == null) {
			return null;
		}
		
		// A non-null argument must be non-empty, because substring(0, 1) throws on an empty
		// string. Locale.US keeps the upper-casing independent of the device locale.
		String first = s.substring(0, 1);
		String remaining = s.substring(1);
		first = first.toUpperCase(java.util.Locale.US);
		
		String r = first + remaining;
		return r;
	}
	
	public static boolean containsString(String[] a, String s) {
        for (String e : a) {
            if (Utils.equal(s, e)) return true;
        }
        return false;
    }
	
	public static String urlDecode(String s) {
		try {
			// URLDecoder also turns "+" into a space; the fallback returns the input unchanged.
			return URLDecoder.decode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	public static String formatCount(long value) {
		return Magnitude.forValue(value).format(value);
	}
	
	public static String booleanToString(boolean b) {
		String r = "false";
		if (b) {
			r = "true";
		}
		
		return r;
	}

}
