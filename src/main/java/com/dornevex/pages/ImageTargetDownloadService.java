/*
 * Downloads image target files in a bound service. start asks the server for the target list; when
 * it answers, each listed target whose name is unknown or whose version is higher than the one
 * given to setExisting gets two byte requests, one for its XML URL and one for its dat URL,
 * tracked as a TargetDownload in a shared set. Every finished file, success or error, re-checks
 * isDone, and the listener from setListener hears once the list has answered and every pair has
 * finished; a failed list also notifies it. setExisting and setListener are read later, so they
 * belong before start.
 */
package com.dornevex.pages;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.dornevex.Century21Application;
import com.dornevex.net.API;
import com.dornevex.net.json.replies.ImageTarget;
import com.dornevex.net.json.requests.TargetsRequest;
import com.dorririx.android.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ImageTargetDownloadService extends Service {
    public static final String LOG_TAG = "ImgTrgtDwnld";

    private RequestQueue requestQueue;
    /**
     * Single outside listener for the whole update, distinct from the per-file listener built in
     * targetSuccessListener.
     */
    private DownloadCompleteListener listener;
    /**
     * Set by start; together with targetsAnswered it gates isDone, so an empty set before any
     * answer is not read as done.
     */
    private boolean downloadsStarted = false;
    /**
     * Set when the target list request has answered, with the list or with an error.
     */
    private boolean targetsAnswered = false;

    /**
     * One entry per target queued for download; the set compares by identity, since TargetDownload
     * has no equals of its own. onCreate replaces the set.
     */
    private Set<TargetDownload> targetDownloads = new HashSet<ImageTargetDownloadService.TargetDownload>();
    /**
     * Keyed by target name; a later entry with the same name replaces an earlier one.
     */
    private HashMap<String, ImageTarget> existingTargets = new HashMap<String, ImageTarget>();

    private API.SuccessListener<ImageTarget[]> targetSuccessListener = new API.SuccessListener<ImageTarget[]>() {
        @Override
        public void onSuccess(ImageTarget[] response) {
            // Set before the check at the end so isDone can report true in this same call.
            targetsAnswered = true;
            if (response != null) {
                HashSet<ImageTarget> needsUpdate = new HashSet<ImageTarget>();
                for (ImageTarget target : response) {
                    ImageTarget match = existingTargets.get(target.getName());
                    // Example: existing version 2 and listed version 3 queues the target, listed 2
                    // or 1 is skipped, and a name not in the map is always queued.
                    if (match == null || (match != null && target.getVersion() > match.getVersion())) {
                        needsUpdate.add(target);
                    }
                }

                // Shared by every Download in this batch; each finished file calls it, and it
                // passes the notice on only when isDone is true.
                DownloadCompleteListener listener = new DownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete() {
                        if (isDone()) {
                            notifyComplete();
                        }
                    }
                };

                // If nothing needs an update, no request is queued and the check below reports
                // the update complete.
                for (ImageTarget target : needsUpdate) {
                    TargetDownload download = new TargetDownload(target, listener);

                    targetDownloads.add(download);
                    // The Download serves as both success and error listener, so either outcome
                    // marks that file done.
                    ByteArrayRequest xmlRequest = new ByteArrayRequest(target.getXmlUrl(),
                            download.getXmlDownload(), download.getXmlDownload());
                    requestQueue.add(xmlRequest);

                    ByteArrayRequest datRequest = new ByteArrayRequest(target.getDatUrl(),
                            download.getDatDownload(), download.getDatDownload());
                    requestQueue.add(datRequest);
                }
            }
            // With nothing queued this reports completion right away; with requests queued, the
            // per-file listener reports it as the files finish.
            if (isDone()) {
                notifyComplete();
            }
        }
    };

    private API.ErrorListener<ImageTarget[]> targetErrorListener = new API.ErrorListener<ImageTarget[]>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error(LOG_TAG, "Volley Error: (" + error.getClass().getName() + "): " + error.getLocalizedMessage());
            // A failed list ends the update with nothing downloaded.
            targetsAnswered = true;
            notifyComplete();
        }

        @Override
        public void onRequestError(int errorCode, String errorMsg, ImageTarget[] response) {
            Logger.error(LOG_TAG, "Unknown error: (" + errorCode + "): " + errorMsg);
            targetsAnswered = true;
            notifyComplete();
        }
    };

    /**
     * GET by default; the body bytes are returned unchanged, with the cache entry built from the
     * response headers.
     */
    public static class ByteArrayRequest extends Request<byte[]> {

        Response.Listener<byte[]> listener;

        public ByteArrayRequest(String url,
                Response.Listener<byte[]> listener,
                Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.listener = listener;
        }

        public ByteArrayRequest(int method,
                String url,
                Response.Listener<byte[]> listener,
                Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            listener.onResponse(response);
        }
    }

    /**
     * Result of one file request. isDone becomes true and the listener is called on success or on
     * error, but only success stores data, so getData stays null after an error.
     */
    public class Download implements Response.Listener<byte[]>, Response.ErrorListener {

        private byte[] data;
        private boolean isDone = false;
        private DownloadCompleteListener listener;

        /**
         * With no listener, the download still records its result but tells nobody when it
         * finishes.
         */
        public Download(){

        }

        public Download(DownloadCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            isDone = true;

            if (listener != null) {
                listener.onDownloadComplete();
            }
        }

        @Override
        public void onResponse(byte[] response) {
            isDone = true;
            data = response;

            if (listener != null) {
                listener.onDownloadComplete();
            }
        }

        public boolean isDone() {
            return isDone;
        }

        public byte[] getData() {
            return data;
        }

    }

    /**
     * Pairs the XML and dat downloads of one target; isComplete means both finished, not that both
     * succeeded, so callers check each getData for null.
     */
    public class TargetDownload {
        private ImageTarget imageTarget;
        private Download xmlDownload;
        private Download datDownload;

        public TargetDownload(ImageTarget target, DownloadCompleteListener listener) {
            imageTarget = target;
            xmlDownload = new Download(listener);
            datDownload = new Download(listener);
        }

        public ImageTarget getImageTarget() {
            return imageTarget;
        }

        public Download getXmlDownload() {
            return xmlDownload;
        }

        public Download getDatDownload() {
            return datDownload;
        }

        public boolean isComplete() {
            return xmlDownload.isDone() && datDownload.isDone();
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns this running instance, so a caller bound in the same process calls its methods
         * directly.
         */
        ImageTargetDownloadService getService() {
            return ImageTargetDownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // A new binder for each bind, each pointing to the same service.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        // The queue made here serves both the list request and every file request.
        targetDownloads = new HashSet<ImageTargetDownloadService.TargetDownload>();
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the service; onCreate makes a new queue.
        requestQueue.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // ignored.
        return START_STICKY;
    }

    public boolean hasStarted() {
        return downloadsStarted;
    }

    /**
     * Marked started before the request is sent; isDone also waits for the list to answer.
     */
    public void start() {
        downloadsStarted = true;
        // The temp ID held by the application object goes into the TargetsRequest.
        TargetsRequest request = new TargetsRequest(Century21Application.getInstance().getTempID());
        API.getTargets(requestQueue, targetSuccessListener, targetErrorListener, request);
    }

    /**
     * False until the target list has answered. After that it is true when every queued pair is
     * complete, including when none were queued.
     */
    public boolean isDone() {
        if (downloadsStarted && targetsAnswered) {
            // Failed files count as complete here, so done means finished, not successful.
            for (TargetDownload download : targetDownloads) {
                if (!download.isComplete()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void setExisting(ImageTarget[] existingTargets) {
        // A null array is ignored; the map is read when the list answers, so entries added after
        // that do not affect this update.
        if (existingTargets != null) {
            for (ImageTarget target : existingTargets) {
                this.existingTargets.put(target.getName(), target);
            }
        }
    }

    public void setListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    private void notifyComplete() {
        // Without a listener the notice is dropped and never repeated, so setListener must come
        // before completion.
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }

    public TargetDownload[] getUpdatedTargets() {
        // A snapshot of the set in no particular order, including pairs whose files failed.
        TargetDownload[] downloads = new TargetDownload[targetDownloads.size()];
        return targetDownloads.toArray(downloads);
    }

    /**
     * Used both per file inside this service and for the overall notice to the outside listener.
     */
    public interface DownloadCompleteListener {
        public void onDownloadComplete();
    }

}
