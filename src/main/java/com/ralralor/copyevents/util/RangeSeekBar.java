package com.ralralor.copyevents.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.ralralor.copyevents.R;

import java.math.BigDecimal;

import util.BitmapUtils;
import util.ViewUtils;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 *
 * @param <T> The Number type of the range to be created
 */
@SuppressLint("ViewConstructor")
public class RangeSeekBar<T extends Number> extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap thumbNormalBitmap = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.seek_thumb_normal));
    private final Bitmap thumbPressedBitmap = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.seek_thumb_pressed));

    private final float thumbWidth = thumbNormalBitmap.getWidth();
    private final float halfThumbWidth = 0.5f * thumbWidth;
    private final float halfThumbHeight = 0.5f * thumbNormalBitmap.getHeight();
    /**
     * The selected bar is 40% of the thumb's half height, and the grey track is thinner still.
     */
    private final float trackHalfHeight = 0.4f * halfThumbHeight;
    /**
     * Each side is inset by two thumb widths. With a 20 px thumb and a 300 px view, the track runs
     * from 40 to 260.
     */
    private final float padding = thumbWidth * 2f;

    private T absoluteMinValue, absoluteMaxValue;
    private NumberType numberType;
    private double absoluteMinDouble, absoluteMaxDouble;
    /**
     * Positions are kept normalized to 0..1 with min <= max. Only the setNormalized* methods
     * change them, and they enforce this.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private int activePointerId = INVALID_POINTER_ID;
    private int touchSlop;
    private float touchX;
    private boolean dragging;

    /**
     * Marks "no pointer"; it is replaced on the first ACTION_DOWN.
     */
    private static final int INVALID_POINTER_ID = 255;

    /**
     * Same bits as MotionEvent's pointer-index mask and shift.
     */
    private static final int ACTION_POINTER_INDEX_MASK = 0xff00,
            ACTION_POINTER_INDEX_SHIFT = 0x8;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        // Min is set before max, so numberType ends up taken from the max value.
        this.setAbsoluteMinValue(absoluteMinValue);
        this.setAbsoluteMaxValue(absoluteMaxValue);

        initTouchSlop();
    }

    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
     *
     * @param flag
     */
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Returns the absolute minimum value of the range.
     *
     * @return The absolute minimum value of the range.
     */
    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Sets the absolute minimum value of the range.
     *
     * @param absoluteMinValue The new absolute minimum value of the range.
     */
    public void setAbsoluteMinValue(T absoluteMinValue) {
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMinDouble = this.absoluteMinValue.doubleValue();
        // numberType follows whichever bound was set last, so both bounds should be the same
        // Number subclass.
        this.numberType = NumberType.forNumber(absoluteMinValue);

        invalidate();

        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                    getSelectedMaxValue());
        }
    }

    /**
     * Returns the absolute maximum value of the range.
     *
     * @return The absolute maximum value of the range.
     */
    public T getAbsoluteMaxValue() {
        return this.absoluteMaxValue;
    }

    /**
     * Sets the absolute maximum value of the range.
     *
     * @param absoluteMaxValue The new absolute maximum value of the range.
     */
    public void setAbsoluteMaxValue(T absoluteMaxValue) {
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMaxDouble = this.absoluteMaxValue.doubleValue();
        this.numberType = NumberType.forNumber(this.absoluteMaxValue);

        invalidate();

        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                    getSelectedMaxValue());
        }
    }

    /**
     * @return The currently selected minimum value.
     */
    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    /**
     * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the minimum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMinValue(T value) {
        // With equal bounds every value maps to 0, so min is pinned to the left end and, below,
        // max to the right end.
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMinValue(0d);
        } else {
            // The value is not clamped here; setNormalizedMinValue clamps it to
            // 0..normalizedMaxValue.
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * @return The currently selected maximum value.
     */
    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the maximum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMaxValue(T value) {
        if (0 == (absoluteMaxDouble - absoluteMinDouble)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Registers given listener callback to notify about changed selected values.
     *
     * @param listener The listener to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled bar pass the whole gesture to its parent.
        if (!isEnabled())
            return false;

        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Remember where we started (for dragging)
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                // The active pointer is the last one down, and later moves are tracked by its id,
                // not its index.
                touchX = event.getX(event.findPointerIndex(activePointerId));

                // Find out which thumb is closest to the action-down coordinates
                pressedThumb = getPressedThumb(touchX);

                // Only handle thumb presses.
                if (pressedThumb == null)
                    return super.onTouchEvent(event);

                // A touch on a thumb starts dragging at once. The touch-slop branch under
                // ACTION_MOVE is reached only when dragging was cleared while a thumb stayed
                // pressed, as after ACTION_CANCEL.
                setPressed(true);
                invalidate();
                startDragging();
                trackTouchEvent(event);
                // Keeps a scrolling parent from taking over the horizontal drag.
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    if (dragging) {
                        trackTouchEvent(event);

                    } else {
                        // start dragging once the pointer moved farther than the touch slop
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);
                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            trackTouchEvent(event);
                            disallowParentIntercept();
                        }
                    }

                    // Each setNormalized* call already notifies the listener, so this call comes
                    // in addition to those on each move.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                                getSelectedMaxValue());
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A tap without a move still jumps the pressed thumb to the tap position. With no
                // thumb pressed, trackTouchEvent does nothing.
                if (dragging) {
                    trackTouchEvent(event);
                    stopDragging();
                    setPressed(false);

                } else {
                    // get tap event even without a previous ACTION_MOVE event
                    startDragging();
                    trackTouchEvent(event);
                    stopDragging();
                }
                // Cleared so onDraw shows both thumbs unpressed.
                pressedThumb = null;

                invalidate();

                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                            getSelectedMaxValue());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;

            // A second finger takes over the drag from where it touched.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getPointerCount() - 1;
                touchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                invalidate();
                break;
        }
        return true;
    }

    private void onPointerUp(MotionEvent event) {
        // Example: action 0x0106 (pointer-up for index 1) gives index 1.
        final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = event.getPointerId(pointerIndex);

        // Only the first two indices are considered, so the replacement pointer is index 0 or 1.
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * Does nothing when no thumb is pressed.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));

        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to 200 px wide when unconstrained. The height is the thumb height, capped by
        // any given limit.
        int width = 200;

        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = thumbNormalBitmap.getHeight();
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Thin grey background track, trackHalfHeight / 3.5 tall, centred vertically between the
        // paddings.
        RectF rect = new RectF(padding, (getHeight() - trackHalfHeight / 3.5f) * .5f, getWidth() - padding,
                (getHeight() + trackHalfHeight / 3.5f) * .5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        canvas.drawRect(rect, paint);

        // Thicker selected band between the two thumbs, drawn over the grey track.
        rect = new RectF(padding, (getHeight() - trackHalfHeight) * .5f, getWidth() - padding, (getHeight() + trackHalfHeight) * .5f);

        rect.left = normalizedToPixel(normalizedMinValue);
        rect.right = normalizedToPixel(normalizedMaxValue);

        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        canvas.drawRect(rect, paint);

        drawThumb(normalizedToPixel(normalizedMinValue), Thumb.MIN.equals(pressedThumb), canvas);
        drawThumb(normalizedToPixel(normalizedMaxValue), Thumb.MAX.equals(pressedThumb), canvas);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the normalized positions are saved. After restore they are mapped onto whatever
        // bounds the bar was built with.
        final Bundle bundle = new Bundle();

        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
            // Expects the Bundle written by onSaveInstanceState. Restoring does not notify the
            // listener.
            final Bundle bundle = (Bundle) parcelable;

        super.onRestoreInstanceState((Parcelable) bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
    }

    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // Centres the bitmap horizontally on screenCoord and vertically in the view.
        canvas.drawBitmap(pressed ? thumbPressedBitmap : thumbNormalBitmap, screenCoord - halfThumbWidth,
                (0.5f * getHeight()) - halfThumbHeight, paint);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getPressedThumb(float touchX) {
        Thumb pressedThumb = null;
        boolean minThumbPressed = isInThumbRange(touchX, normalizedMinValue);
        boolean maxThumbPressed = isInThumbRange(touchX, normalizedMaxValue);
        if (minThumbPressed && maxThumbPressed) {

            // if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. this avoids "stalling" the thumbs in a corner, not being able to drag them apart anymore
            pressedThumb = (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;

        } else if (minThumbPressed) {
            pressedThumb = Thumb.MIN;

        } else if (maxThumbPressed) {
            pressedThumb = Thumb.MAX;
        }

        return pressedThumb;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the normalized thumb x-coordinate.
     *
     * @param touchX                The x-coordinate in screen space to check.
     * @param normalizedThumbValue  The normalized x-coordinate of the thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        // A touch within 48 dp on either side of the thumb centre counts as a hit.
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= ViewUtils.dpToPx(getContext(), 48f);
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // With max at 0.6, a value of 0.8 becomes 0.6 and -0.2 becomes 0.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));

        invalidate();

        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                    getSelectedMaxValue());
        }
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // With min at 0.4, a value of 0.3 becomes 0.4 and 1.3 becomes 1.
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));

        invalidate();

        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                    getSelectedMaxValue());
        }
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     *
     * @param normalized The normalized value to convert.
     * @return The value in the range's Number type.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Integer range 0..100 at 0.257 gives 25.7, which the cast truncates to 25.
        return (T) numberType.convertTo(absoluteMinDouble + normalized * (absoluteMaxDouble - absoluteMinDouble));
    }

    /**
     * Converts the given Number value to a normalized double.
     *
     * @param value The Number value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(T value) {
        if (0 != absoluteMaxDouble - absoluteMinDouble) {
            // Not clamped: 150 in a 0..100 range gives 1.5, which the setters clamp to 1.
            return (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
        }
        return 0d; // absoluteMax == absoluteMin
    }

    /**
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value to convert.
     * @return The converted value in screen space.
     */
    private float normalizedToPixel(double normalizedCoord) {
        // With padding 40 and width 300, 0.5 maps to 40 + 0.5 * 220 = 150.
        return (float) (padding + normalizedCoord * (getWidth() - 2.0f * padding));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double pixelToNormalized(float screenCoord) {
        final int width = getWidth();
        // Covers a view not yet laid out (width 0) or narrower than both paddings.
        if (width <= 2f * padding) {
            // prevent division by zero, simply return 0.
            return 0d;

        } else {
            // With padding 40 and width 300, x = 150 gives (150 - 40) / 220 = 0.5. Touches in the
            // padding clamp to 0 or 1.
            double result = (screenCoord - padding) / (width - (2.0f * padding));
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Thumb constants (min and max).
     */
    private enum Thumb {
        MIN, MAX
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Only these seven exact types are accepted; any other Number throws. A null value fails
         * on getClass.
         */
        public static <E extends Number> NumberType forNumber(E value) {

            if (value instanceof Long) {
                return LONG;
            }

            if (value instanceof Double) {
                return DOUBLE;
            }

            if (value instanceof Integer) {
                return INTEGER;
            }

            if (value instanceof Float) {
                return FLOAT;
            }

            if (value instanceof Short) {
                return SHORT;
            }

            if (value instanceof Byte) {
                return BYTE;
            }

            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }

            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        @SuppressLint("UseValueOf")
        public Number convertTo(double value) {
            switch (this) {
            case LONG:
                // Narrowing casts truncate toward zero. Short and byte wrap on values outside
                // their range.
                return Long.valueOf((long) value);
            case DOUBLE:
                return Double.valueOf(value);
            case INTEGER:
                return Integer.valueOf((int) value);
            case FLOAT:
                return Float.valueOf((float) value);
            case SHORT:
                return Short.valueOf((short) value);
            case BYTE:
                return Byte.valueOf((byte) value);
            case BIG_DECIMAL:
                // new BigDecimal(double) keeps the exact binary value, so 0.1 comes out with many
                // digits.
                return new BigDecimal(value);
            }
            // Not reached while the switch covers every constant.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * Callback listener interface to notify about changed range values.
     *
     * @param <T> The Number type the RangeSeekBar has been declared with.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * Called from the bound setters, the normalized setters and touch handling. Values are
         * already converted to the bar's Number type.
         */
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
