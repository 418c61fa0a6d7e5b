package util;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Soft keyboard and small view helpers.
 */
public class KeyboardUtils {

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's focused view, or of its window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }

    /**
     * Shows the keyboard for the view once its pending layout has run.
     */
    public static void showKeyboard(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void requestKeyboard(TextView view) {
        view.requestFocus();
        showKeyboard(view);
    }

    /**
     * Returns the first descendant of the given type, depth first, or null.
     */
    public static <T extends View> T findChildOfType(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = findChildOfType((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Marks every case-insensitive occurrence of query in the view's text with a background colour.
     */
    public static void highlight(TextView view, String query, int color) {
        String text = view.getText().toString();
        SpannableString spannable = new SpannableString(view.getText());
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                spannable.setSpan(new BackgroundColorSpan(color), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable);
    }

    public static void setSelectableBackground(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId);
    }
}
