package com.qualcomm.QCAR;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Vuforia recognition engine and its camera: no camera and no image
 * recognition. It loads a dataset by the ImageTarget names in its XML file (the .dat file must lie
 * beside it), and a run puts a named target in front of the camera with showTarget. While the
 * engine runs, is not paused and has its camera, a target that a loaded dataset holds is reported
 * with that dataset's index to the callback, on the UI thread.
 */
public final class QCAR {
    private static final String TAG = "QCAR";
    private static final Pattern TARGET_NAME = Pattern.compile("<ImageTarget[^>]*\\sname=\"([^\"]*)\"");

    public interface TargetCallback {
        void onTargetsFound(int[] dataSetIndices);
    }

    private static final List<List<String>> dataSets = new ArrayList<List<String>>();
    private static TargetCallback callback;
    private static boolean running;
    private static boolean paused;
    private static boolean cameraOn;
    private static boolean cameraAvailable = true;

    private QCAR() {
    }

    /**
     * Loads the dataset of the given XML file; returns its index, or -1 when either file is
     * missing or it names no target.
     */
    public static synchronized int loadDataSet(File xmlFile) {
        // Only the .dat file's existence is checked and its bytes are never read, whereas Vuforia
        // loads the target data from that file.
        File datFile = new File(xmlFile.getPath().replaceAll("\\.xml$", ".dat"));
        if (!xmlFile.isFile() || !datFile.isFile()) {
            return -1;
        }
        List<String> names = new ArrayList<String>();
        try {
            Matcher m = TARGET_NAME.matcher(new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                names.add(m.group(1));
            }
        } catch (IOException e) {
            return -1;
        }
        if (names.isEmpty()) {
            return -1;
        }
        dataSets.add(names);
        Log.d(TAG, "Loaded dataset " + xmlFile.getName() + " " + names);
        return dataSets.size() - 1;
    }

    public static synchronized void start(TargetCallback targetCallback) {
        callback = targetCallback;
        running = true;
    }

    /**
     * Stops the engine and drops its datasets and camera.
     */
    public static synchronized void stop() {
        running = false;
        callback = null;
        cameraOn = false;
        dataSets.clear();
    }

    /**
     * False when the camera can't be had.
     */
    public static synchronized boolean startCamera() {
        cameraOn = cameraAvailable;
        return cameraOn;
    }

    public static synchronized void stopCamera() {
        cameraOn = false;
    }

    public static synchronized void onPause() {
        paused = true;
    }

    public static synchronized void onResume() {
        paused = false;
    }

    public static synchronized boolean isTracking() {
        return running && !paused && cameraOn;
    }

    /**
     * A run takes the camera away (another app holds it) or gives it back.
     */
    public static synchronized void setCameraAvailable(boolean available) {
        cameraAvailable = available;
    }

    /**
     * A run holds the named target in front of the camera.
     */
    public static void showTarget(String name) {
        final TargetCallback found;
        final List<Integer> indices = new ArrayList<Integer>();
        synchronized (QCAR.class) {
            if (!isTracking()) {
                return;
            }
            for (int i = 0; i < dataSets.size(); i++) {
                if (dataSets.get(i).contains(name)) {
                    indices.add(i);
                }
            }
            found = callback;
        }
        if (indices.isEmpty() || found == null) {
            return;
        }
        final int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                found.onTargetsFound(result);
            }
        });
    }
}
