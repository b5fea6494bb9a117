/*
 * Adds no behaviour to SegmentedRadioGroup; it offers only the constructor that layout inflation
 * calls.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.util.AttributeSet;

/** The coloured variant of SegmentedRadioGroup used on the list, detail and mortgage screens. */
public class SegmentedRadioGroupColor extends SegmentedRadioGroup {

	public SegmentedRadioGroupColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
