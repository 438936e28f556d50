/*
 * Shows a camera scanner that first refreshes its image target dataset, then tracks those targets
 * and, on the first match, fetches a coupon and opens DiscountActivity. onCreate binds to
 * ImageTargetDownloadService; targetConnection hands the downloads to updateImageTargets, which
 * merges them into the stored targets, writes their files, unbinds, and calls startQCAR to add an
 * ImageTargetFragment. Once a target is found, imageFoundListener calls onImageTargetFound, which
 * requests a coupon with one retry and stores it in the coupon field for switchToDiscountActivity.
 * Any pause finishes the activity, and a 30-second timer finishes it if it is still resumed.
 */
package com.dornevex.pages;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dornevex.Util;
import com.dornevex.net.CouponService;
import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.ImageTarget;
import com.dornevex.net.json.requests.CouponRequest;
import com.dornevex.pages.discount.DiscountActivity;
import com.dornevex.views.AlertDialogFragment;
import com.google.gson.Gson;
import com.dorririx.android.utils.Logger;
import com.dorririx.android.utils.Utils;
import com.qualcomm.QCAR.QCAR;
import com.qualcomm.vuforia.imagetracker.ImageFoundListener;
import com.qualcomm.vuforia.imagetracker.ImageTargetFragment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ScanActivity extends BaseActivity {

    private Century21Application app;
    private Handler handler;
    private CouponService couponService;
    private Coupon coupon;

    /**
     * True from the bind request until updateImageTargets or onDestroy unbinds; it keeps the two
     * from unbinding twice.
     */
    private boolean bindedToService;
    /**
     * Null until startQCAR creates it, so onResume checks it before reattaching.
     */
    ImageTargetFragment imageTargetFragment;

    @InjectView(R.id.layout_scan_image) RelativeLayout scanBagImageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // Must follow setContentView so the views exist; the countdown timer below uses
        // scanBagImageLayout.
        ButterKnife.inject(this);

        couponService = Century21Application.getCouponService();
        // Starts the 30-second limit for the whole screen.
        errorResetHandler();

        app = Century21Application.getInstance();

        handler = new Handler();

        // The progress dialog shown next stays up until startQCAR hides it, whether or not targets
        // could be loaded.
        bindToImageTargetDownloader();
        showProgressDialog("Updating target database");

        setFinishOnCouponArrival(true);

        getActionbarScan().setVisibility(View.VISIBLE);
        getActionbarCard().setVisibility(View.VISIBLE);
        getActionbarTitleImage().setVisibility(View.VISIBLE);

        // The ticks do nothing; only the finish matters, hiding the scan image layout three
        // seconds after creation.
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                scanBagImageLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    @OnClick(R.id.actnbr_scan)
    void scanClicked() {

    }

    @OnClick(R.id.actnbr_card)
    void cardClicked() {
        Intent intent = new Intent(this, LoyaltyCardActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP reuses an instructions screen already in the back stack and closes the
        // activities above it; super is not called, so back never just finishes this activity.
        Intent intent = new Intent(this, InstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Any pause finishes the scanner, including one caused by opening LoyaltyCardActivity or
     * DiscountActivity, so a return always creates a fresh one.
     */
    protected void onPause() {
        super.onPause();

        // The scanner is not kept in the background
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog only offers to finish; resuming carries on below even without a connection.
        if (!Util.checkInternet(this)) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.error_no_internet), getString(R.string.error_no_internet_title), true, false, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ScanActivity.this.finish();
                }
            });
            showDialog(dialog);
        }

        // Reattaches the fragment and listener; after a failed coupon request the listener may
        // have been cleared by the first match.
        if (imageTargetFragment != null) {
            imageTargetFragment.setScanActivity(this);
            imageTargetFragment.setListener(imageFoundListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reached only when the activity is destroyed before updateImageTargets has unbound.
        if (bindedToService) {
            stopService(new Intent(this, ImageTargetDownloadService.class));
            unbindService(targetConnection);
            bindedToService = false;
        }
    }


    private ServiceConnection targetConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // Do nothing
        }

        // Handles three service states: not started registers the listener before starting so
        // completion cannot be missed, done uses the results at once, and running only registers
        // the listener.
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ImageTargetDownloadService downloader = ((ImageTargetDownloadService.LocalBinder) service).getService();
            if (!downloader.hasStarted()) {
                downloader.setListener(new ImageTargetDownloadService.DownloadCompleteListener() {
                    public void onDownloadComplete() {
                        ImageTargetDownloadService.TargetDownload[] updatedTargets = downloader.getUpdatedTargets();

                        // This can run off the main thread, which is why startQCAR reposts itself
                        // to the UI thread.
                        updateImageTargets(updatedTargets);
                    }
                });
                downloader.start();
            } else if (downloader.isDone()) {
                ImageTargetDownloadService.TargetDownload[] updatedTargets = downloader.getUpdatedTargets();
                updateImageTargets(updatedTargets);
            } else {
                downloader.setListener(new ImageTargetDownloadService.DownloadCompleteListener() {
                    public void onDownloadComplete() {
                        ImageTargetDownloadService.TargetDownload[] updatedTargets = downloader.getUpdatedTargets();
                        updateImageTargets(updatedTargets);
                    }
                });
            }
        }
    };

    private void bindToImageTargetDownloader() {
        Intent intent = new Intent(this, ImageTargetDownloadService.class);
        bindService(intent, targetConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected runs.
        bindedToService = true;
    }

    /**
     * Merges downloaded targets into the stored ones by name, with a download replacing any stored
     * target of the same name. Their .xml and .dat files are rewritten as well; a target whose
     * download failed is skipped, and one whose files could not be written is dropped. Storage is
     * only changed when at least one target came back. Example: stored {A, B} and downloaded
     * {B, C} gives {A, B', C}.
     */
    private void updateImageTargets(ImageTargetDownloadService.TargetDownload[] updatedTargets) {
        ImageTarget[] existingTargets = app.getImageTargets();

        HashMap<String,ImageTarget> existingMap = new HashMap<String, ImageTarget>();

        if (existingTargets != null) {
            for (ImageTarget target : existingTargets) {
                // If two stored targets share a name, the later one in the array wins.
                existingMap.put(target.getName(), target);
            }
        }

        if (updatedTargets != null && updatedTargets.length > 0) {
            for (ImageTargetDownloadService.TargetDownload download : updatedTargets) {
                ImageTarget updatedTarget = download.getImageTarget();
                if (download.getXmlDownload().getData() == null || download.getDatDownload().getData() == null) {
                    continue;
                }
                if (replaceFile(updatedTarget.getName() + ".xml", download.getXmlDownload().getData())
                        && replaceFile(updatedTarget.getName() + ".dat", download.getDatDownload().getData())) {
                    existingMap.put(updatedTarget.getName(), updatedTarget);
                } else {
                    // replaceFile has already deleted the old file, so keeping the stored entry
                    // would point at missing data.
                    existingMap.remove(updatedTarget.getName());
                }
            }

            // HashMap order is unspecified, so the saved order and the dataset file order can
            // change between runs.
            ImageTarget[] finalTargets = new ImageTarget[existingMap.size()];
            finalTargets = existingMap.values().toArray(finalTargets);
            // With none stored and none that came back, the targets stay unset.
            if (existingTargets != null || finalTargets.length > 0) {
                app.saveImageTargets(finalTargets);
            }
        }

        // The downloads are consumed, so the service is stopped and unbound here rather than
        // waiting for onDestroy.
        if (bindedToService) {
            stopService(new Intent(this, ImageTargetDownloadService.class));
            unbindService(targetConnection);
            bindedToService = false;
        }

        // Runs even when nothing new came back; stored targets are then used, and with none stored
        // startQCAR shows the error dialog.
        startQCAR();
    }

    private void startQCAR() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // Need to do this on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    startQCAR();
                }
            });
        } else {
            // Hides the dialog from onCreate on both branches.
            hideProgressDialog();
            if (app.getImageTargets() == null) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance("There was an error downloading required data from the server, cannot continue", true, false, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ScanActivity.this.finish();
                    }
                });
                showDialog(dialog);
            } else {
                // Each target adds one dataset name, e.g. targets A and B give "A.xml" and
                // "B.xml"; the matching .dat files were written beside them by updateImageTargets.
                List<ImageTarget> imageTargets = Arrays.asList(app.getImageTargets());
                String[] targetFiles = new String[imageTargets.size()];
                int i = 0;
                for (ImageTarget target : imageTargets) {
                    targetFiles[i++] = target.getName() + ".xml";
                }
                Bundle args = new Bundle();
                args.putStringArray(ImageTargetFragment.ARG_DATASET_FILE_NAMES, targetFiles);
                imageTargetFragment = new ImageTargetFragment();
                imageTargetFragment.setArguments(args);
                imageTargetFragment.setListener(imageFoundListener);
                imageTargetFragment.setScanActivity(this);
                // The scan_mask overlay gets the default fonts and fills the fragment as its top
                // view.
                View v = getLayoutInflater().inflate(R.layout.scan_mask, null, false);
                Utils.doFonts(v, getDefaultTypeface());
                v.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                imageTargetFragment.setTopView(v);
                // commitAllowingStateLoss lets the add go through even after the activity's state
                // was saved, where commit would throw.
                getSupportFragmentManager().beginTransaction().add(R.id.scan_container, imageTargetFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * False when the write failed; the old file is already gone then.
     */
    private boolean replaceFile(String filename, byte[] data) {
        // The delete result is ignored, so a missing old file is not an error.
        deleteFile(filename);
        try {
            FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                fos.write(data);
            } finally {
                // An exception from close also lands in the catch below and makes the write count
                // as failed.
                fos.close();
            }
            return true;
        } catch (Exception e) {
            Logger.error("Unable to write new image target " + filename + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    private void disableQCAR() {
        // Pauses tracking; the error dialog in onImageTargetFound resumes it through
        // QCAR.onResume.
        imageTargetFragment.onPause();
    }

    private void onImageTargetFound() {
        disableQCAR();
        String accessToken = app.getAccessToken();
        if (accessToken != null) {
            // The progress dialog appears only if no reply arrives within a second, and every
            // outcome removes this callback.
            handler.postDelayed(delayedProgress, 1000);
            couponService.getNewCoupon(new CouponRequest(accessToken), new Callback<BaseReply<Coupon>>() {
                boolean triedAgain = false;

                @Override
                public void success(BaseReply<Coupon> couponBaseReply, Response response) {
                    handler.removeCallbacks(delayedProgress);
                    hideProgressDialog(true);

                    // Kept in the field because switchToDiscountActivity reads it from there.
                    coupon = couponBaseReply.getResponse();
                    switchToDiscountActivity();
                    sendCouponArrivalBroadcast();
                }

                @Override
                public void failure(RetrofitError error) {

                    // Retry once before giving up
                    couponService.getNewCoupon(new CouponRequest(app.getAccessToken()), new Callback<BaseReply<Coupon>>() {
                        @Override
                        public void success(BaseReply<Coupon> couponBaseReply, Response response) {
                            handler.removeCallbacks(delayedProgress);
                            hideProgressDialog(true);

                            coupon = couponBaseReply.getResponse();
                            switchToDiscountActivity();
                            sendCouponArrivalBroadcast();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            hideProgressDialog(true);
                            handler.removeCallbacks(delayedProgress);

                            // Without a connection the only choice is to finish; otherwise the
                            // dialog re-arms the listener and resumes tracking so the user can
                            // scan again.
                            if (!Util.checkInternet(ScanActivity.this)) {
                                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.error_no_internet), getString(R.string.error_no_internet_title), true, false, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ScanActivity.this.finish();
                                    }
                                });
                                showDialog(dialog);
                            } else {
                                Logger.error(LOG_TAG, "Retrofit (" + error.getClass().getName() + "): " + error.getLocalizedMessage());
                                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.error_volley), true, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        imageTargetFragment.setListener(imageFoundListener);
                                        QCAR.onResume();
                                    }
                                });
                                showDialog(dialog);
                            }
                        }
                    });

                }
            });
        } else {
            // With no access token, no coupon is requested and DiscountActivity opens without
            // fetching one.
            handler.removeCallbacks(delayedProgress);
            switchToDiscountActivity();
        }
    }

    private void switchToDiscountActivity() {
        // Skips the launch if the reply arrives after the activity is no longer resumed; the
        // coupon is passed as Gson JSON and left out when null.
        if (isActivityResumed()) {
            Intent intent = new Intent(this, DiscountActivity.class);
            if (coupon != null) {
                intent.putExtra(DiscountActivity.ARGS_COUPON, new Gson().toJson(coupon));
            }
            startActivity(intent);
        }
    }

    private Runnable delayedProgress = new Runnable() {
        @Override
        public void run() {
            // Checks resumed state because the callback can still run after a pause, when the
            // activity is already finishing.
            if (isActivityResumed()) {
                showProgressDialog("Generating discount");
            }
        }
    };

    private ImageFoundListener imageFoundListener = new ImageFoundListener() {
        @Override
        public void onTargetFound(int[] foundIndices) {
            // foundIndices is ignored; clearing the listener first stops repeated detections from
            // starting more coupon requests.
            imageTargetFragment.setListener(null); // Only fire once.
            onImageTargetFound();
        }
    };


    public void setTimeoutHandler() {
        // Uses its own Handler rather than the field, so this callback is never removed and shows
        // the timeout dialog after 8 seconds whenever the activity is still resumed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    AlertDialogFragment timeoutFragment = AlertDialogFragment.newInstance(getString(R.string.error_scan_timeout), getString(R.string.signup_whoops), true, false, null);
                    showDialog(timeoutFragment);
                }
            }
        }, 8000);
    }

    public void setCameraResetHandler() {
        Handler handler = new Handler();
        // Calls startStop on the fragment 200 ms later, and only while the activity is resumed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    imageTargetFragment.startStop();
                }
            }
        }, 200);
    }

    private void errorResetHandler() {
        Handler handler = new Handler();
        // Finishes the activity 30 seconds after creation if it is still resumed then; nothing
        // cancels this.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    finish();
                }
            }
        }, 30000);
    }

}
