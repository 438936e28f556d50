/*
 * Puts a full-size camera SurfaceView under an optional overlay view and drives the QCAR engine
 * from the fragment lifecycle. On resume it resumes the engine, loads the dataset files named in
 * the arguments once per fragment instance, registers itself as the target callback and starts the
 * camera; pause and destroy pause and stop the engine. Found targets go to the listener, and a
 * ScanActivity, when set, is asked for its timeout handler on each resume and for a camera reset
 * handler when the camera fails to start. setTopView must come before onCreateView, and
 * setScanActivity before onResume, to have any effect.
 */
package com.qualcomm.vuforia.imagetracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dornevex.pages.ScanActivity;
import com.dorririx.android.utils.Logger;
import com.qualcomm.QCAR.QCAR;

import java.io.File;

/**
 * Camera view with image recognition on the dataset files named in its arguments (in the app's
 * files folder). The top view is laid over the camera view. Found targets go to the listener
 * while one is set.
 */
public class ImageTargetFragment extends Fragment implements QCAR.TargetCallback {

    /**
     * Bundle key for a String array of bare file names, each resolved against getFilesDir() when
     * loaded.
     */
    public static final String ARG_DATASET_FILE_NAMES = "ARG_DATASET_FILE_NAMES";
    private static final String LOG_TAG = "ImageTargets";

    private ImageFoundListener listener;
    private ScanActivity scanActivity;
    private View topView;
    /**
     * Set to true before loading, so a later resume skips loading even if some files failed; only
     * a new fragment instance loads again.
     */
    private boolean dataSetsLoaded = false;

    public void setListener(ImageFoundListener listener) {
        this.listener = listener;
    }

    public void setScanActivity(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        // Added first so the top view, added after it, draws above the camera surface in the
        // FrameLayout.
        layout.addView(new SurfaceView(getActivity()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (topView != null) {
            layout.addView(topView);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        QCAR.onResume();
        if (!dataSetsLoaded) {
            dataSetsLoaded = true;
            // Missing arguments or a missing key both give null, and then nothing is loaded.
            String[] fileNames = getArguments() == null ? null : getArguments().getStringArray(ARG_DATASET_FILE_NAMES);
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    // A negative result only logs the file name; the remaining files are still
                    // tried.
                    if (QCAR.loadDataSet(new File(getActivity().getFilesDir(), fileName)) < 0) {
                        Logger.error(LOG_TAG, "Unable to load dataset " + fileName);
                    }
                }
            }
        }
        // Runs on every resume, after datasets are loaded the first time, so this fragment
        // receives onTargetsFound.
        QCAR.start(this);
        startCamera();
        if (scanActivity != null) {
            // Called on every resume, not just the first.
            scanActivity.setTimeoutHandler();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        QCAR.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The engine is stopped only on destroy; a pause keeps it and its datasets for the next
        // resume.
        QCAR.stop();
    }

    /**
     * Stops the camera and starts it again.
     */
    public void startStop() {
        // The camera is stopped first, so startCamera begins from a stopped camera and can again
        // ask the activity for a reset.
        QCAR.stopCamera();
        startCamera();
    }

    private void startCamera() {
        // A camera that fails to start is tried again through the activity.
        if (!QCAR.startCamera() && scanActivity != null) {
            // With no ScanActivity set, a failed start is silently left as is.
            scanActivity.setCameraResetHandler();
        }
    }

    @Override
    public void onTargetsFound(int[] dataSetIndices) {
        // With no listener set, the reported indices are dropped.
        if (listener != null) {
            listener.onTargetFound(dataSetIndices);
        }
    }
}
