/*
 * A list preference whose summary is a format string filled with the label of the chosen entry,
 * and whose display refreshes after each value change.
 */
package util.appcompat;

import android.content.Context;
import android.util.AttributeSet;

public class SummaryFormatListPreference extends AppCompatListPreference {
    public SummaryFormatListPreference(Context context) {
        // Passes null attributes to the two-argument constructor.
        this(context, null);
    }

    public SummaryFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SummaryFormatListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SummaryFormatListPreference(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        CharSequence summary = super.getSummary();

        // Example: the summary "Sort by %s" with the entry "Name" gives "Sort by Name"; with no
        // summary, or a value that matches no entry, the summary is null.
        return summary != null && entry != null
                ? String.format(summary.toString(), entry)
                : null;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged makes the shown summary pick up the new entry label.
        notifyChanged();
    }
}
