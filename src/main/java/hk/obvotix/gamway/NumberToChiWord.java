/*
 * Spells the whole part of an amount by walking four-digit groups from the largest down, reading
 * each digit with its unit and closing each group with its group word. zeroPending carries skipped
 * zeros until the next nonzero digit, so a run of zeros reads as a single 零.
 */
package hk.obvotix.gamway;

/**
 * An amount in Chinese financial numerals, such as 5,200,000 as 伍佰貳拾萬 (traditional) or
 * 伍佰贰拾万 (simplified).
 */
public class NumberToChiWord {

	private static final String DIGITS_TC = "零壹貳參肆伍陸柒捌玖";
	private static final String DIGITS_SC = "零壹贰叁肆伍陆柒捌玖";
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] GROUPS_TC = { "", "萬", "億", "兆" };
	private static final String[] GROUPS_SC = { "", "万", "亿", "兆" };

	/** The whole part of the amount; zero is 零. */
	public static String convert(double amount, boolean simplified) {
		String digits = simplified ? DIGITS_SC : DIGITS_TC;
		String[] groups = simplified ? GROUPS_SC : GROUPS_TC;
		long n = (long) Math.abs(amount);
		if (n == 0)
			return digits.substring(0, 1);
		StringBuilder words = new StringBuilder();
		boolean zeroPending = false;
		for (int g = groups.length - 1; g >= 0; g--) {
			long divisor = (long) Math.pow(10000, g);
			int group = (int) (n / divisor % 10000);
			if (group == 0) {
				zeroPending = words.length() > 0;
				continue;
			}
			for (int u = 3; u >= 0; u--) {
				int d = (int) (group / Math.pow(10, u) % 10);
				if (d == 0) {
					zeroPending = words.length() > 0;
				} else {
					// 1005 reads 壹仟零伍: the zero hundreds and tens set zeroPending, and 伍 writes
					// one 零 before itself; 10005 gives 壹萬, then the leading zeros of the last
					// group give 壹萬零伍.
					if (zeroPending)
						words.append(digits.charAt(0));
					zeroPending = false;
					words.append(digits.charAt(d)).append(UNITS[u]);
				}
			}
			words.append(groups[g]);
			// Zeros ending a group are not read before the next group's thousands.
			zeroPending = false;
		}
		return words.toString();
	}
}
