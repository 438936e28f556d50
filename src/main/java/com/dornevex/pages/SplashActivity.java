/*
 * Runs the splash screen, which waits for two independent events before leaving: a check of any
 * stored login, and the end of a splash video. Each event sets its own flag and calls
 * performNextStep. That method moves on only when the activity is resumed and both flags are set,
 * so onResume retries it. The login reply picks the destination in nextStep: the loyalty card
 * (with any current coupon), play now, or the startup screen. Along the way it also binds and
 * starts the image target download service and sends a device information log.
 */
package com.dornevex.pages;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.volley.VolleyError;
import com.bugsense.trace.BugSenseHandler;
import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dornevex.Util;
import com.dornevex.net.API;
import com.dornevex.net.AccountService;
import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.LoginResponse;
import com.dornevex.net.json.requests.DeviceLogRequest;
import com.dornevex.net.json.requests.LoginRequest;
import com.dornevex.views.AlertDialogFragment;
import com.google.gson.Gson;
import com.dorririx.android.utils.Logger;
import com.dorririx.android.utils.StateAwareMediaPlayer;

import java.math.BigInteger;
import java.security.SecureRandom;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Startup activity for the application
 * <p/>
 * It does the following
 * Splash screen
 * Start the image target download service
 * Optionally auto login if the user already exists
 * Depending on the login result the loyalty card or play now activity is invoked
 * Otherwise the activity to create a new account or sign in is invoked
 */
public class SplashActivity extends BaseActivity
{
	/**
	 * Sends the auto-login verification in onStart; its reply sets nextStep and ends the login
	 * half of the splash.
	 */
	private AccountService accountService;

	private SurfaceView surfaceView;
	/**
	 * Created on a background thread by setupSplashVideo; released and cleared in onDestroy.
	 */
	private StateAwareMediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //Initialize BugSense crash reporting
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// Binding starts here in onCreate, before any connectivity check, so the download service
		// runs even when onStart later reports no internet.
		startUpdateService();

        surfaceView = (SurfaceView)findViewById(R.id.splash_surface);
		accountService = Century21Application.getAccountService();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// With no connection, neither the video nor the login check starts, so the two flags stay
		// false and the only way out is the dialog's button, which finishes the activity.
		if(!Util.checkInternet(this))
		{
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.error_no_internet),
					getString(R.string.error_no_internet_title),
					true,
					false,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							SplashActivity.this.finish();
						}
					});
			showDialog(dialog);
		}
		else
		{
			Handler handler = new Handler();
			// After 5000 ms a progress dialog is shown only if the activity is still resumed and
			// login has not finished. A quick login reply therefore never shows it, whatever the
			// video's state.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(SplashActivity.this.isActivityResumed() && !loginComplete)
					{
						SplashActivity.this.showProgressDialog("Logging in...");
					}
				}
			}, 5000);

			setupSplashVideo();

			final Century21Application app = Century21Application.getInstance();

			//Generate a random Temp ID
			final SecureRandom random = new SecureRandom();
			// A non-negative number below 2^130 written in base 32 (digits 0-9 and a-v, five bits
			// each), so the ID is at most 26 characters.
			final String tempID = new BigInteger(130, random).toString(32);
			app.saveTempID(tempID);

			//Get the basic network connection info
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			//Log device information
			final DeviceLogRequest logRequest = new DeviceLogRequest(System.getProperty("os.version"), Build.MODEL, networkInfo.isConnected() ? "true" : "false", networkInfo.getTypeName(), Util.getConnectionSpeed(networkInfo.getType(), networkInfo.getSubtype()), app.getTempID());
			// The device log is sent without waiting; its listeners only write to the log, so its
			// outcome never affects navigation.
			API.logDeviceInfo(this.getRequestQueue(), logSuccessListener, logErrorListener, logRequest);

			app.checkKeychainID();
			final String accessToken = app.getAccessToken();
			final String email = app.getEmail();
            final String zipCode = app.getZipCode();

			// Auto-login is tried only when both token and email are stored; zipCode is passed as
			// read, null or not.
			if(accessToken != null && email != null)
			{
                final LoginRequest loginRequest = new LoginRequest(email, accessToken, zipCode);

				accountService.verifyLogin(loginRequest, new Callback<BaseReply<LoginResponse>>()
				{
					@Override
					public void success(BaseReply<LoginResponse> loginResponseBaseReply, Response response)
					{
						// Maps the status code to a destination. Offers requested before saves the
						// card and goes to the loyalty screen, keeping the current coupon if one
						// came back; otherwise it marks the scan expired for this token. SUCCESS
						// saves the card and goes to play now. Any other code goes to startup, and
						// INVALID_TOKEN also logs out first.
						if(loginResponseBaseReply.getStatusCode() == API.ResponseCodes.USER_REQUESTED_OFFERS_BEFORE.val())
						{
                            Century21Application.getInstance().saveLoyaltyCard(loginResponseBaseReply.getResponse().loyaltycard);

							if(loginResponseBaseReply.getResponse().currentcoupon == null)
							{
								Century21Application.getInstance().saveScanExpired(accessToken);
								nextStep = NextStep.SHOW_LOYALTY;
							}
							else
							{
								coupon = loginResponseBaseReply.getResponse().currentcoupon;
								nextStep = NextStep.SHOW_LOYALTY;
							}
						}
						else if(loginResponseBaseReply.getStatusCode() == API.ResponseCodes.SUCCESS.val())
						{
                            Century21Application.getInstance().saveLoyaltyCard(loginResponseBaseReply.getResponse().loyaltycard);
							nextStep = NextStep.SHOW_PLAYNOW;
						}
						else
						{
							if(loginResponseBaseReply.getStatusCode() == API.ResponseCodes.INVALID_TOKEN.val())
							{
								logout();
							}
							else
							{
								Logger.error(LOG_TAG, "Unexpected error (" + loginResponseBaseReply.getStatusCode() + "): " + loginResponseBaseReply.getStatusMessage());
							}

							nextStep = NextStep.STARTUP;
						}

						// Reached for every status code, so even an error reply completes the
						// login half and falls back to startup.
						onLoginRequestComplete();
					}

					@Override
					public void failure(RetrofitError error)
					{
						AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.error_autologin_fail),
								getString(R.string.error_autologin_fail_title),
								true,
								false,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										SplashActivity.this.finish();
									}
								});
						showDialog(dialog);
					}
				});
			}
			else
			{
				nextStep = NextStep.STARTUP;
				onLoginRequestComplete();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A completion that arrived while the activity was not resumed returned without
		// navigating; resuming gives performNextStep another chance.
		performNextStep();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(mediaPlayer != null)
		{
			// The state-aware player is asked first whether stop is valid in its current state;
			// release runs either way.
			if(mediaPlayer.canStop())
			{
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Unbinds only when startUpdateService has set the flag.
		if(bindedToService)
		{
			unbindService(targetConnection);
		}
	}

	private void setupSplashVideo()
	{
		//If this is on the main thread, run the setup on a background thread instead
		if(Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					setupSplashVideo();
				}
			}).start();
		}
		else
		{
			mediaPlayer = new StateAwareMediaPlayer();

			//Add a callback for when the surface holder is created
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					mediaPlayer.setDisplay(holder);

					//Remove the callback so we don't get it multiple times
					holder.removeCallback(this);
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{

				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder)
				{

				}
			});

			//Add the on prepared listener
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// Playback starts only once asynchronous preparation finishes.
					mediaPlayer.start();
				}
			});

			//Check for completion
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					onSplashVideoComplete();
				}
			});

			//Check for errors
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// Completion and error both end the video half, so a playback error does not
					// block navigation. Returning true marks the error handled, which keeps
					// MediaPlayer from also calling the completion listener.
					onSplashVideoComplete();
					return true;
				}
			});

			//Set the audio stream
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			//Set the media source
			try
			{
				// Builds an android.resource URI for the raw splash resource inside this package.
				Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);
				mediaPlayer.setDataSource(this, videoUri);
			}
			catch(Exception e)
			{
				//This shouldn't happen, but just in case, go to the next step
				Logger.error(LOG_TAG, "Unable to set video source");
				// Navigation goes ahead on the main thread even when the video source cannot be
				// set, so a missing resource does not leave the splash stuck; the player, with no
				// source, is not prepared.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onSplashVideoComplete();
					}
				});
				// Returns before prepareAsync because the player has no source to prepare.
				return;
			}

			//Prep the video
			mediaPlayer.prepareAsync();
		}
	}

	private void onLoginRequestComplete()
	{
		loginComplete = true;

		performNextStep();
	}

	private void onSplashVideoComplete()
	{
		videoComplete = true;

		performNextStep();
	}

	/**
	 * Returns true when it acted on the gate. For example, with login and video both done but the
	 * activity paused it returns false, and the onResume call later navigates. UNKNOWN is replaced
	 * by STARTUP and re-evaluated once, since the gate still holds.
	 */
	private boolean performNextStep()
	{
		if(isActivityResumed() && loginComplete && videoComplete)
		{
			if(nextStep == NextStep.UNKNOWN)
			{
				Logger.error(LOG_TAG, "Unknown next step, defaulting to instructions");
				nextStep = NextStep.STARTUP;
				return performNextStep();
			}
			else if(nextStep == NextStep.SHOW_LOYALTY)
			{
				Intent intent = new Intent(this, LoyaltyCardActivity.class);
				// The coupon is sent as a Gson JSON string under
				// LoyaltyCardActivity.CURRENT_COUPON; with no coupon the extra is left out.
				if(coupon != null)
				{
					Gson gson = new Gson();
					intent.putExtra(LoyaltyCardActivity.CURRENT_COUPON, gson.toJson(coupon));
				}

				startActivity(intent);
				// Each branch finishes the splash so Back does not return to it.
				finish();
			}
			else if(nextStep == NextStep.SHOW_PLAYNOW)
			{
				Intent intent = new Intent(this, PlaynowActivity.class);
				startActivity(intent);
				finish();
			}
			else if(nextStep == NextStep.STARTUP)
			{
				Intent intent = new Intent(this, StartupActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	private enum NextStep
	{
		STARTUP,
		SHOW_LOYALTY,
		SHOW_PLAYNOW,
		UNKNOWN
	}

	/**
	 * Stays UNKNOWN until the login reply or the no-credentials branch sets it.
	 */
	private NextStep nextStep = NextStep.UNKNOWN;
	private Coupon coupon;
	private boolean loginComplete = false;
	private boolean videoComplete = false;
	private boolean bindedToService = false;

	API.SuccessListener<DeviceLogRequest> logSuccessListener = new API.SuccessListener<DeviceLogRequest>()
	{
		@Override
		public void onSuccess(DeviceLogRequest response)
		{
			if(response != null)
			{
				Log.d("DeviceLog", "Logging information successful.");
			}
		}
	};

	API.ErrorListener<DeviceLogRequest> logErrorListener = new API.ErrorListener<DeviceLogRequest>()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			Logger.error(LOG_TAG, "VolleyError: " + error.getLocalizedMessage());
		}

		@Override
		public void onRequestError(int statusCode, String statusMessage, DeviceLogRequest response)
		{
			Logger.error(LOG_TAG, "Unexpected error (" + statusCode + "): " + statusMessage);
		}
	};

	private void startUpdateService()
	{
		bindedToService = true;
		// BIND_AUTO_CREATE creates the service for the binding, and startService keeps it running
		// after onDestroy unbinds.
		Intent serviceIntent = new Intent(this, ImageTargetDownloadService.class);
		bindService(serviceIntent, targetConnection, Context.BIND_AUTO_CREATE);
		startService(serviceIntent);
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 **/
	private ServiceConnection targetConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast relies on the service returning its LocalBinder within this process; the
			// service gets the application's current image targets before start is called.
			ImageTargetDownloadService.LocalBinder binder = (ImageTargetDownloadService.LocalBinder)service;
			ImageTargetDownloadService downloadService = binder.getService();

			downloadService.setExisting(Century21Application.getInstance().getImageTargets());
			downloadService.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			//Not needed
		}
	};
}
