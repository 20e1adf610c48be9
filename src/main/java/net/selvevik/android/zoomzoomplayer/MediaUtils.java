package net.selvevik.android.zoomzoomplayer;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Arrays;

public class MediaUtils {

	// -------------------------------------------------------------------------
	// Class definition
	// -------------------------------------------------------------------------

	/**
	 * Given a duration in milliseconds, this method returns formatted string of
	 * Hours:Minutes:Seconds. No milliseconds are included.
	 * 
	 * @param duration
	 *            - duration in milliseconds
	 * @return formatted string hours:minutes:seconds, where hours is only there
	 *         if at least 1 hour.
	 */
	public static String formatDuration(long duration) {
		// Example: 3725000 ms gives s=3725, m=62, h=1, which formats as "1:02:05". 65000 ms gives
		// "01:05".
		long s = duration / 1000;
		long m = s / 60;
		long h = m / 60;
		
		StringBuilder sb = new StringBuilder();
		if (h > 0)
			sb.append(h).append(":");
		
		return sb.append(padNumber(m - (h * 60),2)).append(":").append(padNumber(s - (m * 60),2)).toString();
	}
	
	private static String padNumber(long number, int minDigits) {
		assert minDigits > 0 : "Invalid number of digits";
		char[] digits = new char[minDigits];
		Arrays.fill(digits, '0');
		// The pattern is minDigits zeros, e.g. "00", which formats 5 as "05".
		DecimalFormat df = new DecimalFormat(String.valueOf(digits));
		return df.format(number);
	}

	public static String md5Hex(MessageDigest digest, String path) {
		if (digest != null) {
			// The digest is shared across calls, so it must be reset before each hash.
			digest.reset();
			digest.update(path.getBytes(Charset.forName("UTF-8")));
			byte[] result = digest.digest();
			StringBuffer sb = new StringBuffer();
			for (byte b : result)
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			return sb.toString();
		}
		return null;
	}
}
