package com.dorririx.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Http {
	
	public static StringBuilder inputStreamToString(InputStream is) throws IOException
	{
		// readLine drops the line terminators, so multi-line input is joined with no separators;
		// the caller still owns the stream and must close it.
		String line = "";
		StringBuilder total = new StringBuilder();
		 
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		
		// Read response until the end
		while ((line = rd.readLine()) != null) { 
			total.append(line); 
		}
		
		return total;
	}
	
	/**
	 * Check if we have an internet connection
	 * @param ctx
	 * @return - Whether is offline or not
	 */
	public static boolean isOffline(Context ctx)
	{
		// Returns true when there is no active network; a connected network may still lack real
		// internet access.
		ConnectivityManager cm =
			(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Appends the given parameters to the parameters
	 * already present in the given url string
	 * 
	 * @param url The Url to add parameters to
	 * @param arrayList A Basic NameValuePair listing with the new params
	 * @param encoding The String encoding to use
	 * @return The resulting URL
	 * @throws URISyntaxException 
	 */
	public static String addUrlParameters(String url, List<BasicNameValuePair> arrayList, String encoding) throws URISyntaxException
	{
		List<NameValuePair> allParams = new ArrayList<NameValuePair>();
		List<NameValuePair> existingParams = new ArrayList<NameValuePair>();
		
		// With a null or empty url the result is only "?" plus the new parameters.
		if(url == null || url.equals(""))
			url = "";
		else
		{
			URI uri = new URI(url);
			existingParams = URLEncodedUtils.parse(uri, encoding);
		}
		
		allParams.addAll(existingParams);
		allParams.addAll(arrayList);
		
		String baseUrl = url;
		
		// Strip the existing query so it is not repeated below
		for(NameValuePair param : allParams)
		{
			// Existing pairs are removed by exact text match against their decoded values; a pair
			// that was percent-encoded in the url does not match and remains in baseUrl.
			baseUrl = baseUrl.replace("?"+param.getName()+"="+param.getValue(), "");
			baseUrl = baseUrl.replace("&"+param.getName()+"="+param.getValue(), "");
		}
		
        String paramString = URLEncodedUtils.format(allParams, encoding);
        // Duplicate names are not merged, so a name present in the url and in arrayList appears
        // twice in the result.
        if(allParams.size() > 0)
        	baseUrl += "?";
        baseUrl += paramString;
        return baseUrl;
	}
}
