package com.qualcomm.vuforia.imagetracker;

/**
 * Told which datasets hold the image targets the camera sees.
 */
public interface ImageFoundListener {
    /**
     * Gets the dataset indices exactly as the fragment's tracker callback received them.
     */
    void onTargetFound(int[] foundIndices);
}
