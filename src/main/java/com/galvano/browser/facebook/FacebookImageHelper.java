/*
 * Pulls an image address out of the current page and clears placeholder styling on pages whose URL
 * contains the host string that isFacebookUrl tests. addImageUrlInterface must be installed on the
 * web view before the script from loadImageLookupScript runs, because that script reports back by
 * calling XPpecialImageDownload.facebookImageUrlResult. That callback unwraps the CSS url(...)
 * value with stripUrlWrapper and passes it to the web view holder's context menu through
 * TaskExecutor. hideFacebookPlaceholders works on its own by injecting a DOM listener that re-arms
 * itself.
 */
package com.galvano.browser.facebook;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galvano.browser.MainController;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.ui.KAndroidWebViewHolder;

public final class FacebookImageHelper {

	/**
	 * This is a plain substring test, so the host string matches anywhere in the URL, including a
	 * path or query. url must not be null.
	 */
	public static boolean isFacebookUrl(String url) {
		return url.contains("m.facebook.com");
	}
	
	private static String stripUrlWrapper(String quotedURl) {
		String sourceUrl = "";
		if(quotedURl==null || quotedURl.isEmpty()){
			return sourceUrl;
		}
		String SOURCE_URL_DOUBLE_QUOTE_WRAPPER = "url(\"";
		String SOURCE_URL_SINGLE_QUOTE_WRAPPER = "url(";
		// The double-quote form must be tested first, since it also starts with url( and would
		// otherwise keep its quotes.
		if(quotedURl.startsWith(SOURCE_URL_DOUBLE_QUOTE_WRAPPER)){
			//模式 "{imageSource}":"url("{realSource}")"           
			sourceUrl = quotedURl.substring(SOURCE_URL_DOUBLE_QUOTE_WRAPPER.length(),quotedURl.length() - "\")".length());
		}else if(quotedURl.startsWith(SOURCE_URL_SINGLE_QUOTE_WRAPPER)){
			//模式 "{imageSource}":"url({realSource})"
			sourceUrl = quotedURl.substring(SOURCE_URL_SINGLE_QUOTE_WRAPPER.length(),quotedURl.length() - ")".length());
		}else{
			//模式 "{imageSource}":"{realSource}"
			sourceUrl = quotedURl;
		}
		return sourceUrl;
	}
	
	/**
	 * The name given here must match the XPpecialImageDownload calls inside
	 * buildImageLookupScript, or the script's callback has nothing to call.
	 */
	public static void addImageUrlInterface(ElementWebView webView){
		webView.addJavascriptInterface(new Object(){
			// Methods marked @JavascriptInterface run on a WebView bridge thread, not the UI
			// thread, so the view work is posted to TaskExecutor instead of being done here.
			@JavascriptInterface
			public void facebookImageUrlResult(final String quotedURl){
				MainController controller = BrowserActivity.getInstance().getController(); 
				// With no controller, or a holder that is not a KAndroidWebViewHolder, the result
				// is dropped. An empty result still reaches openContextMenu as an empty string.
				if(controller == null){
					return;
				}
				ViewGroup container = controller.getWebViewHolder();
				if(container instanceof KAndroidWebViewHolder){
					final ViewGroup c = container;
					TaskExecutor.post(0, new Runnable() {
						
						@Override
						public void run() {
							((KAndroidWebViewHolder)c).openContextMenu(FacebookImageHelper.stripUrlWrapper(quotedURl));
						}
					});
				}
			}
		}, "XPpecialImageDownload");
	}
	
	/**
	 * The result arrives later, through the interface installed by addImageUrlInterface.
	 */
	public static void loadImageLookupScript(KWebView kWebView,String paramAnchorHref) {
		kWebView.loadUrlWithState(buildImageLookupScript(paramAnchorHref), false);
	}

	private static String buildImageLookupScript(String paramAnchorHref) {
		final String JAVASCRIPT_FUNC_GET_IMAGE_URL_FORM_INNER_ELEMENT_I = "function getImageUrlFormChildElementIBackgroundImg(ancestorNode)";
		
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled; for example a'b becomes a\'b. A null href is concatenated as the text null.
		final String JAVASCRIPT_PARAM_ANCHOR_HREF = "paramAnchorHref";
		// 转义反斜杠、引号和换行，避免链接地址破坏脚本
		String escapedAnchorHref = paramAnchorHref == null ? null : paramAnchorHref
				.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		// The script takes the first anchor whose href is a suffix of the given href, using
		// indexOf that starts at the length difference. It reads the inline backgroundImage of
		// that anchor's first i element. If that is empty and the parent is a SECTION, it searches
		// the section instead. It makes exactly one callback: the value found, or '' when no
		// anchor matches. mylog has an empty body.
		final String JAVASCRIPT_BODY_GET_IMAGE_URL_INSIDE_ANCHOR = 
		"(function("+JAVASCRIPT_PARAM_ANCHOR_HREF+"){"+
				"function mylog(logInfo){"+
				"}"+
				JAVASCRIPT_FUNC_GET_IMAGE_URL_FORM_INNER_ELEMENT_I+"{" +
						"var images=ancestorNode.getElementsByTagName('i');" +
						"if(images&&images.length>=1){"+
							"var imageUrl=images[0].style.backgroundImage;"+
							"mylog('found target image url='+imageUrl);"+
							"if(imageUrl){" +
								"return imageUrl;"+
							"}" +
						"}"+
						"return'';" +
				"}" +
				"function getImageUrlInsideAnchor(anchorHref){" +
					"mylog('input anchor href:'+anchorHref);"+
					"var anchors=document.getElementsByTagName('a');" +
					"if(anchors){" +
						"for(var i=0;i<anchors.length;i++){" +
							"var anchor=anchors[i];" +
							"mylog('anchor '+i+':'+anchor.href);"+
							"if(anchor.href.length>0&&anchorHref.indexOf(anchor.href,anchorHref.length-anchor.href.length)!==-1){" +
								"mylog('found target anchor:'+anchor.href);" +
								"var resultUrl=getImageUrlFormChildElementIBackgroundImg(anchor);"+
								"if(resultUrl==''){"+
									"var sectionNode=anchor.parentNode;"+
									"if(sectionNode.tagName=='SECTION'){"+
										"mylog('not found element i inside anchor');"+
										"resultUrl=getImageUrlFormChildElementIBackgroundImg(sectionNode);"+
									"}"+
								"}else{"+
									"mylog('found i as image inside anchor');"+
								"}"+
								"XPpecialImageDownload.facebookImageUrlResult(resultUrl);"+
								"return;" +
							"}" +
						"}" +
					"}" +
					"XPpecialImageDownload.facebookImageUrlResult('');"+
					"mylog('not found target anchor with url:'+anchorHref);"+
				"}" +
				"getImageUrlInsideAnchor("+JAVASCRIPT_PARAM_ANCHOR_HREF+");"+
			"})('"+escapedAnchorHref+"');";
		return JAVASCRIPT_BODY_GET_IMAGE_URL_INSIDE_ANCHOR;
	}
	
	/**
	 * Returns without doing anything unless the URL is non-null and passes isFacebookUrl.
	 */
	public static void hideFacebookPlaceholders(WebView webView,String mCurrentBrowserUrl) {
		if(mCurrentBrowserUrl==null||!FacebookImageHelper.isFacebookUrl(mCurrentBrowserUrl)){
			return ;
		}
	
		// The listener removes itself before editing classes so that its own changes do not
		// re-enter it, then adds itself back. The loop runs backwards because
		// getElementsByClassName returns a live collection that shrinks as each className is
		// cleared.
		webView.loadUrl("javascript:(function(){function onDOMSubtreeModifiedListener(){document.removeEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener);" +
				"var elements =document.getElementsByClassName('_i81');" +
				"for (var i = elements.length - 1; i >= 0; i--){" +
					"elements[i].className = '';" +
				"}document.addEventListener('DOMSubtreeModified',onDOMSubtreeModifiedListener);}" +
				"document.addEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener);onDOMSubtreeModifiedListener();" +
				"})();");
	
	}
	
}
