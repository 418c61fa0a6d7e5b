/*
 * Static layout helpers that take dp and convert it to pixels with the display density, rounding
 * to the nearest pixel. Padding setters replace only the sides they name and copy the others from
 * the view's current padding. Margin setters edit the view's current MarginLayoutParams in place
 * and then request a layout. Several names, such as setMarginRight and setMarginRightDp, are
 * aliases that delegate to one method.
 */
package util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Static view helpers. Padding and margin values are in dp; margins edit the view's existing
 * MarginLayoutParams.
 */
public class ViewUtils {

    /**
     * Multiplies by the display density and rounds: 16 dp at density 2.0 is 32 px; 3 dp at density
     * 1.5 is 4.5, which rounds to 5.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The view must be a TextView; setTextSize(float) takes its size in sp.
     */
    public static void setTextSize(View view, float size) {
        ((TextView) view).setTextSize(size);
    }

    /**
     * Sets all four sides to the same pixel value.
     */
    public static void setPaddingDp(View view, float dp) {
        int px = dpToPx(view.getContext(), dp);
        view.setPadding(px, px, px, px);
    }

    public static void setPaddingLeftDp(View view, float dp) {
        view.setPadding(dpToPx(view.getContext(), dp), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingTopDp(View view, float dp) {
        view.setPadding(view.getPaddingLeft(), dpToPx(view.getContext(), dp), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottomDp(View view, float dp) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), dpToPx(view.getContext(), dp));
    }

    public static void setHorizontalPadding(View view, float dp) {
        int px = dpToPx(view.getContext(), dp);
        view.setPadding(px, view.getPaddingTop(), px, view.getPaddingBottom());
    }

    public static void setVerticalPadding(View view, float dp) {
        int px = dpToPx(view.getContext(), dp);
        view.setPadding(view.getPaddingLeft(), px, view.getPaddingRight(), px);
    }

    /**
     * The view must already have layout params, and they must be of a MarginLayoutParams type, or
     * the cast fails.
     */
    private static ViewGroup.MarginLayoutParams margins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    public static void setMarginDp(View view, float dp) {
        int px = dpToPx(view.getContext(), dp);
        margins(view).setMargins(px, px, px, px);
        // setLayoutParams is not called, so requestLayout is what makes the edited margins get
        // measured.
        view.requestLayout();
    }

    public static void setLeftMargin(View view, float dp) {
        margins(view).leftMargin = dpToPx(view.getContext(), dp);
        view.requestLayout();
    }

    public static void setRightMargin(View view, float dp) {
        margins(view).rightMargin = dpToPx(view.getContext(), dp);
        view.requestLayout();
    }

    /**
     * Alias of setRightMargin.
     */
    public static void setMarginRight(View view, float dp) { setRightMargin(view, dp); }

    public static void setMarginRightDp(View view, float dp) { setRightMargin(view, dp); }

    public static void setTopMargin(View view, float dp) {
        margins(view).topMargin = dpToPx(view.getContext(), dp);
        view.requestLayout();
    }

    public static void setMarginTop(View view, float dp) { setTopMargin(view, dp); }

    public static void setBottomMargin(View view, float dp) {
        margins(view).bottomMargin = dpToPx(view.getContext(), dp);
        view.requestLayout();
    }

    public static void setMarginBottom(View view, float dp) { setBottomMargin(view, dp); }

    /**
     * Each of the two calls requests its own layout.
     */
    public static void setHorizontalMargins(View view, float dp) {
        setLeftMargin(view, dp);
        setRightMargin(view, dp);
    }

    public static void setVerticalMargins(View view, float dp) {
        setTopMargin(view, dp);
        setBottomMargin(view, dp);
    }
}
