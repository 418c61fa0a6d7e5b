/*
 * Converts dp to pixels and reads color values from the current theme. On API 21 and above the
 * color getters b through f use platform attributes; below that they use the library's own
 * attributes. Each getter delegates to the private a(Context,int,int), which resolves the
 * attribute and falls back to the caller's default. That method fills one lazily created static
 * TypedValue, so every call shares the same scratch object.
 */
package com.rey.material.c;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.rey.material.R;

public class b {
	private static TypedValue a;
	public static int a(Context context, int dp){
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
		// density 1.5 gives 15.0, plus 0.5 is 15.5, which truncates to 15.
		int px = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + .5f);
		return px;
	}

	/**
	 * The attribute is resolved with reference following, so a theme entry that points at a color
	 * resource is followed to that resource. A color-int type is returned directly, and a
	 * string-typed value is looked up through its resource id. Any other type, an unresolved
	 * attribute, a null theme or any exception yields defValue.
	 */
	private static int a(Context context, int attr, int defValue) {
		if(a == null)
			a = new TypedValue();

		try {
			Resources.Theme theme = context.getTheme();
			if (theme != null && theme.resolveAttribute(attr, a, true)) {
				if (a.type >= TypedValue.TYPE_FIRST_COLOR_INT && a.type <= TypedValue.TYPE_LAST_COLOR_INT)
					return a.data;
				else if (a.type == TypedValue.TYPE_STRING)
					return context.getResources().getColor(a.resourceId);
			}
		}
		catch (Exception e){
			// Nothing to do.
		}

		return defValue;
	}

	public static int b(Context context, int defValue){
		return a(context, android.R.attr.windowBackground, defValue);
	}

	/**
	 * The annotation silences the lint API-level check for the platform attribute; that attribute
	 * is read only on the API 21+ branch.
	 */
	@TargetApi(21)
	public static int c(Context context, int defValue){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return a(context, android.R.attr.colorPrimary, defValue);
		}
		else {
			return a(context, R.attr.colorPrimary, defValue);
		}
	}

	@TargetApi(21)
	public static int d(Context context, int defValue){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return a(context, android.R.attr.colorControlNormal, defValue);
		}
		else {
			return a(context, R.attr.colorControlNormal, defValue);
		}
	}

	@TargetApi(21)
	public static int e(Context context, int defValue){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return a(context, android.R.attr.colorControlActivated, defValue);
		}
		else {
			return a(context, R.attr.colorControlActivated, defValue);
		}
	}

	@TargetApi(21)
	public static int f(Context context, int defValue){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return a(context, android.R.attr.colorControlHighlight, defValue);
		}
		else {
			return a(context, R.attr.colorControlHighlight, defValue);
		}
	}

	/**
	 * Returns the TypedValue type constant at index. Below API 21, getType is unavailable, so
	 * peekValue is used and an absent value is reported as TYPE_NULL.
	 */
	public static int a(TypedArray array, int index) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return array.getType(index);
		} else {
			TypedValue value = array.peekValue(index);
			return value == null ? TypedValue.TYPE_NULL : value.type;
		}
	}
}
