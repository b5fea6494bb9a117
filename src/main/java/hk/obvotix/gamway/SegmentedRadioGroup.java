/*
 * A RadioGroup forced into one horizontal row.
 */
package hk.obvotix.gamway;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** A row of radio buttons shown as tabs (style Segment in the layouts). */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after the constructor has read the layout attributes, so it wins over any
		// orientation given there.
		setOrientation(HORIZONTAL);
	}
}
