/*
 * Wraps an AlertDialog in a support DialogFragment that shows either a text message with an
 * optional title or a caller-supplied view, plus an optional neutral OK button. The newInstance
 * overloads write the fields straight onto a new fragment. The text overloads all end in the
 * five-argument one and the view overloads in the three-argument one. Both replace a null listener
 * with a shared one that only dismisses. onCreateDialog then builds and shows the dialog and
 * restyles its texts with the host activity's default typeface.
 */
package com.dornevex.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dornevex.R;
import com.dorririx.android.utils.Utils;

import javax.annotation.Nullable;

/**
 * Helper class for showing dialogs in activities
 *
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Text size shared by the OK button, the title and the message. TextView.setTextSize with a
     * plain number reads it in scaled pixels.
     */
    private static final int TEXT_SIZE = 22;

    private String message;
    private String title;
    private boolean showOk;
    private View customView;
    private DialogInterface.OnClickListener clickListener;
    /**
     * Applied only to text dialogs; instances built from a custom view keep the fragment's own
     * cancel setting.
     */
    private boolean cancellable;

    /**
     * One stateless listener shared by every instance that was given no listener of its own.
     */
    private static DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
        }
    };


    /**
     * Defaults to a shown OK button, a cancellable dialog, no title and the dismissing listener.
     */
    public static AlertDialogFragment newInstance(final String message) {
        return newInstance(message, true, null);
    }

    public static AlertDialogFragment newInstance(final String message, final boolean showOk, @Nullable final DialogInterface.OnClickListener listener) {
        return newInstance(message, null, showOk, true, listener);
    }

    public static AlertDialogFragment newInstance(final String message, final boolean showOk, final boolean cancellable, @Nullable final DialogInterface.OnClickListener listener) {
        return newInstance(message, null, showOk, cancellable, listener);
    }

    public static AlertDialogFragment newInstance(final String message, final String title, final boolean showOk, final boolean cancellable, @Nullable final DialogInterface.OnClickListener listener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.message = message;
        fragment.title = title;
        fragment.showOk = showOk;
        fragment.cancellable = cancellable;
        if (listener == null) {
            fragment.clickListener = defaultListener;
        } else {
            fragment.clickListener = listener;
        }
        return fragment;
    }

    /**
     * Delegates with a null listener, so the default dismissing listener is used.
     */
    public static AlertDialogFragment newInstance(final View customView, final boolean showOk) {
        return newInstance(customView, showOk, null);
    }

    public static AlertDialogFragment newInstance(final View customView, final boolean showOk, @Nullable final DialogInterface.OnClickListener listener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.customView = customView;
        fragment.showOk = showOk;
        if (listener == null) {
            fragment.clickListener = defaultListener;
        } else {
            fragment.clickListener = listener;
        }
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Message, title and cancel setting belong only to the text form; with a custom view they
        // are ignored.
        if (customView == null) {
            setCancelable(cancellable);
            dialogBuilder.setMessage(message);
            if (title != null) {
                dialogBuilder.setTitle(title);
            }
        }

        if (showOk) {
            // The listener only fires for this neutral button, so with showOk false it is never
            // called.
            dialogBuilder.setNeutralButton(R.string.ok, clickListener);
        }
        if (customView != null) {
            dialogBuilder.setView(customView);
        }

        final AlertDialog dialog = dialogBuilder.create();

        // The host activity has to be a com.dornevex.pages.BaseActivity, or this cast throws
        // ClassCastException.
        final Typeface typeface = ((com.dornevex.pages.BaseActivity) getActivity()).getDefaultTypeface();
        if (showOk) {
            // The button does not exist until the dialog is shown, so its styling is deferred to
            // the show callback.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    button.setTypeface(typeface);
                    button.setTextSize(TEXT_SIZE);
                }
            });
        }

        // Showing here, before returning, creates the dialog's internal views so the lookups below
        // can find them.
        dialog.show();

        if (customView != null) {
            Utils.doFonts(customView, typeface);
        } else {
            if (title != null) {
                // The platform title view has no public id, so it is resolved by name; if the name
                // is unknown the id is 0, findViewById returns null and the null check skips the
                // styling.
                int textViewTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                final TextView textViewTitle = (TextView) dialog.findViewById(textViewTitleId);
                if (textViewTitle != null) {
                    textViewTitle.setTypeface(typeface);
                    textViewTitle.setTextSize(TEXT_SIZE);
                    // Re-reads the title as HTML, so markup written in the title string is
                    // rendered rather than shown literally.
                    final Spanned spanned = Html.fromHtml(textViewTitle.getText().toString());
                    textViewTitle.setText(spanned);
                }
            }

            // Unlike the title, the message has a public platform id.
            final TextView textViewMessage = (TextView) dialog.findViewById(android.R.id.message);
            if (textViewMessage != null) {
                textViewMessage.setTypeface(typeface);
                textViewMessage.setTextSize(TEXT_SIZE);
            }
        }

        return dialog;
    }

}
