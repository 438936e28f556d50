/*
 * Application singleton that holds the signed-in user's session values and builds the shared REST
 * clients. onCreate stores the instance and loads access token, email, zip code, scan expiry and
 * image targets from a private SharedPreferences store. Each save setter updates its field and
 * writes the matching key, except the temp ID and loyalty card, which live only in memory. Static
 * getters lazily build one Retrofit RestAdapter and the AccountService and CouponService proxies
 * made from it. A text file in the files directory mirrors token, email and zip code, one per
 * line, written by saveKeyChain and read back by checkKeychainID.
 */
package com.dornevex;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.android.volley.VolleyLog;
import com.dornevex.net.API;
import com.dornevex.net.AccountService;
import com.dornevex.net.CouponService;
import com.dornevex.net.GsonRequest;
import com.dornevex.net.json.replies.ImageTarget;
import com.dornevex.net.json.replies.LoyaltyCard;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class Century21Application extends Application
{
	/**
	 * Preference keys for the store. FIRST_TIME_CARD holds a boolean, IMAGE_TARGETS a Gson JSON
	 * array, and the rest plain strings.
	 */
	public enum PersistentData
	{
		IMAGE_TARGETS("ImageTargets"),
		ACCESS_TOKEN("AccessToken"),
		EMAIL("Email"),
		ZIPCODE("ZipCode"),
		SCAN_EXPIRED("ScanExpired"),
		FIRST_TIME_CARD("FirstTimeCard");

		private String prefKey;

		PersistentData(String prefKey)
		{
			this.prefKey = prefKey;
		}

		public String getKey()
		{
			return prefKey;
		}
	};

	public static final boolean IS_DEBUG = false;
	public static final boolean USE_LIVE_URL = true;
	public static final boolean USE_LIVE_TEST_URL = false;

	private static Century21Application instance;
	private static final String SHARED_PREF_STORE = "Cent21Shared";

	/**
	 * Runs once at class load, before any instance exists, so every GsonRequest carries the API
	 * user agent and Volley logging follows IS_DEBUG.
	 */
	static
	{
		GsonRequest.setUserAgent(API.USER_AGENT);
		VolleyLog.DEBUG = IS_DEBUG;
	}

	private static RestAdapter Century21APIAdapter;
	private static AccountService accountService;
	private static CouponService couponService;
	private static Gson gson;

	private String accessToken;
	private String email;
	private String zipCode;
	private String scanExpired;
	private String tempID;
	private LoyaltyCard loyaltyCard;
	private ImageTarget[] imageTargets;

	/**
	 * Null until onCreate has run in this process.
	 */
	public static Century21Application getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before loading preferences, so anything reached from here can already use
		// getInstance().
		instance = this;
		loadFromPreferences();
	}

	public static RestAdapter getCentury21APIAdapter()
	{
		if (Century21APIAdapter == null)
		{
			// The endpoint can be replaced through the api.url system property; otherwise the
			// built-in default is used. Built on the first call and reused by both service
			// getters.
			Century21APIAdapter = new RestAdapter.Builder()
				.setEndpoint(System.getProperty("api.url", "https://api.retail.example:50121/api/"))
				.setLogLevel(getLogLevel())
				.setLog(new AndroidLog("StoreApp"))
				.build();
		}
		return Century21APIAdapter;
	}

	public static RestAdapter.LogLevel getLogLevel()
	{
		return (IS_DEBUG) ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
	}

	public static AccountService getAccountService()
	{
		if (accountService == null)
		{
			// Each service proxy is created once from the shared adapter and cached.
			accountService = getCentury21APIAdapter().create(AccountService.class);
		}
		return accountService;
	}

	public static CouponService getCouponService()
	{
		if (couponService == null)
		{
			couponService = getCentury21APIAdapter().create(CouponService.class);
		}
		return couponService;
	}

	/**
	 * Missing keys leave their fields null, and image targets stay null unless JSON was stored.
	 */
	private void loadFromPreferences()
	{
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_STORE, MODE_PRIVATE);

		accessToken = pref.getString(PersistentData.ACCESS_TOKEN.getKey(), null);
		email = pref.getString(PersistentData.EMAIL.getKey(), null);
		zipCode = pref.getString(PersistentData.ZIPCODE.getKey(), null);
		scanExpired = pref.getString(PersistentData.SCAN_EXPIRED.getKey(), null);
		String targetsJson = pref.getString(PersistentData.IMAGE_TARGETS.getKey(), null);
		if (targetsJson != null)
		{
			imageTargets = new Gson().fromJson(targetsJson, ImageTarget[].class);
		}
	}

	private void saveStringPref(String key, String value)
	{
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_STORE, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so later reads in this process see the new value.
		editor.apply();
	}

	private void saveStringPref(PersistentData key, String value)
	{
		saveStringPref(key.getKey(), value);
	}

	public void saveAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
		saveStringPref(PersistentData.ACCESS_TOKEN, accessToken);
	}

	public void saveEmail(String email)
	{
		this.email = email;
		saveStringPref(PersistentData.EMAIL, email);
	}

	public void saveZipcode(String zipCode)
	{
		this.zipCode = zipCode;
		saveStringPref(PersistentData.ZIPCODE, zipCode);
	}

	public void saveImageTargets(ImageTarget[] imageTargets)
	{
		this.imageTargets = imageTargets;
		// Serialized with a fresh Gson; loadFromPreferences parses the same JSON back into an
		// ImageTarget array.
		saveStringPref(PersistentData.IMAGE_TARGETS, new Gson().toJson(imageTargets));
	}

	public void saveScanExpired(String scanExpired)
	{
		this.scanExpired = scanExpired;
		saveStringPref(PersistentData.SCAN_EXPIRED, scanExpired);
	}

	/**
	 * Like saveLoyaltyCard, this keeps the value in memory only and writes nothing to preferences,
	 * so it is gone when the process restarts.
	 */
	public void saveTempID(String temp_id)
	{
		tempID = temp_id;
	}

	public void saveLoyaltyCard(LoyaltyCard loyaltyCard)
	{
		this.loyaltyCard = loyaltyCard;
	}

	/**
	 * Sets the flag to true; nothing in this class clears it, and isFirstTimeExpired reads false
	 * until this has run.
	 */
	public void saveFirstTimeCardExpire()
	{
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_STORE, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PersistentData.FIRST_TIME_CARD.getKey(), true);
		editor.apply();
	}

	/**
	 * Reads three lines in the order saveKeyChain writes them (token, email, zip code) and
	 * persists each through the normal setters. Returns false if the file can't be opened or read;
	 * values already read before a failure stay saved.
	 */
	public boolean checkKeychainID()
	{
		boolean hasFile;

		try
		{
			// The key chain lives in the app's own folder, out of other apps' reach.
			FileInputStream fin = new FileInputStream(new File(getFilesDir(), "C21keyChain.txt"));
			DataInputStream in = new DataInputStream(fin);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = br.readLine();
			saveAccessToken(line);
			line = br.readLine();
			saveEmail(line);
			line = br.readLine();
			saveZipcode(line);

			in.close();
			hasFile = true;
		}
		catch(IOException ex)
		{
			hasFile = false;
		}

		return hasFile;
	}

	/**
	 * Writes only when Environment reports external storage as MEDIA_MOUNTED, and the file goes in
	 * getFilesDir(). Otherwise, or on an I/O error, it returns null. An existing file is
	 * overwritten.
	 */
	public File saveKeyChain()
	{
		File file = null;
		FileOutputStream fos = null;
		PrintWriter printer = null;
		String storeState = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(storeState))
		{
			file = new File(getFilesDir(), "C21keyChain.txt");
			try
			{
				fos = new FileOutputStream(file);
				printer = new PrintWriter(fos);
				printer.println(getInstance().getAccessToken());
				printer.println(getInstance().getEmail());
				printer.println(getInstance().getZipCode());
				printer.flush();
				printer.close();
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				file = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				file = null;
			}
		}

		return file;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getEmail()
	{
		return email;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public String getScanExpired()
	{
		return scanExpired;
	}

	public ImageTarget[] getImageTargets()
	{
		return imageTargets;
	}

	public String getTempID()
	{
		return tempID;
	}

	public LoyaltyCard getLoyaltyCard()
	{
		return loyaltyCard;
	}

	/**
	 * Reads the flag from preferences on every call rather than caching it.
	 */
	public boolean isFirstTimeExpired()
	{
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_STORE, MODE_PRIVATE);
		return pref.getBoolean(PersistentData.FIRST_TIME_CARD.getKey(), false);
	}
}
