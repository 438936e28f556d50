/*
 * Base for the app's screens: onCreate swaps in a custom action bar view and exposes its title and
 * image views, and onStart applies one typeface to the content. It also owns a lazily built Volley
 * queue, a counted progress dialog whose closing waits for the activity to be resumed, and an
 * optional receiver that finishes the activity when the coupon-arrival broadcast is sent.
 * Subclasses must call through to each lifecycle method, since onPause, onResume and onDestroy
 * maintain the dialog count, the queue and the receiver.
 */
package com.dornevex.pages;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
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

    /**
     * Tag under which showDialog keeps at most one dialog fragment; a new call replaces the
     * fragment already shown under it.
     */
    private static final String DIALOG_TAG = "DialogTag";
    protected static final String LOG_TAG = "c21app";

    /**
     * Must be coupon arrived action.
     */
    protected final static String ACTION_COUPON_ARRIVED = ".COUPON_ARRIVED";
    /**
     * Number of showProgressDialog calls not yet matched by a hide; the dialog appears on the step
     * from 0 to 1 and closes when the count falls back to 0.
     */
    private int progressDialogInvokes = 0;
    private ProgressDialog progressDialog;

    private TextView actionbarTitle;
    private ImageView actionbarTitleImage;
    private ImageView actionbarImage;
    private ImageView actionbarBack;
    private ImageView actionbarCard;
    private ImageView actionbarScan;

    /**
     * Stays null until getRequestQueue builds it, so onPause and onDestroy check for null before
     * touching it.
     */
    private RequestQueue requestQueue;

    /**
     * Custom exception used for identifying improper threading on this activity.
     */
    public class CalledFromWrongThreadException extends RuntimeException {
        public CalledFromWrongThreadException(String msg) {
            super(msg);
        }
    }

    ;

    /**
     * Controls whether or not progress dialogs can be hidden.
     */
    private boolean isResumed;

    /**
     * If set, will close activity when coupon arrives.
     */
    private BroadcastReceiver finishOnCouponArrivedReceiver;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar; then every action bar
        // field stays null and its getter returns null.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_custom, null, false);

            Utils.doFonts(actionbarView, getDefaultTypeface());

            actionbarTitle = (TextView) actionbarView.findViewById(R.id.actnbr_title);
            actionbarImage = (ImageView) actionbarView.findViewById(R.id.actnbr_image);
            actionbarBack = (ImageView) actionbarView.findViewById(R.id.actnbr_close);
            actionbarCard = (ImageView) actionbarView.findViewById(R.id.actnbr_card);
            actionbarScan = (ImageView) actionbarView.findViewById(R.id.actnbr_scan);
            actionbarTitleImage = (ImageView) actionbarView.findViewById(R.id.actnbr_title_image);

            // Same view as actionbarBack; its clicks go through onBackPressed, so a subclass that
            // overrides onBackPressed also changes this button.
            ImageView close = (ImageView) actionbarView.findViewById(R.id.actnbr_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.this.onBackPressed();
                }
            });

            // The custom view fills the bar, and home, up and title are switched off so only the
            // custom view is visible.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionbarView, new android.support.v7.app.ActionBar.LayoutParams(android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, after the subclass has set its content in onCreate, so views
        // inflated there get the typeface too.
        Utils.doFonts(getRootView(), getDefaultTypeface());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause activity!
        isResumed = false;

        // Cancel requests tagged with this queue.
        if (requestQueue != null) {
            // Volley cancels only requests whose tag is this queue object; requests added without
            // that tag keep running while paused.
            requestQueue.cancelAll(requestQueue);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume activity
        isResumed = true;

        // A dialog whose last hide came while paused closes now.
        if (progressDialogInvokes == 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public Typeface getDefaultTypeface()
    {
        return HelperTextUtils.getTypeface(this, "Monotype-TwCenMTStd-MediumCond.otf");
    }

    public TextView getActionbarTitle() {
        return actionbarTitle;
    }

    public ImageView getActionbarTitleImage() {
        return actionbarTitleImage;
    }

    public ImageView getActionbarImage() {
        return actionbarImage;
    }

    public ImageView getActionbarBack() {
        return actionbarBack;
    }

    public ImageView getActionbarCard() {
        return actionbarCard;
    }

    public ImageView getActionbarScan() {
        return actionbarScan;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use and reused afterwards; onDestroy stops it but leaves the field set.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    protected boolean isUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    protected boolean isActivityResumed() {
        return isResumed;
    }

    protected void sendCouponArrivalBroadcast() {
        Intent broadcastIntent = new Intent();
        // The action is the package name plus the suffix, e.g. package a.b gives
        // a.b.COUPON_ARRIVED, the same string the receiver in setFinishOnCouponArrival filters on.
        broadcastIntent.setAction(getPackageName() + ACTION_COUPON_ARRIVED);
        sendBroadcast(broadcastIntent);
    }

    protected void setFinishOnCouponArrival(boolean enabled) {
        // Enabling leaves one receiver registered: an existing one is unregistered before the new
        // one is added, so repeated true calls don't stack. Disabling when none is registered does
        // nothing.
        if (enabled) {
            // If receiver already present, clear and re-add.
            if (finishOnCouponArrivedReceiver != null) {
                unregisterReceiver(finishOnCouponArrivedReceiver);
                finishOnCouponArrivedReceiver = null;
            }
            finishOnCouponArrivedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any matching broadcast finishes the activity, including one sent by this
                    // same activity through sendCouponArrivalBroadcast.
                    finish();
                }
            };

            // Make an intent filter for handling coupon arrival.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ACTION_COUPON_ARRIVED);
            registerReceiver(finishOnCouponArrivedReceiver, intentFilter);
        } else {
            if (finishOnCouponArrivedReceiver != null) {
                unregisterReceiver(finishOnCouponArrivedReceiver);
                finishOnCouponArrivedReceiver = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver still registered when the activity is destroyed would leak, so it is removed
        // here as well as by setFinishOnCouponArrival(false).
        if (finishOnCouponArrivedReceiver != null) {
            unregisterReceiver(finishOnCouponArrivedReceiver);
            finishOnCouponArrivedReceiver = null;
        }

        // Dismissed regardless of the invocation count so the dialog's window does not outlive the
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (requestQueue != null) {
            // Stops the queue's dispatcher threads, so requests still waiting in it are not
            // processed.
            requestQueue.stop();
        }
    }

    /**
     * Display a progress dialog with the specified message.
     * The dialog cannot be canceled.
     *
     * @param message Message to show in dialog.
     */
    protected void showProgressDialog(String message) {
        // If progress dialog doesn't exist, create it.
        if (progressDialog == null) {
            // One dialog is reused for nested calls and each call only replaces its message, e.g.
            // show with A then show with B leaves B visible with a count of 2, and one hide keeps
            // it open.
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setCancelable(false);
        }

        // Update the message.
        progressDialog.setMessage(message);

        // If it is the first invoke. Show it.
        if (progressDialogInvokes == 0) {
            progressDialog.show();
        }

        // Increase the number of invocations.
        ++progressDialogInvokes;
    }

    /**
     * Hide the progress dialog. This action will only hide it if all invocations have
     * called hide, so nested hide invokes are ok.
     */
    protected void hideProgressDialog() {
        hideProgressDialog(false);
    }

    /**
     * Hide the progress dialog.
     */
    protected void hideProgressDialog(boolean forceHide) {
        // While paused, hide calls only count down; the dialog is closed at the next resume.
        if(isActivityResumed()){
            if (forceHide) {
                // Setting the count to 1 makes the decrement below reach 0, so the dialog closes
                // whatever the nesting depth, e.g. a count of 3 goes to 1 and then 0.
                progressDialogInvokes = 1;
            }
            if (progressDialogInvokes > 0) {
                --progressDialogInvokes;
                if (progressDialogInvokes == 0 && progressDialog != null) {
                    // Closes and releases the dialog; the next show builds a new one.
                    progressDialog.hide();
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } else if (progressDialogInvokes > 0) {
            // The dialog stays on screen while paused, e.g. a count of 1 plus one hide gives 0,
            // and onResume then dismisses it.
            progressDialogInvokes = forceHide ? 0 : progressDialogInvokes - 1;
        }
    }

    /**
     * Clear the user data when they log out.
     */
    protected void logout() {
        // Clears the saved token, email and zipcode, then deletes the keychain file from the app's
        // internal files directory.
        Century21Application application = Century21Application.getInstance();
        application.saveAccessToken(null);
        application.saveEmail(null);
        application.saveZipcode(null);
        File file = new File(getFilesDir(), "C21keyChain.txt");
        // delete returns false when the file is absent, so a second logout only logs the not-found
        // message.
        if(file.delete()){
            Log.d("C21 Logout","Keychain Deleted.");
        }else{
            Log.d("C21 Logout", "Keychain either not found or doesn't exist.");
        }
    }

    protected void showDialog(DialogFragment dialogFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // The old dialog is removed in the same transaction that shows the new one, keeping a
        // single fragment under DIALOG_TAG.
        if (prev != null) {
            transaction.remove(prev);
        }
        // On the back stack, so pressing back reverses the transaction, removing the dialog and
        // restoring any fragment removed above.
        transaction.addToBackStack(null);

        // Create and show the dialog.
        dialogFragment.show(transaction, DIALOG_TAG);
    }

    protected View getRootView() {
        // android.R.id.content is the container that holds the view given to setContentView.
        return this.findViewById(android.R.id.content);
    }

}
