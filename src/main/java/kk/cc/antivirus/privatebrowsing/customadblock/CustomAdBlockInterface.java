/*
 * Bridge object exposed to page JavaScript in an ElementWebView. addCustomRule reduces a page URL
 * to its top private domain with Guava and stores the rule through AdBlockDatabaseHelper, showing
 * a toast and recording stats, or calls warn when the domain cannot be derived. onCustomAdBlocked
 * forwards a block count to the ad-blocker service and adds it to the domain's stored count.
 * onElementHideMatched only forwards a toast event and logs.
 */
package kk.cc.antivirus.privatebrowsing.customadblock;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.stats.Stats;
import com.galvano.common.log.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import antivirus.privatebrowsing.adblock.PBAdBlocker;

public class CustomAdBlockInterface {
	
	private ElementWebView mWebView;
	private Context mContext;
	
	/**
	 * The WebView is kept so callbacks can pass along its ad-blocker state.
	 */
	public CustomAdBlockInterface(ElementWebView webview) {  
		mContext = BrowserActivity.getInstance().getController().getContext2();
		mWebView = webview;
    }
	
	@JavascriptInterface
	public void addCustomRule(String url, String rule) {
	    if (DebugLog.debugEnabled) {
	    	Logger.log("CustomAdBlockInterface", "addCustomRule " + url + " "  +rule);
	    }
	    
	    HashMap<String, String> data = new HashMap<String, String>();
	    // 取 url 的顶级域名
	   String topDomain;
	   try {
	       topDomain = com.google.common.net.InternetDomainName.from(android.net.Uri.parse(url).getHost())
	        .topPrivateDomain().toString();
	   } catch (RuntimeException e) {
	       warn();
	       return;
	   }
	    // The success toast and stats come before the database write, whose failures are only
	    // logged.
	    Toast.makeText(mContext, R.string.adblock_success, Toast.LENGTH_SHORT).show();
	    Stats.record(Stats.ADD_CUSTOM_RULE, 0, 0, 0, url);
	    AdBlockDatabaseHelper.getInstance().addRule(topDomain, rule);
	    
	    data.put("domain", topDomain);
	    data.put("rule", rule);
	    data.put("action", "1");
	    StatsReporter.report("armorfly_adblock_custom_rule", data);
	}
	
	@JavascriptInterface
	public void warn() {
	    Context context = BrowserActivity.getInstance().getController().getContext2();
	    Toast.makeText(context, R.string.adblock_fail, Toast.LENGTH_SHORT).show();
	    Stats.record(Stats.ADD_RULE_FAILED, 0, 0, 0, "");
	}
	
	@JavascriptInterface
	public void onCustomAdBlocked(String hostName, int number) {
		((PBAdBlocker) BrowserActivity.getInstance().getController().getService(1)).postPageEvent(hostName, number, mWebView, mWebView.getAdblockerState());
	   
	    //记录规则匹配数量
	    String topDomain = null;
	    // This path parses with java.net.URI and catches only URISyntaxException, which leaves
	    // topDomain null so no count is stored.
	    try {
			topDomain = com.google.common.net.InternetDomainName.from(new URI(hostName).getHost())
					.topPrivateDomain().toString();
		} catch (URISyntaxException ignore) {}
		if (topDomain != null) {
			AdBlockDatabaseHelper.getInstance().increaseBlockCount(topDomain, number);
		}
	}
	
	/**
	 * Nothing is written to the database here, unlike onCustomAdBlocked.
	 */
	@JavascriptInterface
	public void onElementHideMatched(String host, int number) {
	    ((PBAdBlocker) BrowserActivity.getInstance().getController().getService(1)).postToastEvent(host, number, mWebView.getAdblockerState());
	    
	    if (DebugLog.debugEnabled) {
	    	DebugLog.log("CustomAdBlockInterface", "hidden node number is " + number + " host " + (host == null ? "" : host));
	    }
	}
	
}
