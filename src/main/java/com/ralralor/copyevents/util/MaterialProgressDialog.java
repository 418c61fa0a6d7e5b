/*
 * Dialog with a determinate or indeterminate progress bar, an optional message and an optional
 * details line, behind the ProgressDialog interface. The constructor inflates the chosen layout
 * and caches its views. Each setter stores its value and calls updateViews, which rebuilds the bar
 * and the details text from all current fields, so the setters can be called in any order.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralralor.copyevents.R;
import com.ralralor.copyevents.b.ProgressDialog;
import com.rey.material.widget.ProgressView;

import java.text.NumberFormat;

public class MaterialProgressDialog extends com.rey.material.app.Dialog implements ProgressDialog {
    private ProgressView progressBar;
    private int progress;
    private int max;
    private String format;
    private NumberFormat numberFormat;
    private TextView messageView;
    private TextView detailsView;

    public MaterialProgressDialog(Context context, boolean indeterminate) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(
                indeterminate ? R.layout.material_progress_dialog_indeterminate
                        : R.layout.material_progress_dialog_determinate, null);
        progressBar = (ProgressView) contentView.findViewById(R.id.progress);
        messageView = (TextView) contentView.findViewById(R.id.message);
        detailsView = (TextView) contentView.findViewById(R.id.details);
        contentView(contentView);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        // An empty or null message hides the view, so no blank gap is left.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public int getMax() {
        return max;
    }

    @Override
    public void setMax(int max) {
        this.max = max;
        updateViews();
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        updateViews();
    }

    public void setFormat(String format) {
        this.format = format;
        updateViews();
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
        updateViews();
    }

    private void updateViews() {
        // The bar takes a fraction from 0 to 1. Example: progress 3 and max 4 give 0.75. A max of
        // 0 yields 0 instead of dividing by zero.
        progressBar.setProgress(max == 0 ? 0 : (float) progress / max);
        // detailsView can be null when the inflated layout has no details view. No text is built
        // until a format is set.
        if (detailsView != null && format != null) {
            // The format receives progress then max, so "%1$d/%2$d" with 3 and 4 gives "3/4".
            String details = String.format(format, progress, max);
            if (numberFormat != null) {
                // The number format is applied to the fraction; a percent format would turn "3/4"
                // into "3/4 (75%)".
                details += " (" + numberFormat.format(max == 0 ? 0 : (float) progress / max) + ")";
            }
            detailsView.setText(details);
        }
    }
}
