/*
 * Generates view ids, tests whether an int array contains a value, and sets a view background,
 * picking the platform call by API level where one differs.
 */
package com.rey.material.c;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class d {
	private final static AtomicInteger a = new AtomicInteger(1);

	@SuppressLint("NewApi")
	public static int a() {
		// Below API 17, ids come from a static counter starting at 1. It is advanced with
		// compareAndSet in a retry loop, so concurrent callers each get a distinct value, and the
		// counter wraps back to 1 after 0x00FFFFFF.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			for (;;) {
				final int result = a.get();
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF)
					newValue = 1; // Roll over to 1, not 0.
				if (a.compareAndSet(result, newValue))
					return result;
			}
		} else {
			return View.generateViewId();
		}
	}

	/**
	 * Linear scan that returns on the first match; a null array returns false.
	 */
	public static boolean a(int[] values, int value){
		if(values != null) {
			for (int i = 0, size = values.length; i < size; i++) {
				if (values[i] == value)
					return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static void a(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}
}
