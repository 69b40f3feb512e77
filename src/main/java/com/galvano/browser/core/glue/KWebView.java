/*
 * Wraps a pluggable web engine in a view: nearly every navigation, loading, input, accessibility
 * and timer call is forwarded to an IKWebViewProvider, and when none is set the call does nothing
 * or returns a fixed default such as false, 0, -1 or null. setProvider must run before full use,
 * because it attaches the provider's container as a child and several methods use the provider
 * without a null check. The class also keeps per-tab state: top and bottom info bar containers, a
 * user-entered flag set by each load, an ad-block flag cleared on navigation, user-agent flags,
 * and a listener told of every url load. JavaScript interfaces go either to the engine or to a
 * prompt-based bridge, chosen by the static JsBridgeConfig.enabled.
 */
package com.galvano.browser.core.glue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JsPromptResult;

import com.galvano.browser.BrowserWebViewClient;
import com.galvano.browser.content.widget.infobar.InfoBarContainer;
import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.core.apis.IKFindListener;
import com.galvano.browser.core.apis.IKOnScrollChangedListener;
import com.galvano.browser.core.apis.IKWebBackForwardList;
import com.galvano.browser.core.apis.IKWebBackForwardListClient;
import com.galvano.browser.core.apis.IKWebSettings;
import com.galvano.browser.core.apis.IKWebViewClient;
import com.galvano.browser.core.apis.IKWebViewDataClient;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.core.kandroidwebview.KAndroidWebViewFlipper;
import com.galvano.browser.model.impl.manager.UserAgentManager;

import java.util.Map;

public class KWebView extends AbstractKWebView implements ViewGroup.OnHierarchyChangeListener,ViewTreeObserver.OnGlobalFocusChangeListener{
	/**
	 * Null until setProvider; package-private, so same-package code can read it directly.
	 */
	IKWebViewProvider provider;
	private final InfoBarContainer infobarContainer;
	private final InfoBarContainer bottomInfobarContainer;

	/**
	 * Set from the last argument of loadUrlInternal and loadUrlWithHeaders, so loadUrl, and a
	 * reloadOrLoad that loads, always leave it false.
	 */
	private boolean userEnter = false;
	/**
	 * Cleared by goBack, goForward, reloadOrLoad and every load whose url does not start with
	 * javascript:; only setAdBlockEnabled sets it true.
	 */
	private boolean adBlockEnabled = false;

	/**
	 * Holds interfaces registered while JsBridgeConfig.enabled is off; handleJsPrompt routes page
	 * prompts to it.
	 */
	private JsBridgeConfig jsBridge = new JsBridgeConfig();

	private boolean mobileUserAgent = true;
	private boolean smartChanged = false;
	private UrlLoadListener urlLoadListener; 

	public KWebView(Context context){ 
		super(context);
		// Both info bar containers take this view as their host; the lower one is pinned to the
		// bottom by gravity.
		infobarContainer =new InfoBarContainer(context,this, false);
		bottomInfobarContainer =new InfoBarContainer(context,this, false);
		bottomInfobarContainer.setGravity(Gravity.BOTTOM);
	}
	
	public void setProvider(IKWebViewProvider provider){
		this.provider = provider;
		
		// The field is assigned first because getWebViewContainer reads it and would throw on a
		// null provider.
		addView(getWebViewContainer());
	}
	public IKWebViewProvider getProvider() {
		return provider;
	}

	public InfoBarContainer getInfobarContainer() {
		return infobarContainer;
	}
	
	public InfoBarContainer getBottomInfobarContainer() {
		return bottomInfobarContainer;
	}
	
	public boolean getUserEnter() {
		return userEnter;
	}

	public void setUserEnter(boolean userEnter) {
		this.userEnter = userEnter;
	}
	
	
	public boolean isPrivateBrowsing(){
		return provider != null? provider.isPrivateBrowsing():false;
	}

	public void setPrivateBrowingEnabled(boolean enabled) {
		if(provider != null){
			provider.setPrivateBrowsingEnabled(enabled);
		}
	}

	@Override
	public ElementWebView getWebView() {
		return provider != null ? provider.getElementWebView() : null;
	}

	public void setUrlFrom(int urlFrom) {
		if(provider != null){
			// Only the provider is null-checked; its element view is assumed to exist.
			provider.getElementWebView().setUrlFrom(urlFrom);
		}
	}

	public KAndroidWebViewFlipper getWebViewContainer() { 
		// No null check, so calling this before setProvider throws NullPointerException.
		return provider.getWebViewContainer();
	}
	
	public void setVisibleView(boolean isVisible){
		if(provider != null){
			provider.setVisibleView(isVisible);
		}
	}
	
	public void setFocus(){
		// Reads the provider without a check, so it needs setProvider first; for web view type 1
		// no focus is requested.
		if (provider.getWebViewType() != 1) {
			if(getWebView()!=null){
				getWebView().requestFocus();
			}
		}
	}  
	
	public long getLastShownTimestamp() {
		return provider != null? provider.getLastShownTimestamp():-1;
	}

	public int getWebViewType() {
		return provider != null ? provider.getWebViewType() : 0;
	}

	/**
	 * interfaceName keys the prompt bridge while name is the one given to the engine; with the
	 * engine bridge off the interface is registered even when no provider is set.
	 */
	public void addJavascriptInterface(IKJs2JavaHandler object, String interfaceName,String name){
		if(JsBridgeConfig.enabled){
			if(provider!= null){
				provider.addJavascriptInterface(object,name);
			}	
		}else{
			jsBridge.addJavascriptInterface(interfaceName,object);
		}  
	} 
	
	public boolean handleJsPrompt(String msg,JsPromptResult result){
		// Goes to the prompt bridge regardless of JsBridgeConfig.enabled.
		return jsBridge.handleJsPrompt(msg,result);
	}

	public boolean canGoBack(){
		return provider!= null? provider.canGoBack():false;
	}
	
	public boolean canGoForward(){
		return provider!=null? provider.canGoForward():false;
	}
	
	public void setSize(int width,int height){
		if(provider!=null){
			provider.setSize(width,height);
		}
	}

	public void clearCache(boolean includeDiskFiles){
		if(provider!=null){
			provider.clearCache(includeDiskFiles);
		}
	}
	public void clearFormData(){
		if(provider!=null){
			provider.clearFormData();
		}
	}
	public IKWebBackForwardList getBackForwardList(){
		return provider !=null? provider.getBackForwardList():null;
	}
	public void destroy(){
		if(provider!=null){
			provider.destroy();
		}
	}

	public boolean isLoading(){
		return provider != null? provider.isLoading():false;
	} 

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return provider!=null? provider.dispatchKey(event):false;
	}

	public void setFindListener(IKFindListener findListener) { 
		if(provider!=null){
			provider.setFindListener(findListener);
		}
	}

	public void loadUrlWithState(String baseUrl, boolean isPrivilege){
		if(provider!=null){
			provider.loadUrlWithState(baseUrl,isPrivilege);
		}
	}

	public Bitmap captureBitmap(Bitmap.Config config) {
		if(provider == null) return null; 
		// Width and height 0 and forThumbnail false are passed, leaving sizing to the provider.
		return provider.captureBitmap(0,0,config,false) ;
	}

	public SslCertificate getCertificate(){
		return provider!=null? provider.getCertificate():null;
	}

	public int getContentHeight(){
		return provider!= null? provider.getContentHeight():0;
	}

	public int getContentScrollY(){
		return provider!= null? provider.getContentScrollY():0;
	}

	public int getContentMeasuredHeight(){
		return provider != null? provider.getContentMeasuredHeight():0;
	}

	public Bitmap loadFavicon(String url){
		return provider !=null? provider.loadFavicon(url):null;
	}

	public HitTestResult getHitTestResult(){
		return provider!=null? provider.getHitTestResult():null;
	}

	public String[] getQueryParts(String query,String params){
		return provider != null? provider.getQueryParts(query,params):null;
	}

	public String getOriginalUrl(){
		return provider != null? provider.getOriginalUrl():null;
	}

	public int getProgress(){
		return provider!= null? provider.getProgress():0;
	}

	public IKWebSettings getSettings(){
		return provider!=null? provider.getSettings():null;
	}

	public float getScale(){
		return provider !=null?provider.getScale():0.0f;
	}

	public String getTitle(){
		return provider !=null? provider.getTitle():null;
	}

	public String getUrl(){
		return provider!=null?provider.getUrl():null;
	}

	public IKWebViewClient getKWebViewClient(){
		return provider!=null? provider.getKWebViewClient():null;
	}

	public void setWebBackForwardListClient(
			IKWebBackForwardListClient client) {
		if(provider!=null){
			provider.setWebBackForwardListClient(client);
		}
	}

	public void goBack(){  
		// The ad-block flag is cleared even when there is no provider to navigate.
		adBlockEnabled = false;
		if(provider != null){
			provider.goBack();
		}
	}  
	public void goForward() {
		adBlockEnabled = false;
		if (provider != null) {
			provider.goForward();
		}
	}

	public void loadData(String data, String mimeType, String encoding){
		if(provider!=null){
			provider.loadData(data,mimeType,encoding);
		}
	}
	public void loadDataWithBaseUrl(String baseUrl, String data,String mimeType, String encoding, String historyUrl){
		if(provider!=null){
			provider.loadDataWithBaseUrl(baseUrl,data,mimeType,encoding,historyUrl);
		}
	}

	public void loadUrlInternal(String url,String param1,boolean param2){
		// A null url becomes the empty string so startsWith cannot throw; a javascript: url keeps
		// the ad-block flag because it runs in the current page instead of navigating away.
		if(url == null) url ="";
		if (!url.startsWith("javascript:")) {
            adBlockEnabled = false;
        }
		// The user agent is chosen for this url before the provider starts the load.
		UserAgentManager.getInstance().applyUserAgent(this, url);
		if(provider != null){
			provider.loadUrl(url);
		}		
		// userEnter and the listener are updated even when no provider loaded anything; for
		// example loadUrl(null) with no provider sets userEnter false and notifies with an empty
		// url.
		userEnter = param2;
		notifyUrlLoad(url);
	}
	public void loadUrlWithHeaders(String url ,String param1,boolean param2,Map<String,String> headers){
		if(url == null) url = "";
		if (!url.startsWith("javascript:")) {
			adBlockEnabled = false;
        }
		UserAgentManager.getInstance().applyUserAgent(this, url);
		if(provider != null){
			// Same steps as loadUrlInternal, with the extra request headers passed to the
			// provider.
			provider.loadUrlWithHeaders(url,headers);
		}		
		userEnter = param2;
		notifyUrlLoad(url);
	}
	public void loadUrl(String url){
		// Passes false as the user-entered flag, so userEnter is false after every plain load.
		loadUrlInternal(url,null,false);
	} 
 
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs){
		return provider!=null? provider.createInputConnection(outAttrs):null;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return provider!=null? provider.dispatchGenericMotion(event):false;
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		return provider!=null? provider.dispatchHoverEvent(event):false;
	}

	@Override
	public void onInitializeAccessibilityEvent(
			AccessibilityEvent event) {
		if(provider!=null){
			provider.initAccessibilityEvent(event);
		}
	}
	@Override
	public void onInitializeAccessibilityNodeInfo(
			AccessibilityNodeInfo info) {
		if(provider != null){
			provider.initAccessibilityNodeInfo(info);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return provider!=null? provider.dispatchKeyDown(keyCode,event):false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount,KeyEvent event) {
		return provider!=null? provider.dispatchKeyMultiple(keyCode,repeatCount,event):false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return provider!=null? provider.dispatchKeyUp(keyCode,event):false;
	}

	public void pauseTimers(){
		if(provider!=null){
			provider.pauseTimers();
		}
	}

	public void resumeTimers(){
		if(provider!=null){
			provider.resumeTimers();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		return provider!=null?provider.dispatchTouchEvent(event):false;
	}


	@Override
	public boolean onTrackballEvent(MotionEvent event){
		return provider!=null? provider.dispatchTrackballEvent(event):false;
	}

	public void pauseJavaScriptTimers(){
		if(provider!=null){
			provider.pauseJavaScriptTimers();
		}
	}
	@Override
	@SuppressLint("Override")
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		return provider!=null? provider.performAccessibility(action,arguments):false;
	}

	@Override
	public boolean performLongClick() {
		return provider!=null? provider.performLongClick():false;
	}

	public void reloadOrLoad(String url) {
		adBlockEnabled = false;
		if(provider!=null){
			// With no current url and a non-empty argument, a full load runs, setting userEnter
			// false and notifying the listener; otherwise the user agent for the current url is
			// reapplied and the page reloads. For example a null current url with an empty
			// argument still falls through to reload.
			if(getUrl() == null && !TextUtils.isEmpty(url)){
				loadUrl(url);
			}else {
			    UserAgentManager.getInstance().applyUserAgent(this, getUrl());
				provider.reload();
			}
		}	
	}

	/**
	 * In the prompt-bridge branch jsInterfaceName is not passed on.
	 */
	public void removeJavascriptInterface(String jsInterfaceName){
		// With the engine bridge disabled the prompt bridge is cleared instead.
		if(JsBridgeConfig.enabled){
			if(provider !=null){
				provider.removeJavascriptInterface(jsInterfaceName);
			}
		}else{
			jsBridge.clear();
		}
	}

	public void dispatchMessage(Message msg){
		if(provider!=null){
			provider.dispatchMessage(msg);
		}
	}
	public IKWebBackForwardList restoreBackForwardList(Bundle b){
		return provider!=null? provider.restoreBackForwardList(b):null;
	}

	public void resumeJavaScriptTimers(){
		if(provider!=null){
			provider.resumeJavaScriptTimers();
		}
	}
	public IKWebBackForwardList saveBackForwardList(Bundle outState){
		return provider!=null? provider.saveBackForwardList(outState):null;
	}
	public void setEmbeddedTitleBar(View mEmbeddedTitleBar){
		if(provider!=null){
			provider.setEmbeddedTitleBar(mEmbeddedTitleBar);
		}
	}
	public void setDownloadListener(IKDownloadListener downloadListener){
		if(provider!=null){
			provider.setDownloadListener(downloadListener);
		}
	}

	public void setInitialScale(int scale){
		if(provider!=null){
			provider.setInitialScale(scale);
		}
	}

	public void setNetworkAvailable(boolean networkUp){
		if(provider!=null){
			provider.setNetworkAvailable(networkUp);
		}
	}

	@Override
	public void setScrollBarStyle(int insideoverlay){
		if(provider!=null){
			provider.setScrollBarStyle(insideoverlay);
		}
	}

	public void setKWebViewClient(IKWebViewClient client){
		if(provider!=null){
			provider.setKWebViewClient(client);

			// The client receives whatever urlLoadListener is set at this moment, so
			// setUrlLoadListener must come first; a listener set later reaches notifyUrlLoad but
			// not the client.
			if(client instanceof BrowserWebViewClient){
				((BrowserWebViewClient) client).setUrlLoadListener(urlLoadListener);
			}
		}
	}
	public void setKWebViewDataClient(IKWebViewDataClient client){
		if(provider!=null){
			provider.setKWebViewDataClient(client);
		}
	}

	public void clearCookies(){
		if(provider!=null){
			provider.clearCookies();
		}
	}

	public View getInnerView(){
		// Like getReferer below, uses the provider without a null check.
		return provider.getInnerView();
	}

	public String getReferer(){
		return provider.getReferer();
	}

	public void stopLoading(){
		if(provider!=null)
			provider.stopLoading();
	}

	public void setAdBlockEnabled(boolean enabled) {
		adBlockEnabled = enabled;
	}

	public void setMobileUserAgent(boolean enabled) {
		mobileUserAgent = enabled;
	}

	public boolean isMobileUserAgent() {
		return mobileUserAgent;
	}

	public boolean getSmartChaged() { 
		return smartChanged;
	}

	public void setSmartChanged(boolean changed) {
		smartChanged = changed;
	}

	public void setUrlLoadListener(UrlLoadListener lis){
		urlLoadListener = lis;
	}
	public UrlLoadListener getUrlLoadListener(){
		return urlLoadListener;
	}

    public void setActive(boolean active, boolean isCurrentTab) {
		if(provider != null){
			provider.setPageActive(active);
    }
		// The display mode is updated even without a provider.
		DisplayModeManager.getInstance().updateMode(this, active, isCurrentTab);
    }

    @Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
		// Overrides View's setter: the listener goes to the provider instead of this view and is
		// dropped when there is no provider; setOnLongClickListener below works the same way.
		if(provider!=null){
			provider.setContextMenuListener(l);
		}
	}
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		if(provider!=null){
			provider.setLongClickListener(l);
		}
	}
	
	/**
	 * Called after every loadUrlInternal and loadUrlWithHeaders call, with the url after null has
	 * been replaced by an empty string.
	 */
	private void notifyUrlLoad(String url){
		if(urlLoadListener!=null){
			urlLoadListener.onUrlLoad(url);
		}
	}

	public static interface UrlLoadListener{
		public void onUrlLoad(String url);
	}
	
	@Override
	public void onChildViewAdded(View parent, View child) {}
	@Override
	public void onChildViewRemoved(View parent, View child) {}
	
	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {}

	public void setOnScrollChangedListener(
			IKOnScrollChangedListener onScrollChangedListener) {
		// Neither listener setter here checks the provider, so both need setProvider first.
		provider.setOnScrollChangedListener(onScrollChangedListener);
	}
	
	public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener){
		provider.setOnTouchEventListener(listener);
	}

	/**
	 * The page URL at the last long press; the menu takes its target from the hit test instead.
	 */
	public void setLongClickUrl(String url) {
	}

	public boolean isReady() {
		// True once a provider is set, which makes the unchecked methods usable.
		return provider != null;
	}

	public Bitmap captureVisibleBitmap(Bitmap.Config config) {
		// Same capture as captureBitmap, including its null result when no provider is set.
		return captureBitmap(config);
	}

	/**
	 * Fills msg with the focused link's url, title and image src and sends it on.
	 */
	public void handleMessage(Message msg) {
		// msg goes unchanged to the provider's dispatchMessage; nothing happens without a
		// provider.
		dispatchMessage(msg);
	}

	/**
	 * Fills msg with the url of the image pressed and sends it on.
	 */
	public void requestImageRef(Message msg) {
		// Skipped when there is no provider or no element view.
		ElementWebView view = getWebView();
		if (view != null) {
			view.requestImageRef(msg);
		}
	}

	/**
	 * Pauses the page shown.
	 */
	public void onPause() {
		ElementWebView view = getWebView();
		if (view != null) {
			view.onPause();
		}
	}

	public void onResume() {
		ElementWebView view = getWebView();
		if (view != null) {
			view.onResume();
		}
	}

	/**
	 * Stops the JavaScript timers; unfreeze starts them again.
	 */
	public void freeze(boolean freeze) {
		// The argument is not read: every call pauses the JavaScript timers, and unfreeze resumes
		// them through the provider.
		pauseJavaScriptTimers();
	}

	public void unfreeze() {
		resumeJavaScriptTimers();
	}
}
