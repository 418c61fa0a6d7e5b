/*
 * Shows the text of the log file named by the String extra "log_file_path".
 */
package com.ralralor.copyevents;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LogViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A monospace view, built in code, so columns in the log text stay aligned.
        TextView textView = new TextView(this);
        textView.setTypeface(Typeface.MONOSPACE);
        InputStream in = null;
        try {
            in = new FileInputStream(getIntent().getStringExtra("log_file_path"));
            // Reads the whole file into memory as UTF-8 text.
            textView.setText(IOUtils.toString(in, "UTF-8"));
        } catch (IOException e) {
            // A failed read shows the exception text in place of the log.
            textView.setText(e.toString());
        } finally {
            // closeQuietly also accepts null, which covers the case where the file could not be
            // opened.
            IOUtils.closeQuietly(in);
        }

        // The ScrollView lets a long log scroll vertically.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
