/*
 * Asks the user, through a high-priority bottom info bar, whether the page at url may use
 * location, and sends the answer to the WebView geolocation callback. The constructor builds the
 * bar and registers this object as its button and show listener; callers fetch the bar with
 * getInfoBar to show it. onCancel denies and onConfirm grants, each asking the platform to retain
 * the choice, and then the optional listener hears that the request is settled.
 */
package com.galvano.browser.content.widget.infobar.handler;

import android.content.Context;
import android.view.View;
import android.webkit.GeolocationPermissions.Callback;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.content.widget.infobar.BottomInfoBar;
import com.galvano.browser.content.widget.infobar.BottomInfoBar.BarLayout;
import com.galvano.browser.content.widget.infobar.BottomInfoBar.BottomInfoBarListener;
import com.galvano.browser.content.widget.infobar.InfoBar;
import com.galvano.browser.content.widget.infobar.InfoBar.InfoBarPriority;
import com.galvano.browser.content.widget.infobar.InfoBar.InfoBarType;
import com.galvano.browser.content.widget.infobar.InfoBarOnShowListener;

public class GeolocationHandler implements BottomInfoBarListener,InfoBarOnShowListener{ 
 
	private BottomInfoBar infoBar;
	private Callback callback;
	private String url;
	private GeolocationHandlerListener listener; 
	
	public GeolocationHandler(Callback callback,String url,Context context,GeolocationHandlerListener listener){
		infoBar = new BottomInfoBar(null, context, InfoBarType.QueryLocation);
		infoBar.setListener(this); 
		infoBar.setShowListener(this);
		infoBar.setPriority(Integer.MAX_VALUE-300);
		// The message text is the url, a space, then the localized prompt.
		infoBar.configure(BarLayout.IMAGE_AND_CONTENT, url+" "+context.getString(R.string.geolocation_info_bar_message), context.getString(R.string.deny), context.getString(R.string.allow), 
				R.drawable.infobar_geolocation, null, null);
		infoBar.setPriority(Integer.MAX_VALUE-1);
		infoBar.setPriorityLevel(InfoBarPriority.HIGH);
		
		this.callback = callback;
		this.url = url;
		this.listener = listener;
	}
	
	
	public InfoBar getInfoBar() {
		return infoBar;
	}
	
	
	@Override
	public void onCancel() {
		// invoke(origin, allow, retain): false denies, and retain true keeps the decision for
		// later requests from this origin.
		callback.invoke(url, false, true);
		
		if(listener != null){
			listener.onResolved();
		}
	}


	@Override
	public void onConfirm(View v) {
		callback.invoke(url, true, true);
		
		if(listener != null){
			listener.onResolved();
		}
	}

	
	public static interface GeolocationHandlerListener{
		public void onResolved();
	}
	
	
	@Override
	public void onShow(InfoBar infoBar, boolean beginCycle) { 
		
	}
	 
	
}
