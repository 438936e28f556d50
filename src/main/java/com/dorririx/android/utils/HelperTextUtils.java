package com.dorririx.android.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Collection of assisting Methods for strings and types
 * 
 */
public class HelperTextUtils
{
	/**
	 * Cache of Typefaces keyed by asset path, so each font file is loaded only once per process;
	 * access is not synchronized.
	 */
	private static HashMap<String, Typeface> fonts;
	
	/**
	 * Attempts to retrieve a Typeface
	 * from the given context using the
	 * path given in asset
	 * 
	 * @param c - Context for font
	 * @param asset - Path to font in assets
	 * @return Typeface for the given font
	 */
	public static Typeface getTypeface(Context c, String asset)
	{
		Typeface tf = null;
		if(fonts == null)
			fonts = new HashMap<String, Typeface>();
		if(fonts.containsKey(asset))
			tf = fonts.get(asset);
		else
		{
		      tf = Typeface.createFromAsset(c.getAssets(), asset);
		      fonts.put(asset, tf);
		}
		return tf;
	}
	
	/**
	 * Parses a UTC date string and attempts
	 * to return it formatted with a different format
	 * @param date The UTC Date to be formatted
	 * @param inputFormat The input date format, ex: 'yyyy-MM-dd HH:mm:ss.SSS'
	 * @param outputFormat The Desired output format, ex: 'yyyy-MM-dd HH:mm:ss.SSS'
	 * @return The formatted date string
	 */
	public static String getFormattedDateString(String date, String inputFormat, String outputFormat)
	{
		// The input format parses in the default time zone, not UTC; the UTC Calendar only carries
		// the same instant through. A ParseException returns "".
		SimpleDateFormat df = new SimpleDateFormat(inputFormat);
		SimpleDateFormat outDf = new SimpleDateFormat(outputFormat);
		String formattedDate = "";
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		try {
			c.setTime(df.parse(date));
			Date dd = new Date(c.getTimeInMillis());
			formattedDate = outDf.format(dd);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedDate;
	}
	
	/**
	 * Formats number with given pattern
	 * @param number - The original number
	 * @param pattern - The format you want applied
	 * @return The formatted number
	 */
	public static String formatNumber(double number, String pattern)
	{
		DecimalFormat formatter = new DecimalFormat(pattern);
		return formatter.format(number);
	}
	
	/**
	 * Validate an Ascii email address and Domain name
	 * @param emailAddress - The Email address to be Validated
	 * @param allowedDomains - Array of allowed domain names, pass null to allow all domains
	 * @return Whether or not the validation succeeded
	 */
	public static boolean validateEmail(String emailAddress, String[] allowedDomains)
	{
		boolean matched = false;
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		if(pattern.matcher(emailAddress).matches())
		{
			// An empty domain array behaves like null and allows every domain.
			if(allowedDomains == null || allowedDomains.length == 0)
				matched = true;
			else
			{
				for(int i = 0; i < allowedDomains.length; i++)
				{
					if(emailAddress.endsWith("@" + allowedDomains[i]))
					{
						matched = true;
						break;
					}
				}
			}
		}
		return matched;
	}
	
	/**
	 * Finds the largest textSize at which a string fits in a given boundary,
	 * using a limited binary search starting from maxTextSize
	 * @param paint - The paint used to measure the text
	 * @param text - The text that will be measured
	 * @param maxWidth - The Maximum width of the text box
	 * @param maxHeight - The Maximum height of the text box
	 * @param maxTextSize - The Largest size that the text can be
	 * @param alignment - The text alignment
	 * @param maxLines - The maximum amount of lines that the text can take
	 * @return The largest fitting text size, or 0 if none fits
	 */
	public static float findLargestMultilineTextSize(Paint paint, String text, float maxWidth, float maxHeight, float maxTextSize, Layout.Alignment alignment, int maxLines)
	{
		if(maxTextSize < 0)
			throw new IllegalArgumentException("maxTextSizeSearch must be a positive number");
		
		if(maxHeight < 0 || maxWidth < 0)
			throw new IllegalArgumentException("max height/width must be a positive number");

		if(maxTextSize == 0 || maxHeight == 0 || maxWidth == 0)
			return 0f;

		/*
		 *  use Binary Search to improve performance
		 */
		TextPaint testPaint = new TextPaint(paint);
		// Starts at maxTextSize and moves by a step that starts at half of it and halves; e.g. 40
		// fails, tries 20, fits, tries 30, and so on until the step reaches 1.
		float textSize = maxTextSize;
		boolean end = false;
		float smallest = maxTextSize / 2.0f;
		while(!end)
		{
			// Once the step is 1 or less, a fitting size ends the search, but a failing size
			// clears end and keeps shrinking by 1 until one fits or the size reaches 0.
			if(smallest <= 1.0f)
				end = true;
			
			testPaint.setTextSize(textSize);
			StaticLayout staticLayout = new StaticLayout(text,
					testPaint,
					(int)maxWidth,
					alignment,
					1.0f,
					0.0F,
					false);

			
	        
			int measuredWidth = staticLayout.getWidth();
			int measuredHeight = staticLayout.getHeight();
			// Height equal to maxHeight counts as too big; width is bounded by the layout width,
			// so only height and line count are tested.
			if(measuredHeight >= maxHeight || staticLayout.getLineCount() > maxLines)
			{
				textSize = textSize - smallest; /*Too big, try again*/
		        if(smallest <= 1.0f)
		        	smallest = 1.0f;
		        else
		        	smallest = smallest / 2.0f;
		        end = false;
			} 
			else
			{
				if(end)
					break;
		        textSize = textSize + smallest;
		        smallest = smallest / 2.0f; /*See if a larger size fits*/
			}
			if(textSize <= 0)
			{
				return 0;
			}
			// Growing back to maxTextSize returns it directly, even though that size was shown not
			// to fit on the first pass.
			if(textSize >= maxTextSize)
				return maxTextSize;
		}
		return textSize;
	}
	
	/**
	 * Finds the largest textSize at which a string fits in a given boundary,
	 * using a limited binary search starting from maxTextSize
	 * @param paint - The paint used to measure the text
	 * @param text - The text that will be measured
	 * @param maxWidth - The Maximum width of the text box
	 * @param maxHeight - The Maximum height of the text box
	 * @param maxTextSize - The Largest size that the text can be
	 * @return The largest fitting text size, or 0 if none fits
	 */
	public static float findLargestTextSize(Paint paint, String text, float maxWidth, float maxHeight, float maxTextSize)
	{
		if(maxTextSize < 0)
			throw new IllegalArgumentException("maxTextSizeSearch must be a positive number");
		
		if(maxHeight < 0 || maxWidth < 0)
			throw new IllegalArgumentException("max height/width must be a positive number");

		if(maxTextSize == 0 || maxHeight == 0 || maxWidth == 0)
			return 0f;

		/*
		 *  use Binary Search to improve performance
		 */
		Paint testPaint = new Paint(paint);
		float textSize = maxTextSize;
		boolean end = false;
		float smallest = maxTextSize / 2.0f;
		Rect bounds = new Rect();
		while(!end)
		{
			if(smallest <= 1.0f)
				end = true;
			
			testPaint.setTextSize(textSize);
			testPaint.getTextBounds(text, 0,text.length(), bounds);
	        
			int measuredWidth = bounds.width();
			int measuredHeight = bounds.height();
			// Measures the tight glyph bounds of a single line, so line breaks and font padding
			// are ignored; touching either limit counts as too big.
			if(measuredWidth >= maxWidth || measuredHeight >= maxHeight)
			{
				textSize = textSize - smallest; /*Too big, try again*/
		        if(smallest <= 1.0f)
		        	smallest = 1.0f;
		        else
		        	smallest = smallest / 2.0f;
		        end = false;
			} 
			else
			{
				if(end)
					break;
		        textSize = textSize + smallest;
		        smallest = smallest / 2.0f; /*See if a larger size fits*/
			}
			if(textSize <= 0)
			{
				return 0;
			}
			if(textSize >= maxTextSize)
				return maxTextSize;
		}
		return textSize;
	}
}
