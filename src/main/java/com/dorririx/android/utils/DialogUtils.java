/*
 * Builds and shows AlertDialogs with an optional title, message and one or two buttons. Overloads
 * that take resource ids resolve the title and message with getString and delegate to the String
 * forms. showDialog creates an independent dialog on every call. showSingletonDialog keeps the
 * last dialog in the static dialogInstance and first dismisses it if it is still showing. A button
 * is added only for a non-zero label id, and clicking it closes the dialog before running its
 * optional action.
 */
package com.dorririx.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
	/**
	 * Work to run after a button closes the dialog. Each action is null-checked before it runs, so
	 * null gives a button that only closes the dialog.
	 */
	public interface DialogAction{
		public abstract void execute();
	}
	
	/**
	 * Written only by showSingletonDialog; showDialog leaves it alone, so dialogs from showDialog
	 * are never dismissed by a singleton call.
	 */
	public static AlertDialog dialogInstance;
	
	public static AlertDialog getAlertDialogInstance()
	{
		return dialogInstance;
	}
	
	public static void showDialog(
			final Context _context,
			int title,
			int message,
			int positiveButtonText,
			final DialogAction positiveAction,
			int negativeButtonText,
			final DialogAction negativeAction)
	{
		// getString(0) throws Resources.NotFoundException, so a title or message id of 0 is not
		// accepted; pass null to the String overload to omit either.
		showDialog(_context,
				_context.getString(title),
				_context.getString(message),
				positiveButtonText,
				positiveAction,
				negativeButtonText,
				negativeAction);
	}
	
	public static void showDialog(
			final Context _context,
			String title,
			String message,
			int positiveButtonText,
			final DialogAction positiveAction,
			int negativeButtonText,
			final DialogAction negativeAction)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		if(title != null)
			builder.setTitle(title);
		
		if(message != null)
			builder.setMessage(message);
		
		// Zero means no positive button. A dialog built with both ids set to 0 has no button and
		// closes only when cancelled, for example with the back key.
		if(positiveButtonText != 0)
		{
			builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					if(positiveAction != null)
						positiveAction.execute();
				}
			});
		}
		
		if(negativeButtonText != 0)
		{
			builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					// cancel() dismisses as well; since no OnCancelListener is set on this
					// builder, the visible result equals dismiss().
					dialog.cancel();
					if(negativeAction != null)
						negativeAction.execute();
				}
			});
		}
		builder.create().show();
	}
	
	public static void showDialog(
			final Context _context,
			int title,
			int message,
			int neutralButtonText,
			final DialogAction neutralAction)
	{
		showDialog(_context,
				_context.getString(title),
				_context.getString(message),
				neutralButtonText,
				neutralAction);
	}
	
	public static void showDialog(
			final Context _context,
			String title,
			String message,
			int neutralButtonText,
			final DialogAction neutralAction)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		if(title != null)
			builder.setTitle(title);
		
		if(message != null)
			builder.setMessage(message);
		
		if(neutralButtonText != 0)
		{
			builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					if(neutralAction != null)
						neutralAction.execute();
				}
			});
		}
		
		builder.create().show();
	}
	
	public static void showDialog(
			final Context _context,
			String title,
			String message)
	{
		// Shows a single positive button labelled with the platform's OK string and no action. The
		// int overload below passes 0 instead and shows no button.
		showDialog(_context, title, message, android.R.string.ok, null, 0, null);
	}
	
	public static void showDialog(
			final Context _context,
			int title,
			int message)
	{
		showDialog(_context, title, message, 0, null, 0, null);
	}
	
	public static void showSingletonDialog(
			final Context _context,
			String title,
			String message,
			int positiveButtonText,
			final DialogAction positiveAction,
			int negativeButtonText,
			final DialogAction negativeAction)
	{
		// A dialog that is no longer showing is not dismissed again; it is simply replaced when
		// dialogInstance is reassigned below.
		if(dialogInstance != null)
		{
			if(dialogInstance.isShowing())
			{
				dialogInstance.dismiss();
				dialogInstance = null;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		if(title != null)
			builder.setTitle(title);
		
		if(message != null)
			builder.setMessage(message);
		
		if(positiveButtonText != 0)
		{
			builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					if(positiveAction != null)
						positiveAction.execute();
				}
			});
		}
		
		if(negativeButtonText != 0)
		{
			builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					if(negativeAction != null)
						negativeAction.execute();
				}
			});
		}
		// Stored before show so getAlertDialogInstance returns it and the next singleton call can
		// dismiss it.
		dialogInstance = builder.create();
		dialogInstance.show();
	}
	
	public static void showSingletonDialog(
			final Context _context,
			int title,
			int message,
			int positiveButtonText,
			final DialogAction positiveAction,
			int negativeButtonText,
			final DialogAction negativeAction)
	{
		showSingletonDialog(_context,
				_context.getString(title),
				_context.getString(message),
				positiveButtonText,
				positiveAction,
				negativeButtonText,
				negativeAction);
	}

	public static void showSingletonDialog(
			final Context _context,
			String title,
			String message,
			int neutralButtonText,
			final DialogAction neutralAction)
	{
		// Same replacement step as the two-button form: the previous singleton dialog is closed
		// only if it is still on screen.
		if(dialogInstance != null)
		{
			if(dialogInstance.isShowing())
			{
				dialogInstance.dismiss();
				dialogInstance = null;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		if(title != null)
			builder.setTitle(title);
		
		if(message != null)
			builder.setMessage(message);
		
		if(neutralButtonText != 0)
		{
			builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					if(neutralAction != null)
						neutralAction.execute();
				}
			});
		}
		dialogInstance = builder.create();
		dialogInstance.show();
	}
	
	public static void showSingletonDialog(
			final Context _context,
			int title,
			int message,
			int neutralButtonText,
			final DialogAction neutralAction)
	{
		showSingletonDialog(_context,
				_context.getString(title),
				_context.getString(message),
				neutralButtonText,
				neutralAction);
	}
	
}
