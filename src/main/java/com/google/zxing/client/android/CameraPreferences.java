/*
 * Holds barcode-scanner settings in static fields, so one set of values is shared across the whole
 * process. Auto focus, continuous focus and scan inversion have setters. Every other setting has
 * only a getter and keeps its initial value: the decode, clipboard, bulk, vibrate and beep flags
 * are false, and the front light mode is null.
 */
package com.google.zxing.client.android;

public class CameraPreferences {
    private static boolean autoFocus= true;
    private static boolean continuousFocus= true;
    private static boolean invertScan= false;
    /**
     * Null is returned as is to callers of getFrontLightMode, so callers must handle it.
     */
    private static String frontLightMode= null;
    private static boolean decode1D = false;
    private static boolean decodeQR = false;
    private static boolean decodeMatrix = false;
    private static boolean copyToClipboard = false;
    private static boolean bulkMode = false;
    private static boolean vibrate = false;
    private static boolean beep = false;

    public static boolean isAutoFocusOn() {
        return autoFocus;
    }

    public static void setAutoFocus(boolean autoFocus) {
        CameraPreferences.autoFocus = autoFocus;
    }

    public static boolean isContinuousFocusOn() {
        return continuousFocus;
    }

    public static void setContinuousFocus(boolean continuousFocus) {
        CameraPreferences.continuousFocus = continuousFocus;
    }

    /**
     * This getter has no "is" prefix, unlike the focus getters; setInvertScan is its setter.
     */
    public static boolean invertScan() {
        return invertScan;
    }

    public static boolean isVibrateOn(){
        return vibrate;
    }

    public static boolean isBeepOn(){
        return beep;
    }

    public static void setInvertScan(boolean invertScan) {
        CameraPreferences.invertScan = invertScan;
    }

    public static String getFrontLightMode() {
        return frontLightMode;
    }

    public static boolean decode1D()        {   return decode1D;    }
    public static boolean decodeQR()        {   return decodeQR;    }
    public static boolean decodeDataMatrix(){   return decodeMatrix;}

    public static boolean copyToClipboard(){
        return copyToClipboard;
    }

    public static boolean isBulkMode(){
        return bulkMode;
    }
}
