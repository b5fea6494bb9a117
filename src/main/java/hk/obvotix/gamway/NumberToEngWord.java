/*
 * Spells the whole part of an amount by splitting it into thousands from the lowest, naming each
 * nonzero group with its scale and putting it in front of the words so far.
 */
package hk.obvotix.gamway;

/** An amount in English words, such as 5,200,000 as "Five Million Two Hundred Thousand". */
public class NumberToEngWord {

	private static final String[] ONES = { "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
			"Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen" };
	private static final String[] TENS = { "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety" };
	private static final String[] SCALES = { "", " Thousand", " Million", " Billion", " Trillion" };

	/** The whole part of the amount; zero is "Zero". */
	public static String convert(double amount) {
		long n = (long) Math.abs(amount);
		if (n == 0)
			return "Zero";
		String words = "";
		// Only five scales exist, so groups above the trillions are not read.
		for (int scale = 0; n > 0 && scale < SCALES.length; scale++, n /= 1000) {
			int group = (int) (n % 1000);
			if (group > 0)
				words = join(belowThousand(group) + SCALES[scale], words);
		}
		return words;
	}

	private static String belowThousand(int n) {
		String words = n >= 100 ? ONES[n / 100] + " Hundred" : "";
		n %= 100;
		// Forty-two joins "Forty" and "Two" into "Forty Two"; forty alone joins with an empty
		// string and stays "Forty".
		if (n >= 20)
			words = join(words, join(TENS[n / 10], ONES[n % 10]));
		else
			words = join(words, ONES[n]);
		return words;
	}

	private static String join(String a, String b) {
		// Empty parts are skipped, so no doubled or edge spaces appear, as when 200000 reads "Two
		// Hundred Thousand".
		return a.length() == 0 ? b : b.length() == 0 ? a : a + " " + b;
	}
}
