// Stands in for the rey5137 "material" library's app.Dialog (obfuscated as com.rey.material.a.a_2):
// a dialog with a title row, a content view and a cancel action button, built in code.
package com.rey.material.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.c.b;

public class a_2 extends Dialog {
    private final TextView titleView;
    private final FrameLayout contentFrame;
    private final Button cancelButton;

    public a_2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = b.a(context, 24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, b.a(context, 8));

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setPadding(0, 0, 0, b.a(context, 16));
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        contentFrame = new FrameLayout(context);
        root.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        cancelButton.setTextColor(b.e(context, Color.BLUE));
        cancelButton.setMinHeight(b.a(context, 36));
        cancelButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        buttonParams.topMargin = b.a(context, 8);
        root.addView(cancelButton, buttonParams);

        setContentView(root);
    }

    /** Sets the dialog's content view (below the title, above the cancel button). */
    public a_2 a(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setCancelButtonText(int resId) {
        cancelButton.setText(resId);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setCancelButtonListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
