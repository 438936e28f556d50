/*
 * Base activity that installs a custom action bar, applies one typeface to its content, and owns
 * three per-activity resources. These are a lazily created Volley queue, an optional receiver that
 * finishes the activity on a coupon-arrival broadcast, and a reference-counted progress dialog.
 * The lifecycle callbacks keep them consistent: onPause marks the activity paused and cancels
 * queued requests, and onResume closes a dialog whose final hide came while paused. onDestroy
 * unregisters the receiver, dismisses the dialog and stops the queue. Each showProgressDialog call
 * must be matched by a hide, because the dialog closes only when the count returns to zero.
 */
package com.dornevex.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dorririx.android.utils.HelperTextUtils;
import com.dorririx.android.utils.Utils;

import java.io.File;

public class BaseActivity extends ActionBarActivity {
    private static final String DIALOG_TAG = "DialogTag";

    protected static final String LOG_TAG = "c21app";
    /**
     * Appended to the package name at send and register time, so the action is specific to this
     * app.
     */
    protected static final String ACTION_COUPON_ARRIVED = ".COUPON_ARRIVED";

    private boolean isResumed;
    /**
     * Number of showProgressDialog calls not yet undone by a hide.
     */
    private int progressDialogInvokes = 0;
    private TextView actionbarTitle;
    private ImageView actionbarBack;
    private ImageView actionbarImage;
    private RequestQueue requestQueue;
    private BroadcastReceiver finishOnCouponArrivedReceiver;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            LayoutInflater inflater = getLayoutInflater();

            View actionbarView = inflater.inflate(R.layout.actionbar_custom, null, false);

            Utils.doFonts(actionbarView, getDefaultTypeface());

            actionbarTitle = (TextView) actionbarView.findViewById(R.id.actnbr_close);
            actionbarImage = (ImageView) actionbarView.findViewById(R.id.actnbr_scan);
            actionbarBack = (ImageView) actionbarView.findViewById(R.id.actnbr_image);
            // This looks up the same id as actionbarBack, so the back image is the view that
            // triggers onBackPressed.
            final ImageView close = (ImageView) actionbarView.findViewById(R.id.actnbr_image);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });

            actionBar.setDisplayShowCustomEnabled(true);

            // The custom view fills the whole bar; the calls below turn off the default home, up
            // and title parts so only it shows.
            actionBar.setCustomView(actionbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, after subclasses have set their content in onCreate, so their views
        // pick up the typeface too.
        Utils.doFonts(getRootView(), getDefaultTypeface());
    }

    @Override
    protected void onPause() {
        super.onPause();

        isResumed = false;

        if (requestQueue != null) {
            // Volley cancels requests by tag, so only requests whose tag is this queue object are
            // cancelled.
            requestQueue.cancelAll(requestQueue);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;

        // A dialog whose last hide came while paused closes now.
        if (progressDialogInvokes == 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected Typeface getDefaultTypeface() {
        // The typeface is fetched by file name through HelperTextUtils on each call.
        return HelperTextUtils.getTypeface(this, "Monotype-TwCenMTStd-MediumCond.otf");
    }

    protected TextView getActionbarTitle() {
        return actionbarTitle;
    }

    protected ImageView getActionbarImage() {
        return actionbarImage;
    }

    protected ImageView getActionbarBack() {
        return actionbarBack;
    }

    /**
     * The Volley queue is created lazily on first use and stopped when the activity is destroyed.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    protected boolean isUiThread() {
        // True only when called on the thread that runs the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    protected boolean isActivityResumed() {
        return isResumed;
    }

    protected void sendCouponArrivalBroadcast() {
        Intent broadcastIntent = new Intent();
        // The broadcast finishes every activity that registered through
        // setFinishOnCouponArrival(true), including the sender if it did.
        broadcastIntent.setAction(getPackageName() + ACTION_COUPON_ARRIVED);
        sendBroadcast(broadcastIntent);
    }

    protected void setFinishOnCouponArrival(final boolean finish) {
        // An earlier receiver is unregistered before a new one is made, so at most one is ever
        // registered per activity.
        if (finish) {

            if (finishOnCouponArrivedReceiver != null) {
                unregisterReceiver(finishOnCouponArrivedReceiver);
                finishOnCouponArrivedReceiver = null;
            }

            finishOnCouponArrivedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    finish();
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ACTION_COUPON_ARRIVED);
            registerReceiver(finishOnCouponArrivedReceiver, intentFilter);

        } else if (finishOnCouponArrivedReceiver != null) {
            unregisterReceiver(finishOnCouponArrivedReceiver);
            finishOnCouponArrivedReceiver = null;
        }

    }

    /**
     * Being an inner class, each instance is tied to an enclosing activity instance.
     */
    protected class CalledFromWrongThreadException extends RuntimeException {
        public CalledFromWrongThreadException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering here keeps the receiver from outliving the activity that registered it.
        if (finishOnCouponArrivedReceiver != null) {
            unregisterReceiver(finishOnCouponArrivedReceiver);
            finishOnCouponArrivedReceiver = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    protected void showProgressDialog(final String message) {
        // The dialog is created on first use and cannot be cancelled by the user, so only hide
        // calls close it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        // The message is updated on every call, but the dialog is shown only on the first. For
        // example, two shows give a count of 2; one hide leaves it at 1 and open, and a second
        // hide closes it.
        progressDialog.setMessage(message);
        if (progressDialogInvokes == 0) {
            progressDialog.show();
        }
        progressDialogInvokes++;
    }

    protected void hideProgressDialog() {
        hideProgressDialog(false);
    }

    /**
     * Each call undoes one show, and the dialog closes when the count reaches zero. force sets the
     * count to 1 so the next step closes it at once. While paused, calls only count down; the dialog
     * is closed at the next resume.
     */
    protected void hideProgressDialog(final boolean force) {
        if (isResumed) {
            if (force) {
                progressDialogInvokes = 1;
            }
            if (progressDialogInvokes > 0) {
                progressDialogInvokes--;
                if (progressDialogInvokes == 0 && progressDialog != null) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                    // Dropping the reference means the next show builds a fresh dialog.
                    progressDialog = null;
                }
            }
        } else if (progressDialogInvokes > 0) {
            // A forced hide while paused drops the count straight to zero, so onResume closes the
            // dialog.
            progressDialogInvokes = force ? 0 : progressDialogInvokes - 1;
        }
    }

    // Clears User's keychain and local data
    protected void logout() {
        // Delete stored details
        Century21Application app = Century21Application.getInstance();
        // Saving null clears the stored token and email.
        app.saveAccessToken(null);
        app.saveEmail(null);

        //Delete C21KeyChain
        File file = new File(getFilesDir(), "C21keyChain.txt");
        // delete returns false both when the file is absent and when it cannot be removed; logout
        // goes on either way.
        if (file.delete()) {
            Log.d("C21 Logout", "Keychain Deleted.");
        } else {
            Log.d("C21 Logout", "Keychain either not found or doesn't exist.");
        }
    }

    protected void showDialog(final DialogFragment fragment) {
        // Any dialog already under the shared tag is removed first, so this method keeps at most
        // one such dialog showing.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back button pop the dialog transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        fragment.show(ft, DIALOG_TAG);
    }

    protected View getRootView() {
        return findViewById(android.R.id.content);
    }
}
