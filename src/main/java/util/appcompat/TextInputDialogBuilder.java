/*
 * Builds a dialog holding a single text field inside a scroll view, with a cancel button that the
 * constructor adds. show is the only way to display it: it creates the field and the dialog, and
 * once the dialog is shown it opens the soft keyboard, replaces the positive button's handler and
 * selects all the text. Pressing the positive button or the keyboard's action passes the text to
 * InputCallback. If the callback throws, its message is shown as a toast and the dialog stays
 * open; otherwise the dialog closes and the positive listener receives a wrapper whose toString is
 * the text. Subclasses can change the field, the input wrapper and the content through protected
 * hooks.
 */
package util.appcompat;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import util.KeyboardUtils;
import util.ViewUtils;

public class TextInputDialogBuilder
    extends AlertDialog.Builder
{
    protected Context context;
    /**
     * May be null, in which case any text is accepted and the dialog closes.
     */
    protected InputCallback callback;
    private CharSequence initialText;
    protected android.widget.EditText editText;
    protected DialogInterface.OnClickListener positiveListener;
    
    /**
     * Throwing from onInput keeps the dialog open and shows the exception's message; returning
     * normally lets it close.
     */
    public interface InputCallback {
        void onInput(AlertDialog dialog, String text)
            throws Exception;
    }
    
    public TextInputDialogBuilder(Context context, InputCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        
        // A cancel button with no listener, which simply closes the dialog.
        setNegativeButton(android.R.string.cancel, null);
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        throw new UnsupportedOperationException("The setView() method is not supported.");
    }

    @Override
    public AlertDialog create() {
        throw new UnsupportedOperationException(
            "The create() method is not supported; use show() instead.");
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // The listener is kept for the submit handler; the one given to the parent is replaced in
        // onShow, so it is never called by the button directly.
        this.positiveListener = listener;
        return super.setPositiveButton(textId, listener);
    }
    
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence textId, DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        return super.setPositiveButton(textId, listener);
    }
    
    @Override
    public AlertDialog show() {
        // A new field is made on each show, so repeated calls do not share views.
        editText = createEditText();
        
        if (initialText != null) {
            editText.setText(initialText);
        }
        
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(buildContentView(editText));
        super.setView(scrollView);
        
        // Calls the parent create directly because this class's create throws.
        final android.support.v7.app.AlertDialog dialog = super.create();
        
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read once, and the same string goes to both the callback and the
                // wrapper passed to positiveListener.
                final String text = editText.getText().toString();
                
                if (callback != null) {
                    try {
                        callback.onInput(dialog, text);
                    } catch (Exception e) {
                        showError(e);
                        return;
                    }
                }
                
                // The dialog is dismissed before positiveListener runs, so the listener sees it
                // already closed.
                dialog.dismiss();
                
                if (positiveListener != null) {
                    // The wrapper forwards cancel and dismiss to the real dialog; its toString
                    // returns the entered text, so the listener can read the input from its dialog
                    // argument.
                    positiveListener.onClick(new DialogInterface() {
                        @Override
                        public void cancel() {
                            dialog.cancel();
                        }

                        @Override
                        public void dismiss() {
                            dialog.dismiss();
                        }
                        
                        @Override
                        public String toString() {
                            return text;
                        }
                    }, DialogInterface.BUTTON_POSITIVE);
                }
            }
        };
        
        editText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Compares the action with the field's own IME option (IME_ACTION_DONE from
                // createEditText), so a subclass that changes imeOptions also changes which key
                // submits.
                if (actionId == editText.getImeOptions()) {
                    // The submit handler ignores its View argument, so null is passed.
                    listener.onClick(null);
                    return true;
                }
                
                return false;
            }
        });
        
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface ifc) {
                ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(editText, 0);
                
                // Replace the default handler so the dialog stays open when validation fails
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
                
                // Selecting all the text lets the user replace any initial text by typing.
                editText.selectAll();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether by cancel or after a successful submit.
                KeyboardUtils.hideKeyboard((android.widget.TextView)editText);
            }
        });
        
        dialog.show();
        
        return dialog;
    }

    protected EditText createEditText() {
        final EditText editText = new AppCompatEditText(context);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Single-line text input that capitalises the first letter of each sentence.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return editText;
    }

    protected View buildContentView(android.widget.EditText editText) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The minimum width is converted from dp to pixels, so the dialog keeps the same physical
        // width on any screen density.
        layout.setMinimumWidth(ViewUtils.dpToPx(context, 240.0F));
        ViewUtils.setPaddingTopDp(layout, 21.0F);
        ViewUtils.setHorizontalPadding(layout, 24.0F);
        ViewUtils.setPaddingBottomDp(layout, 12.0F);
        
        final LinearLayout inputLayout = createInputLayout();
        inputLayout.addView(editText);
        
        layout.addView(inputLayout);
        
        // Hook for subclasses to add views after the input row is in place.
        onContentViewCreated(layout);
        
        return layout;
    }

    @NonNull
    protected LinearLayout createInputLayout() {
        // TextInputLayout is a LinearLayout subclass; the broader return type lets subclasses
        // supply a plain layout.
        return new TextInputLayout(context);
    }
    
    protected void onContentViewCreated(LinearLayout contentView) {
    }
    
    protected void showError(Exception e) {
        final String msg = e.getMessage();
        // A null or empty message shows no toast, so the dialog stays open with no feedback.
        if (!TextUtils.isEmpty(msg)) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
