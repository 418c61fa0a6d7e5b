package util;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageView;

/**
 * An image view drawn over a filled circle of the given colour.
 */
public class ColorSwatchView extends ImageView {

    public ColorSwatchView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackgroundDrawable(circle);
    }
}
