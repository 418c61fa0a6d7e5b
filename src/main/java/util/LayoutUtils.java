package util;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {

    /**
     * Sets the view's layout height and its horizontal and vertical margins, all in px.
     */
    public static void setSize(View view, int height, int horizontalMargin, int verticalMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.height = height;
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        view.setLayoutParams(params);
    }
}
