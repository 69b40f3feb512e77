/*
 * Offers a download-or-play choice for a media URL: the base class show() renders it as a type 1
 * dialog with two buttons and hands the pressed index to onChoice. onChoice either passes every
 * stored request detail to DownloadHandler.startDownload or opens the URL with an ACTION_VIEW
 * intent.
 */
package com.galvano.download_refactor.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.download_refactor.handler.DownloadHandler;

public class MediaPrompt {
	

	/**
	 * Asks whether a media URL should be downloaded or played in an external app.
	 */

	public static class MediaChoiceDialog extends OptionDialogBase
	{
		final Activity			activity;
		final String			url;
		final String			userAgent;
		final String			referer;
		final String			mimeType;
		final long				contentLength;
		final String			fileName;
		final boolean			forceDownload;
		final DownloadHandler downloadHandler;
		
		/**
		 * The base constructor has already set context when getString3 runs here, so the title and
		 * labels load through the BrowserActivity instance.
		 */
		public MediaChoiceDialog(DownloadHandler downloadHandler, Activity act, String u, String ua, String ref, String m, long len, String name, boolean force)
		{
			activity = act;
			url = u;
			userAgent = ua;
			referer = ref;
			mimeType = m;
			contentLength = len;
			fileName = name;
			forceDownload = force;
			
			this.downloadHandler = downloadHandler;
			
			this.dialogType = 1;
			title = getString3(R.string.dialog_media_operator_prompt_title);
			buttonLabels = new String[]{
				getString3(R.string.dialog_media_download_btn),
				getString3(R.string.dialog_media_play_btn),
			};
			
		}
		
		@Override
		public void onChoice(int index, boolean[] state)
		{	
			// Indices follow buttonLabels: 0 is the download button and 1 the play button; any
			// other index does nothing.
			if (0 == index) 
			{
				downloadHandler.startDownload(activity, url, userAgent, referer, mimeType, contentLength, fileName, forceDownload, false);
			}
			else if (1 == index) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				// If no installed app handles this URL and type, the exception is only logged and
				// the user sees nothing further.
				try {
					BrowserActivity.getInstance().startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}

		@Override
		public void onBeforeShow()
		{

		}

		@Override
		public void onCancel2(DialogInterface dialog)
		{

		}
	}

	
}
