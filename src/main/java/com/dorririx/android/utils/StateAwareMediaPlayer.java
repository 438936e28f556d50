/*
 * Wraps MediaPlayer to track the player's lifecycle state, so callers can check whether an
 * operation is allowed before they make the call. Each lifecycle override records a state and
 * calls super. The player registers itself as its own prepared, error and completion listener,
 * updates the state on each event, and then forwards the event to the listener the caller set. The
 * can... methods map the current state to a yes or no for one operation. The state field is
 * written both by the caller's calls and by these callbacks.
 */
package com.dorririx.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * The caller's setOn...Listener calls only store a field, so this object stays the listener
 * registered with super and its state tracking is not replaced.
 */
public class StateAwareMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * END is set only by release and ERROR only by onError.
	 */
	public enum MediaPlayerState {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		COMPLETED,
		END,
		ERROR
	}
	
	private static final boolean LOG_STATE_CHANGE = false;
	private static final String LOG_TAG = "KGMediaPlayer";
	
	protected int logId = -1;
	
	/**
	 * Starts as IDLE, matching a newly built MediaPlayer.
	 */
	private MediaPlayerState state = MediaPlayerState.IDLE;

	private OnPreparedListener preparedListener;

	private OnCompletionListener completionListener;

	private OnErrorListener errorListener;

	public StateAwareMediaPlayer() {
		super();
		init();
	}

	/**
	 * Registers this object with super for all three events. reset calls this again after
	 * super.reset, so the registration holds after a reset.
	 */
	private void init() {
		super.setOnPreparedListener(this);
		super.setOnErrorListener(this);
		super.setOnCompletionListener(this);
	}

	public void setLogId(int id) {
		this.logId = id;
	}

	private void log(String messageTag, MediaPlayerState newState) {
	}
	
	@Override
	public void setDataSource(String path) throws IllegalStateException, IOException {
		log("setDataSource()", MediaPlayerState.INITIALIZED);
		// State is set after the super call, so a source that cannot be opened leaves it unchanged.
		super.setDataSource(path);
		state = MediaPlayerState.INITIALIZED;
	}
	
	/**
	 * Same order as the other overloads: the state becomes INITIALIZED only if super returns
	 * without throwing.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IllegalStateException, IOException {
		log("setDataSource()", MediaPlayerState.INITIALIZED);
		super.setDataSource(context, uri, headers);
		state = MediaPlayerState.INITIALIZED;
	}
	
	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IllegalStateException, IOException {
		log("setDataSource()", MediaPlayerState.INITIALIZED);
		super.setDataSource(fd, offset, length);
		state = MediaPlayerState.INITIALIZED;
	}
	
	@Override
	public void setDataSource(FileDescriptor fd) throws IllegalStateException, IOException {
		log("setDataSource()", MediaPlayerState.INITIALIZED);
		super.setDataSource(fd);
		state = MediaPlayerState.INITIALIZED;
	}
	
	@Override
	public void setDataSource(Context context, Uri uri) throws IllegalStateException, IOException {
		log("setDataSource()", MediaPlayerState.INITIALIZED);
		super.setDataSource(context, uri);
		state = MediaPlayerState.INITIALIZED;
	}
	
	/**
	 * Synchronous. The state is PREPARING while super.prepare runs and becomes PREPARED only if it
	 * returns. If it throws, the state stays PREPARING, and every can... check except
	 * canGetIsPlaying then returns false.
	 */
	@Override
	public void prepare() throws IllegalStateException, IOException {
		log("prepare()", MediaPlayerState.PREPARING);
		state = MediaPlayerState.PREPARING;
		super.prepare();
		log("prepare()", MediaPlayerState.PREPARED);
		state = MediaPlayerState.PREPARED;
	}
	
	/**
	 * Leaves the state at PREPARING; it moves on in onPrepared or onError when the player reports
	 * back.
	 */
	@Override
	public void prepareAsync() {
		log("prepareAsync()", MediaPlayerState.PREPARING);
		state = MediaPlayerState.PREPARING;
		super.prepareAsync();
	}
	
	@Override
	public void pause() {
		log("pause()", MediaPlayerState.PAUSED);
		state = MediaPlayerState.PAUSED;
		super.pause();
	}
	
	/**
	 * Unlike setDataSource, this sets the state before calling super, so it reads STARTED even if
	 * super.start throws. pause, stop, release and reset use the same order.
	 */
	@Override
	public void start() {
		log("start()", MediaPlayerState.STARTED);
		state = MediaPlayerState.STARTED;
		super.start();
	}
	
	@Override
	public void stop() {
		log("stop()", MediaPlayerState.STOPPED);
		state = MediaPlayerState.STOPPED;
		super.stop();
	}
	
	/**
	 * Every can... check returns false in END.
	 */
	@Override
	public void release() {
		log("release()", MediaPlayerState.END);
		state = MediaPlayerState.END;
		super.release();
	}
	
	/**
	 * Sets IDLE, then calls init after super.reset so this object is registered as the listener
	 * again.
	 */
	@Override
	public void reset() {
		log("reset()", MediaPlayerState.IDLE);
		state = MediaPlayerState.IDLE;
		super.reset();
		init();
	}

	/**
	 * Updates the state before forwarding, so the caller's listener already sees PREPARED from
	 * getState.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		log("onPrepared()", MediaPlayerState.PREPARED);
		state = MediaPlayerState.PREPARED;
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		log("onCompletion()", MediaPlayerState.COMPLETED);
		// MediaPlayer also calls this after an unhandled error: the player stays in ERROR then.
		if (state != MediaPlayerState.ERROR) {
			state = MediaPlayerState.COMPLETED;
		}
		if (completionListener != null) {
			completionListener.onCompletion(mp);
		}
	}

	/**
	 * Returns whatever the caller's listener returns, so a listener that returns true reports the
	 * error as handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		log("onError()", MediaPlayerState.ERROR);
		state = MediaPlayerState.ERROR;
		// Returning false lets MediaPlayer go on to call onCompletion, which keeps ERROR.
		return errorListener != null? errorListener.onError(mp, what, extra) : false;
	}

	/**
	 * Only stores the listener for onPrepared to forward to; passing null stops forwarding. The
	 * completion and error setters work the same way.
	 */
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.completionListener = listener;
	}
	
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		this.errorListener = listener;
	}

	/**
	 * Reflects only calls made through this class and the callbacks it receives.
	 */
	public MediaPlayerState getState(){
		return state;
	}

    /**
     * True in PREPARED, STARTED, PAUSED, STOPPED and COMPLETED, so calling stop from STOPPED is
     * allowed.
     */
    public boolean canStop() {
        switch (state) {
            case INITIALIZED:
                return false;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return false;
            case ERROR:
                return false;
            case END:
                return false;
        }
        // The switch covers all ten constants, so no state reaches this return; the compiler needs
        // it.
        return false;
    }

    /**
     * True in PREPARED, STARTED, PAUSED and COMPLETED, but not in STOPPED. For example, after stop
     * canStart is false while canPrepare is true, and a prepare brings the state back to PREPARED.
     */
    public boolean canStart() {
        switch (state) {
            case INITIALIZED:
                return false;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return false;
            case COMPLETED:
                return true;
            case IDLE:
                return false;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    /**
     * Differs from canStart only in PREPARED, where it returns false.
     */
    public boolean canPause(){
        switch (state) {
            case INITIALIZED:
                return false;
            case PREPARING:
                return false;
            case PREPARED:
                return false;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return false;
            case COMPLETED:
                return true;
            case IDLE:
                return false;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    /**
     * Returns true in the same states as canStart.
     */
    public boolean canSeek(){
        switch (state) {
            case INITIALIZED:
                return false;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return false;
            case COMPLETED:
                return true;
            case IDLE:
                return false;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    /**
     * Returns true in the same states as canStop.
     */
    public boolean canGetDuration(){
        switch (state) {
            case INITIALIZED:
                return false;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return false;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    /**
     * True in every state except PREPARING, ERROR and END, so IDLE and INITIALIZED also return
     * true. canSetVolume, canGetVideoHeight and canGetVideoWidth use the same mapping.
     */
    public boolean canGetCurrentPosition(){
        switch (state) {
            case INITIALIZED:
                return true;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return true;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    /**
     * Unlike the other checks, this returns true in PREPARING; false only in ERROR and END.
     */
    public boolean canGetIsPlaying(){
        switch (state) {
            case INITIALIZED:
                return true;
            case PREPARING:
                return true;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return true;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    public boolean canSetVolume(){
        switch (state) {
            case INITIALIZED:
                return true;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return true;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    public boolean canGetVideoHeight(){
        switch (state) {
            case INITIALIZED:
                return true;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return true;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    public boolean canGetVideoWidth(){
        switch (state) {
            case INITIALIZED:
                return true;
            case PREPARING:
                return false;
            case PREPARED:
                return true;
            case STARTED:
                return true;
            case PAUSED:
                return true;
            case STOPPED:
                return true;
            case COMPLETED:
                return true;
            case IDLE:
                return true;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }

    /**
     * True only in INITIALIZED and STOPPED. From PREPARED, STARTED, PAUSED or COMPLETED, stop must
     * come first.
     */
    public boolean canPrepare(){
        switch (state) {
            case INITIALIZED:
                return true;
            case PREPARING:
                return false;
            case PREPARED:
                return false;
            case STARTED:
                return false;
            case PAUSED:
                return false;
            case STOPPED:
                return true;
            case COMPLETED:
                return false;
            case IDLE:
                return false;
            case ERROR:
                return false;
            case END:
                return false;
        }
        return false;
    }
}
