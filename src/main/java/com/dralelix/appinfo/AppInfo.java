/*
 * Holds the application context and its package name behind a lazily created static instance.
 * getInstance builds it on the first call from the given context, and later calls return that same
 * instance and ignore their argument.
 */
package com.dralelix.appinfo;

import android.content.Context;

public class AppInfo 
{
	public static AppInfo instance=null;
	private Context context = null;
	private String packageName = "";
	public static AppInfo getInstance(Context context){
		if(instance==null)
			instance =new AppInfo(context);
		return  instance;
	}

	public AppInfo(Context context)
	{
		this.context=context.getApplicationContext();
		packageName=this.context.getPackageName();

		if (packageName=="")
		{
			packageName="com.extreme.privacy.fast.xpbrowser";
		}
	}
	private final String productId = "56";
	private String channel = "";
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
}
