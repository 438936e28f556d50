/*
 * Runs the discount screen: an optional intro video, then a gauge fade-in, then either the
 * coupon's discount with a scannable barcode or a wait for the redeem button. onCreate reads the
 * coupon from the intent and sets two flags, playVideoAtStart and playValueAnimationAtStart.
 * onResume either shows a thanks dialog or goes straight to onThanksDialogDismissed. That method
 * either starts the video or calls onVideoComplete, which scales the gauge and runs
 * playStartAnimation. When the animation ends, redeemCoupon runs or the redeem button is wired.
 * redeemCoupon calls showBarcode, which draws the code and slides the barcode panel in.
 */
package com.dornevex.pages.discount;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dornevex.Util;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.pages.BaseActivity;
import com.dornevex.pages.LoyaltyCardActivity;
import com.dornevex.pages.StartupActivity;
import com.dornevex.views.AlertDialogFragment;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.dorririx.android.utils.Conversions;
import com.dorririx.android.utils.Logger;
import com.dorririx.android.utils.StateAwareMediaPlayer;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Portrait is forced until a barcode is shown. showBarcode then unlocks sensor rotation, and
 * orientation changes are handled in onConfigurationChanged.
 */
public class DiscountActivity extends BaseActivity
{
	public static final String ARGS_IS_PREV_COUPON = "ARG_PrevCoupon";
	public static final String ARGS_COUPON = "ARG_Coupon";

	private DiscountGaugeView discountView;
	private boolean onSignupScreen = false;
	private Coupon coupon;
	private LaserAnimationImageView laserView;
	private ViewGroup discountLayout;
	private RelativeLayout discountMainLayout;
	private ViewGroup redeemLayout;
	private Button redeemButton;
	private TextView barcodeText;
	private ImageView barcode;
	private ViewGroup barcodeLayout;
	private TextView barcodeDetails;
	private ImageView barcodeInfo;
	/**
	 * Barcode bitmap sizes for each orientation. Zero means the size has not been computed yet;
	 * once set, a size is reused for later redraws in that orientation.
	 */
	private int barcodeLayoutLandscapeWidth;
	private int barcodeLayoutLandscapeHeight;
	private int barcodeLayoutPortraitWidth;
	private int barcodeLayoutPortraitHeight;
	/**
	 * Pixels the barcode panel travels past its rest position: it starts this far below its own
	 * height and overshoots upward by the same amount before settling.
	 */
	private static final int EXTRA_TRANSLATE = 30;
	private boolean isLandscape = false;
	private StateAwareMediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	/**
	 * True until onThanksDialogDismissed first runs. Later calls skip the video and the start
	 * animation and only refresh the gauge text and the laser.
	 */
	private boolean isFirstStart = true;
	/**
	 * Set once in onCreate. It is false only when a signed-in user arrives with a recovered
	 * coupon.
	 */
	private boolean playVideoAtStart;
	/**
	 * True only for a recovered coupon with an access token. When the start animation ends, it
	 * chooses between redeeming at once and waiting for the redeem button.
	 */
	private boolean playValueAnimationAtStart;
	/**
	 * Display width in pixels. It is compared against the gauge's computed width to choose scale
	 * factors and laser dimensions.
	 */
	private int windowWidth;
	private static final int LASER_OFFSET = 80;
	private static final int ANIMATION_DURATION = 1500;
	private static final int REGISTER_STATUS_CODE = 0xBEEF;
	/**
	 * Set in onCreate when an access token exists and the keychain check passes. onResume clears
	 * it so the dialog appears once.
	 */
	private boolean showThanksDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// FLAG_SECURE stops screenshots and capture of the window, and keeps its content off
		// displays that are not secure. It is applied before the content view is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
		                     WindowManager.LayoutParams.FLAG_SECURE);

		super.onCreate(savedInstanceState);
		// set portrait orientation as default
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		boolean isRecoveredCoupon = false;

		// The coupon arrives as a Gson JSON string under ARGS_COUPON. Without extras, coupon stays
		// null and the screen runs in its no-coupon mode.
		Bundle args = getIntent().getExtras();
		if (args != null)
		{
			if (args.containsKey(ARGS_COUPON))
			{
				coupon = new Gson().fromJson(args.getString(ARGS_COUPON), Coupon.class);
			}
			isRecoveredCoupon = args.getBoolean(ARGS_IS_PREV_COUPON, false);
		}

		setContentView(R.layout.activity_discount);

		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		discountMainLayout = (RelativeLayout) findViewById(R.id.discount_mainlayout);
		discountLayout = (ViewGroup) findViewById(R.id.discount_discountLayout);
		surfaceView = (SurfaceView) findViewById(R.id.discount_surface);
		discountView = (DiscountGaugeView) findViewById(R.id.discount_circularProgress);
		redeemLayout = (ViewGroup) findViewById(R.id.discount_redeemLayout);
		barcodeLayout = (ViewGroup) findViewById(R.id.discount_barcodeLayout);
		barcode = (ImageView) findViewById(R.id.discount_barcode);
		barcodeText = (TextView) findViewById(R.id.discount_barcodeText);
		barcodeInfo = (ImageView) findViewById(R.id.discount_info);
		barcodeDetails = (TextView) findViewById(R.id.discount_barcodeDetails);
		redeemButton = (Button) findViewById(R.id.discount_redeemButton);

		getActionbarScan().setVisibility(View.VISIBLE);
		getActionbarCard().setVisibility(View.VISIBLE);
		getActionbarTitleImage().setVisibility(View.VISIBLE);
		// Opening the loyalty card passes the current coupon along, re-encoded as JSON, and
		// finishes this screen.
		getActionbarCard().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// make intent
				Intent intent = new Intent(DiscountActivity.this, LoyaltyCardActivity.class);
				if (coupon != null)
				{
					intent.putExtra(LoyaltyCardActivity.CURRENT_COUPON, new Gson().toJson(coupon));
				}

				// start loyalty card activity and end this activity
				startActivity(intent);
				finish();
			}
		});
		// decide on window width to adapt views
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13; older devices fall back to the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			windowWidth = size.x;
		}
		else
		{
			windowWidth = display.getWidth();
		}

		// hide discount layout until the start animation fades it in
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			discountLayout.setAlpha(0);
		}
		else
		{
			// View.setAlpha does not exist before API 11, so a zero-length nineoldandroids
			// animation sets alpha to 0 instead.
			ObjectAnimator discountAlphaAnimator = ObjectAnimator
					.ofFloat(discountLayout, "alpha", new float[]{0, 0});
			discountAlphaAnimator.setDuration(0);
			discountAlphaAnimator.start();
		}

		barcodeInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				barcodeInfoClicked();
			}
		});

		String accessToken = Century21Application.getInstance()
		                                         .getAccessToken();
		// Both a token and a coupon are needed to skip the video. Every other case plays the video
		// and waits for the redeem button.
		if (accessToken != null && coupon != null)
		{
			if (isRecoveredCoupon)
			{
				// don't start video
				playVideoAtStart = false;
				// directly show discount
				playValueAnimationAtStart = true;
			}
			else
			{
				// play video
				playVideoAtStart = true;

				// don't play animation but await redeem button click
				playValueAnimationAtStart = false;
			}
		}
		else
		{
			playVideoAtStart = true;
			playValueAnimationAtStart = false;
		}

		if (accessToken != null && Century21Application.getInstance().checkKeychainID())
		{
			showThanksDialog = true;
		}

	}

	/**
	 * Landscape hides the gauge and the laser so the barcode can fill the screen. In either
	 * orientation, the barcode is redrawn at that orientation's cached size if a coupon exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			isLandscape = true;
			discountView.setVisibility(View.GONE);
			if (laserView != null)
			{
				laserView.setVisibility(View.GONE);
			}
		}
		else
		{
			isLandscape = false;
			discountView.setVisibility(View.VISIBLE);
			if (laserView != null)
			{
				laserView.setVisibility(View.VISIBLE);
			}
		}

		if (coupon != null)
		{
			showBarcode();
		}
	}

	/**
	 * The dialog's message embeds the coupon's end date as "MM.dd.yy hh:mm aa". Dismissing it
	 * continues the start sequence through onThanksDialogDismissed.
	 */
	private void showThanksDialog()
	{
		String title = getString(R.string.dialog_thanks);
		String msg;

		try
		{
			SimpleDateFormat format = new SimpleDateFormat("MM.dd.yy hh:mm aa");
			String formatted = format.format(Util.parseRFC3339Date(coupon.getEndDate()));
			msg = getString(R.string.dialog_return_msg, formatted);
		}
		catch (Exception e)
		{
			// Any failure while parsing or formatting falls back to the current time, including a
			// null coupon or a missing end date.
			SimpleDateFormat format = new SimpleDateFormat("MM.dd.yy hh:mm aa");
			String formatted = format.format(new Date());
			msg = getString(R.string.dialog_return_msg, formatted);
		}

		View content = getLayoutInflater().inflate(R.layout.dialog_thankyou, null, false);
		TextView msgView = (TextView) content.findViewById(R.id.dialog_msg);
		msgView.setText(msg);

		TextView titleView = (TextView) content.findViewById(R.id.dialog_title);
		titleView.setText(Html.fromHtml("<b>" + title + "</b>"));

		AlertDialogFragment dialog = AlertDialogFragment.newInstance(content , true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				onThanksDialogDismissed();
			}
		});

		showDialog(dialog);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Exactly one of two paths starts the sequence here: the thanks dialog, whose button calls
	 * onThanksDialogDismissed, or a direct call to that method.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (showThanksDialog)
		{
			showThanksDialog = false;
			showThanksDialog();
		}
		else
		{
			onThanksDialogDismissed();
		}
	}

	/**
	 * Leaving the foreground finishes the activity, so each visit restarts from onCreate with
	 * isFirstStart true.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// stop is called only when the player's state allows it, because MediaPlayer rejects stop
		// in some states. release always follows, and the field is nulled.
		if (mediaPlayer != null)
		{
			if (mediaPlayer.canStop())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		onSignupScreen = false;

		// On a successful registration result, the returned coupon replaces the current one and is
		// redeemed at once. Any other result goes to the base class.
		if (requestCode == REGISTER_STATUS_CODE && resultCode == Activity.RESULT_OK)
		{
			String rawCoupon = data.getExtras().getString(ARGS_COUPON);
			coupon = new Gson().fromJson(rawCoupon, Coupon.class);
			redeemCoupon();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The first call starts the video or, when the video is skipped, goes straight to
	 * onVideoComplete. Later calls only hide the video surface, reset the gauge text, and restart
	 * the laser in portrait.
	 */
	private void onThanksDialogDismissed()
	{
		if (isFirstStart)
		{
			isFirstStart = false;
			if (playVideoAtStart)
			{
				// play intro video
				setupVideo();
			}
			else
			{
				onVideoComplete();
			}
		}
		else
		{
			surfaceView.setVisibility(View.GONE);
			if (!playValueAnimationAtStart)
			{
				discountView.setText(getResources().getString(R.string.discount_no_coupon_msg));
			}
			else
			{
				discountView.setText("");
			}
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				startLaserAnimation();
			}
		}
	}

	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * When called on the main thread, it shows the surface and then re-enters itself on a new
	 * thread. The second pass, off the main thread, builds and prepares the player. Each
	 * completion or error leads to onVideoComplete.
	 */
	private void setupVideo()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				surfaceView.setVisibility(View.VISIBLE);
			}
		});

		// prepare the player off the main thread
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					setupVideo();
				}
			}).start();
		}
		else
		{
			// The player is attached to the surface only once the surface exists. The callback
			// removes itself after the first surfaceCreated.
			mediaPlayer = new StateAwareMediaPlayer();

			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					mediaPlayer.setDisplay(holder);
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

			// Returning true marks the error as handled, so the completion listener is not called
			// for it; playback is skipped through onVideoComplete.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
				{
					onVideoComplete();
					return true;
				}
			});

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// prepareAsync below triggers this listener, which starts playback once the
					// player is ready.
					mediaPlayer.start();
				}
			});

			// continue with the discount animation on completion
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					onVideoComplete();
				}
			});

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try
			{
				// setup video
				Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.discountintro);
				// The video is loaded as a raw resource through an android.resource URI built from
				// the package name and resource id.
				mediaPlayer.setDataSource(this, video);
			}
			catch (Exception e)
			{
				Logger.error(LOG_TAG, "Unable to set video source");
				// The video is skipped on the UI thread, and the player, with no source, is not
				// prepared.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onVideoComplete();
					}
				});
				return;
			}

			// Preparation is asynchronous, and playback begins in onPrepared.
			mediaPlayer.prepareAsync();
		}
	}

	/**
	 * Requires a non-null coupon. The coupon's terms text has each occurrence of a placeholder
	 * string resource replaced by its end date, or by the current time if parsing fails.
	 */
	private void barcodeInfoClicked()
	{
		// make dialog
		View content = getLayoutInflater().inflate(R.layout.dialog_code_info, null, false);
		TextView title = (TextView) content.findViewById(R.id.dialog_title);
		TextView msg = (TextView) content.findViewById(R.id.dialog_msg);

		title.setText(Html.fromHtml("<b>Terms and Conditions</b>"));
		title.setTypeface(title.getTypeface(), Typeface.BOLD);

		String termsAndConditions = coupon.getTermsAndConditions();

		try
		{
			SimpleDateFormat format = new SimpleDateFormat("MM.dd.yy hh:mm aa");
			String formatted = format.format(Util.parseRFC3339Date(coupon.getEndDate()));
			termsAndConditions = termsAndConditions.replace(
					getString(R.string.discount_terms_replace_string), formatted);

		}
		catch (Exception e)
		{
			SimpleDateFormat format = new SimpleDateFormat("MM.dd.yy hh:mm aa");
			String formatted = format.format(new Date());
			termsAndConditions = termsAndConditions.replace(
					getString(R.string.discount_terms_replace_string), formatted);
		}

		msg.setText(termsAndConditions);

		// display dialog
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(content, true);
		showDialog(dialog);
	}

	/**
	 * Must run on the UI thread, because it changes views; other threads get a
	 * CalledFromWrongThreadException.
	 */
	private void onVideoComplete()
	{
		// guard
		if (!isUiThread())
		{
			throw new CalledFromWrongThreadException("Must be from ui thread");
		}

		surfaceView.setVisibility(View.GONE);

		// check if we need to offset width because too big, then stretch to fill screen a bit
		float mainWidth;
		if (discountView.outerCircle.dimensions == null)
		{
			mainWidth = 0;
		}
		else
		{
			// The compared width is the outer circle's width minus 325 plus the view width. A null
			// dimensions object yields 0, which skips scaling.
			mainWidth = discountView.outerCircle.dimensions.width() - 325 +
			            discountView.getWidth();
		}
		if (mainWidth > windowWidth)
		{
			// Worked example: with a window 800 wide and mainWidth 1000, the scale is 0.8 + 0.035
			// = 0.835. With a window of 720 or less, the plain ratio is used: 720/900 = 0.8. Wider
			// windows add 0.1, so 1080/1200 becomes 1.0.
			if (windowWidth == 800 || windowWidth == 768)
			{
				discountView.outerCircle.scaleFactor = ((float) windowWidth / mainWidth) +
				                                       0.035f;
				discountView.progressText.scaleFactor = ((float) windowWidth / mainWidth) +
				                                        0.035f;
				discountView.invalidate();
			}
			else if (windowWidth <= 720)
			{
				discountView.outerCircle.scaleFactor = (float) windowWidth / mainWidth;
				discountView.progressText.scaleFactor = (float) windowWidth / mainWidth;
				discountView.invalidate();
			}
			else
			{
				discountView.outerCircle.scaleFactor = ((float) windowWidth / mainWidth) +
				                                       0.1f;
				discountView.progressText.scaleFactor = ((float) windowWidth / mainWidth) +
				                                        0.1f;
				discountView.invalidate();
			}
		}

		// then play discount animation
		if (!playValueAnimationAtStart)
		{
			// With no value animation pending, the gauge shows the no-coupon prompt. Otherwise its
			// text is cleared for the discount.
			discountView.setText(getResources().getString(R.string.discount_no_coupon_msg));
		}
		else
		{
			discountView.setText("");
		}

		playStartAnimation();
	}

	/**
	 * The text alpha starts at 0 so the discount text can fade in after the layout.
	 */
	private void playStartAnimation()
	{
		if (coupon != null)
		{
			discountView.setCoupon(coupon);
			discountView.findBestTextSize();
		}

		discountView.setTextAlpha(0);

		ObjectAnimator discountAlphaAnimator = ObjectAnimator
				.ofFloat(discountLayout, "alpha", new float[]{0, 1});
		discountAlphaAnimator.setDuration(750);

		ObjectAnimator outerScaleAnimator = ObjectAnimator
				.ofFloat(discountView, "outerScale", new float[]{0, 1});
		ObjectAnimator outerFillStartAnimator = ObjectAnimator
				.ofFloat(discountView, "outerFillStart", new float[]{0, 0});
		ObjectAnimator outerFillEndAnimator = ObjectAnimator
				.ofFloat(discountView, "outerFillEnd", new float[]{360, 360});
		ObjectAnimator outerWidthAnimator = ObjectAnimator
				.ofFloat(discountView, "outerWidth", new float[]{0, Conversions.dpToPx(
						getBaseContext(), 26)});

		AnimatorSet fillOuterAnimation = new AnimatorSet();
		fillOuterAnimation.play(outerScaleAnimator)
		                  .with(outerWidthAnimator)
		                  .with(outerFillStartAnimator)
		                  .with(outerFillEndAnimator);

		ObjectAnimator showTextAnimator = ObjectAnimator
				.ofFloat(discountView, "textAlpha", new float[]{0, 1});
		showTextAnimator.setDuration(500);

		AnimatorSet showDiscountAnimation = new AnimatorSet();
		showDiscountAnimation.setDuration(750);
		showDiscountAnimation.play(showTextAnimator);

		// fillOuterAnimation gets its duration and delay here but is not added to
		// startingAnimation.
		fillOuterAnimation.setDuration(ANIMATION_DURATION);
		fillOuterAnimation.setStartDelay(750);
		// This 500 ms overrides the 750 ms set earlier, so the layout fade lasts 500 ms.
		discountAlphaAnimator.setDuration(500);

		// run animations
		AnimatorSet startingAnimation = new AnimatorSet();
		// Sequence: the layout fades in over 500 ms, then showDiscountAnimation runs. Its set-wide
		// 750 ms duration overrides the text animator's own 500 ms.
		startingAnimation.play(showDiscountAnimation)
		                 .after(discountAlphaAnimator);

		startingAnimation.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				onAnimationDone();
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				onAnimationDone();
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{
			}

			// It runs on both end and cancel, so the screen moves on even if the animation is
			// interrupted.
			private void onAnimationDone()
			{
				if (playValueAnimationAtStart)
				{
					redeemCoupon();
				}
				else
				{
					// start laser animation
					startLaserAnimation();
					redeemButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							redeemClicked();
						}
					});
				}
			}

		});

		startingAnimation.start();
	}

	/**
	 * The inner arc sweeps from 0 to a fill in degrees. For example, a gauge value of 25 gives 25
	 * × 360 / 100 = 90 degrees. Without a coupon the arc is a full 360.
	 */
	private ObjectAnimator getProgressValueAnimation()
	{
		float fill = 360f;

		// if have coupon, fill is coupon used
		if (coupon != null)
		{
			fill = ((float) coupon.getGaugeAnimate() * 360f) / 100f;
		}

		ObjectAnimator discountAnimator = ObjectAnimator
				.ofFloat(discountView, "innerFillEnd", new float[]{0, fill});
		discountAnimator.setInterpolator(new DecelerateInterpolator());
		discountAnimator.setDuration(1000);

		return discountAnimator;
	}

	/**
	 * Any previous laser view is removed first, so at most one is in the layout. The laser's
	 * percentage is the coupon's gauge value, or 100 without a coupon.
	 */
	private void startLaserAnimation()
	{
		if (laserView != null)
		{
			discountMainLayout.removeView(laserView);
			laserView = null;
		}

		int amout = 100;
		if (coupon != null)
		{
			amout = coupon.getGaugeAnimate();
		}

		laserView = new LaserAnimationImageView(getApplicationContext());
		laserView.setPercentAnimation(amout);

		// With a value of 0, the view is added but its frame animation is not started.
		if (amout != 0)
		{
			// Thread.run executes this body synchronously on the calling thread, so the views are
			// added on the UI thread before the method returns.
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					CircularProgressView.Circle outerCircle = discountView.outerCircle;

					laserView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					float mainWidth;
					if (outerCircle.dimensions == null)
					{
						mainWidth = 0;
					}
					else
					{
						mainWidth = outerCircle.dimensions.width() - 325 + discountView
								.getWidth();
					}
					// When the gauge's computed width exceeds the window, the laser uses fixed
					// offsets of 10 and 0. Otherwise it aligns with the gauge's left and top
					// padding.
					if (mainWidth > windowWidth)
					{
						laserView
								.setDimensions(windowWidth, windowWidth, 10, 0);
					}
					else
					{
						laserView
								.setDimensions(windowWidth, windowWidth, discountView.getPaddingLeft(), discountView
										.getPaddingTop());
					}
					discountMainLayout.addView(laserView);
					// The laser's background must be an AnimationDrawable, or this cast fails.
					AnimationDrawable frameAnimation = (AnimationDrawable) laserView
							.getBackground();
					frameAnimation.start();
				}
			};

			t.run();
		}
		else
		{
			discountMainLayout.addView(laserView);
		}
	}

	/**
	 * It switches the gauge to discount mode and shows the barcode. The laser restarts only in
	 * portrait, because landscape hides it.
	 */
	private void redeemCoupon()
	{
		// without a coupon there is no discount or barcode to show
		if (coupon == null)
		{
			return;
		}

		// show the coupon's discount
		discountView.setCoupon(coupon);
		discountView.enterDiscountShowMode();

		if (getResources().getConfiguration()
		                  .orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			startLaserAnimation();
		}

		showBarcode();
	}

	private boolean isSignedUp()
	{
		return Century21Application.getInstance()
		                           .getAccessToken() != null;
	}

	/**
	 * Without an access token, redeeming is refused. The dialog's button logs out and returns to
	 * the startup screen.
	 */
	private void redeemClicked()
	{
		if (isSignedUp())
		{
			redeemCoupon();
		}
		else
		{
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.error_faulty_register), true,
			                                                             new DialogInterface.OnClickListener() {
				                                                             @Override
				                                                             public void onClick(DialogInterface dialogInterface, int which) {
					                                                             // log out
					                                                             logout();

					                                                             // make intent
					                                                             Intent intent = new Intent(DiscountActivity.this, StartupActivity.class);

					                                                             // start startup activity and end this activity
					                                                             startActivity(intent);
					                                                             finish();
				                                                             }
			                                                             }
			                                                            );

			showDialog(dialog);
		}
	}

	/**
	 * Requires a non-null coupon with a barcode. It also unlocks rotation, so the barcode can be
	 * viewed in landscape.
	 */
	private void showBarcode()
	{
		// allow rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// wait until the layout has been measured
		if (barcodeLayout.getMeasuredHeight() == 0 && barcodeLayout.getMeasuredWidth() == 0)
		{
			// Before the first measure pass, the work is deferred to the next pre-draw. That draw
			// is cancelled by returning false, and the done flag stops a second rerun while the
			// listener is still attached.
			barcodeLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				boolean done = false;

				@Override
				public boolean onPreDraw()
				{
					ViewTreeObserver obs = barcodeLayout.getViewTreeObserver();
					if (obs.isAlive())
					{
						obs.removeOnPreDrawListener(this);
					}
					if (!done)
					{
						showBarcode();
						done = true;
						return false;
					}
					return true;
				}
			});
			return;
		}

		// set code
		String code = coupon.getBarCode();
		String oCode = code;
		// split code into parts of 3 starting from the last character
		StringBuilder sBuilder = new StringBuilder(code);
		// Spaces are inserted every three characters counted from the end, so the first group may
		// be short. "1234567" becomes "1 234 567", and "123456" becomes "123 456" with no leading
		// space.
		for (int i = sBuilder.length() - 3; i > 0; i -= 3)
		{
			sBuilder.insert(i, " ");
		}
		code = sBuilder.toString();
		barcodeText.setText(code);

		if (isLandscape)
		{
			barcodeText.setTextSize(36);
		}
		else
		{
			barcodeText.setTextSize(28);
		}

		// create barcode
		char cCode = Util.generateCheckSumC(oCode);
		oCode = oCode + cCode;
		char kCode = Util.generateCheckSumK(oCode);
		oCode = oCode + kCode;

		String codWrite = "*" + oCode + "*";

		try
		{
			Bitmap bitmap = Util.encodeAsBitmap(codWrite);

			// set barcode
			if (isLandscape)
			{
				// The landscape size is 1.2 × the layout width by 0.55 × (layout height − details
				// height). For example, a 600 × 400 layout with 100 px of details gives 720 × 165.
				if (barcodeLayoutLandscapeWidth == 0 && barcodeLayoutLandscapeHeight == 0)
				{
					barcodeLayoutLandscapeWidth = (int) (barcodeLayout.getWidth() * 1.2);
					barcodeLayoutLandscapeHeight = (int) ((barcodeLayout.getHeight() -
					                                       barcodeDetails.getHeight())
					                                      * 0.55);
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, barcodeLayoutLandscapeWidth, barcodeLayoutLandscapeHeight, false);
			}
			else
			{
				// The portrait size is 0.9 × the width by 0.5 × the remaining height. The same 600
				// × 400 layout with 100 px of details gives 540 × 150.
				if (barcodeLayoutPortraitWidth == 0 && barcodeLayoutPortraitHeight == 0)
				{
					barcodeLayoutPortraitWidth = (int) (barcodeLayout.getWidth() * 0.9);
					barcodeLayoutPortraitHeight = (int) ((barcodeLayout.getHeight() -
					                                      barcodeDetails.getHeight())
					                                     * 0.5);
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, barcodeLayoutPortraitWidth, barcodeLayoutPortraitHeight, false);
			}
			barcode.setImageBitmap(bitmap);
		}
		catch (WriterException e1)
		{
			e1.printStackTrace();
		}

		// fade out
		ObjectAnimator hideRedeem = ObjectAnimator
				.ofFloat(redeemLayout, "alpha", new float[]{1, 0});
		hideRedeem.setDuration(200);

		// show barcode on bottom, animate using translationY
		float initialTranslation = barcodeLayout.getHeight() + EXTRA_TRANSLATE;
		// The panel starts EXTRA_TRANSLATE below its own height, rises to EXTRA_TRANSLATE above
		// rest, and then eases back to 0.
		float finalTranslation = -EXTRA_TRANSLATE;

		// if Honeycomb or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			barcodeLayout.setTranslationY(initialTranslation);
			barcodeLayout.setVisibility(View.VISIBLE);
			ObjectAnimator barcodeAnimatorUp = ObjectAnimator
					.ofFloat(barcodeLayout, "translationY", new float[]{initialTranslation, finalTranslation});
			barcodeAnimatorUp.setDuration(500);

			// ease back to final pos
			initialTranslation = finalTranslation;
			finalTranslation = 0;

			ObjectAnimator barcodeAnimatorDown = ObjectAnimator
					.ofFloat(barcodeLayout, "translationY", new float[]{initialTranslation, finalTranslation});
			barcodeAnimatorDown.setDuration(200);

			AnimatorSet animatorSet = new AnimatorSet();
			// The rise runs together with the redeem fade-out, and the 200 ms settle starts only
			// after the rise ends.
			animatorSet.play(barcodeAnimatorUp)
			           .before(barcodeAnimatorDown);
			animatorSet.play(barcodeAnimatorUp)
			           .with(hideRedeem);

			animatorSet.start();
		}
		else
		{
			// Before API 11, view animations are used instead. fillAfter keeps the panel at its
			// end offset, and the settle step is chained from onAnimationEnd.
			TranslateAnimation translate = new TranslateAnimation(0, 0, initialTranslation, finalTranslation);
			translate.setDuration(500);
			translate.setFillAfter(true);

			// ease back to final pos
			final float finalTo = finalTranslation;
			translate.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					barcodeLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					TranslateAnimation translate = new TranslateAnimation(0, 0, finalTo, 0);
					translate.setDuration(200);
					translate.setFillAfter(true);
					barcodeLayout.startAnimation(translate);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

			});

			hideRedeem.start();
			barcodeLayout.startAnimation(translate);
		}
	}
}
