/*
 * Builds a confirmation dialog with a checkbox under the message and stores the user's answer as a
 * boolean under a preference key in the default SharedPreferences. The positive and negative
 * setters wrap the caller's listeners, so a press with the box ticked saves true or false before
 * calling through. show is the only way to display the dialog. It first checks the stored key: if
 * an answer is remembered, it calls the matching listener directly and returns null without
 * showing anything. Otherwise it creates the dialog and inserts the checkbox row next to the
 * message once the dialog is shown.
 */
package util.appcompat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ViewUtils;

public class RememberChoiceDialogBuilder
    extends AlertDialog.Builder
{
    private static final String TAG = RememberChoiceDialogBuilder.class.getSimpleName();
    
    protected Context context;
    protected String preferenceKey;
    protected int messageResId;
    /**
     * Together with negativeSet, records which buttons were added; this decides whether a button
     * without a listener still counts as a choice.
     */
    protected boolean positiveSet;
    protected boolean negativeSet;
    protected DialogInterface.OnClickListener positiveListener;
    protected DialogInterface.OnClickListener negativeListener;
    /**
     * Created by createCheckBoxLayout at the start of show; the button handlers check it for null.
     */
    protected CheckBox checkBox;
    
    public RememberChoiceDialogBuilder(Context context, String preferenceKey, int messageId) {
        super(context);
        this.context = context;
        this.preferenceKey = preferenceKey;
        messageResId = messageId;
    }

    /**
     * The content area is reserved for the checkbox row that show inserts.
     */
    @Override
    public AlertDialog.Builder setView(View view) {
        throw new UnsupportedOperationException("The setView() method is not supported.");
    }

    protected ViewGroup createCheckBoxLayout() {
        checkBox = new AppCompatCheckBox(getContext());
        checkBox.setId(android.R.id.checkbox);
        // -2 is WRAP_CONTENT in both directions, so the checkbox takes only the space its text
        // needs.
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // messageResId is used as a string resource for the checkbox label, not as the dialog
        // message.
        checkBox.setText(messageResId);
        ViewUtils.setLeftMargin(checkBox, 8.0F);
        ViewUtils.setMarginRightDp(checkBox, 8.0F);
        ViewGroup layout = createContainer();
        layout.addView(checkBox);
        return layout;
    }

    protected ViewGroup createContainer() {
        LinearLayout layout = new LinearLayout(getContext());
        // -1 is MATCH_PARENT, so the row spans the dialog's width with the checkbox at its start.
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ViewUtils.setPaddingLeftDp(layout, 8.0F);
        ViewUtils.setMarginRightDp(layout, 8.0F);
        return layout;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(
        int textId, DialogInterface.OnClickListener listener) {
        // The resource text is resolved first, so the wrapping of the listener lives only in the
        // CharSequence overload.
        return setPositiveButton(context.getString(textId), listener);
    }
    
    @Override
    public AlertDialog.Builder setPositiveButton(
        CharSequence text, DialogInterface.OnClickListener listener) {
        positiveSet = true;
        this.positiveListener = listener;
        return super.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "onClick; mPositiveButtonOnClickListener: " + positiveListener);
                Log.i(TAG, "onClick; mNegativeButtonSet: " + negativeSet);
                // A press is remembered when this button has a listener, or when no negative
                // button exists. For example, setPositiveButton(text, null) plus a negative button
                // with a listener gives null and negativeSet true, so pressing it saves nothing.
                if (positiveListener != null || !negativeSet) {
                    if (checkBox != null && checkBox.isChecked()) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean(preferenceKey, true)
                                .apply();
                    }
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, which);
                    }
                }
            }
        });
    }
    
    @Override
    public AlertDialog.Builder setNegativeButton(
        int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getString(textId), listener);
    }
    
    @Override
    public AlertDialog.Builder setNegativeButton(
        CharSequence text, final DialogInterface.OnClickListener listener) {
        negativeSet = true;
        this.negativeListener = listener;
        return super.setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mirrors the positive rule: the false answer is stored only if this button has a
                // listener or no positive button was added.
                if (negativeListener != null || !positiveSet) {
                    if (checkBox != null && checkBox.isChecked()) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(preferenceKey, false)
                            .apply();
                    }
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, which);
                    }
                }
            }
        });
    }

    @Override
    public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        // No neutral button is added; returning this keeps chained builder calls working.
        Log.i(TAG, "setNeutralButton; not yet supported");
        return this;
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        Log.i(TAG, "setNeutralButton; not yet supported");
        return this;
    }

    @Override
    public AlertDialog create() {
        // create is blocked because only show checks the stored answer and attaches the checkbox.
        throw new UnsupportedOperationException(
            "The create() method is not supported; use show() instead.");
    }

    @Override
    public AlertDialog show() {
        // Built before the stored answer is checked, so checkBox is non-null even when the dialog
        // is skipped.
        final ViewGroup layout = createCheckBoxLayout();
        
        // A remembered choice skips the dialog and invokes the matching listener directly
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains(preferenceKey)) {
            // A stored true is honoured only under the same rule as the click handler; otherwise
            // control falls through and the dialog is shown as if nothing were stored.
            if (sharedPrefs.getBoolean(preferenceKey, false)) {
                if (positiveListener != null || !negativeSet) {
                    if (positiveListener != null) {
                        // The listener gets a null dialog and which = 0, not BUTTON_POSITIVE (-1),
                        // so it must not rely on either argument here.
                        positiveListener.onClick(null, 0);
                    }
                    return null;
                }
            }
            else if (negativeListener != null || !positiveSet) {
                if (negativeListener != null) {
                    negativeListener.onClick(null, 0);
                }
                return null;
            }
        }
        
        // Calls the parent create directly because this class's create throws.
        final AlertDialog alert = super.create();
        
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The lookup runs in onShow, after the dialog's views exist; if the lookup or the
                // casts fail, the error is only logged and the dialog shows without the checkbox.
                try {
                    TextView message = (TextView)alert.findViewById(android.R.id.message);
                    // The checkbox text takes the message's current colour, so both match under
                    // any theme.
                    checkBox.setTextColor(message.getCurrentTextColor());
                    ((ViewGroup)message.getParent()).addView(layout);
                } catch(Exception e) {
                    Log.w(TAG, e);
                }
            }
        });
        
        alert.show();
        
        return alert;
    }
}
