/*
 * Looks up the MIME type, Content-Disposition and Content-Length of a URL by sending a request
 * from a TaskExecutor task, and reports the outcome through Callback. Each redirect hop posts a
 * fresh instance with an incremented count. notifyFailure reports an empty type and disposition
 * with length -1.
 */
package com.galvano.download_refactor.handler;

import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.koushikdutta.async.http.i;
import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.e;
import com.koushikdutta.ion.f;
import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.FileExtensionUtils;
import com.galvano.download_refactor.DownloadDefaults;
import com.galvano.download_refactor.DownloadEnvironment;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class to fetch the mimetype of a document from the network 
 *
 */
public class FetchUrlMimeType implements Runnable {
  
	public static void start(String url, String cookies, String userAgent, String referer, Callback callback) {
		fetchWithRedirects(url, cookies, userAgent, referer, callback, 0);
	}
	
  private static void fetchWithRedirects(String url, String cookies, String userAgent,String referer, Callback callback, int redirectCount) {
    // Counts 0, 1 and 2 are fetched, so two redirects are followed; a third reaches count 3 and
    // fails for the URL it pointed to.
    if (redirectCount > 2) {
      // Too many redirects
      notifyFailure(url, callback);
      return;
    }

    TaskExecutor.post(3, new FetchUrlMimeType(url, cookies, userAgent, referer, callback, redirectCount));
  }
  
 
  private String url;
  private String cookie;
  private String userAgent;
  private String referer;
  private Callback callback;
  private int redirectCount;
  
  private FetchUrlMimeType(String url, String cookie, String userAgent,String referer, Callback callback, int redirectCount) {
    super();
    this.url = url;
    this.cookie = cookie;
    this.userAgent = userAgent;
    this.referer = referer;
    this.callback = callback;
    this.redirectCount = redirectCount;
  }

  @Override
  public void run() {
	String currenturl = url;
	try {
		String method = "HEAD";
		URL url2 = new URL(currenturl);
		String host = url2.getHost();
		// One host is requested with GET; every other host gets HEAD.
		if (host.equals("mp3dl.djmaza.click")) {
			method = "GET";
		}
		Builders.Any.B builder = ((Builders.Any.B) f.a(DownloadEnvironment.getContext()).d(method, currenturl)).b(15000);
	    // A null or empty user agent falls back to DownloadDefaults.USER_AGENT; a cookie is sent
	    // only when non-empty, a referer whenever non-null.
	    if (userAgent != null && !userAgent.equals("")) {
			builder.c("User-Agent", userAgent);
		} else {
			builder.c("User-Agent", DownloadDefaults.USER_AGENT);
		}
		
		if(cookie != null && cookie.length() > 0){
			builder.c("Cookie", cookie);
		}
	    if (referer != null) {
			builder.c("Referer", referer);
		}
		
		builder.b(new HeadersCallback() {
			
			@Override
			public void a(e result) {
				String mimeType = "";
				String disposition = "";
				long contentLength = -1;
				

				i headers = result.a();
				int statusCode = result.b();

				// Only 200 reads the headers; other statuses, including a redirect to a special
				// URL, report an empty type and disposition and length -1.
				switch (statusCode){
				case 200:
					mimeType = headers.a("Content-Type");
		            // Extract the MIME Type 
		            if (mimeType != null) {
		              // Drops parameters: "text/html; charset=utf-8" becomes "text/html".
		              int partialIndex = mimeType.indexOf(';');
		              if (partialIndex != -1) {
		                mimeType = mimeType.substring(0, partialIndex);
		              }
		            }
		            disposition = headers.a("Content-Disposition");
		            String lenghtString = headers.a("Content-Length");
		            if (lenghtString != null) {
		            	contentLength = Long.parseLong(lenghtString);
					}
					break;
				case 301:
				case 302:
				case 307:
				case 303:
					
					String location = headers.a("Location");
					try {
						String newUri = new URL(new URL(url), location).toString();
						if (!UrlFormatter.isSpecialUrl(newUri)) {
							fetchWithRedirects(newUri, cookie, userAgent, referer, callback, redirectCount + 1);
					        return;
						}
					} catch (MalformedURLException ex) {
						notifyFailure(url, callback);
						return;
					}
					break;
				default:
					break;		
				}
				
			    // Servers often report a generic type; prefer the type implied
			    // by the file extension of the URL in that case
			    String newMimeType = mimeType;
			    
			    // Example: "application/octet-stream" for ".../clip.mp4" becomes MimeTypeMap's
			    // type for mp4; an unknown extension keeps the server's type.
			    if(mimeType != null && 
			    		(mimeType.equalsIgnoreCase("text/plain")
			    			|| mimeType.equalsIgnoreCase("application/octet-stream"))
			    		)
			    {
				    String fileExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtensionUtils.getExtensionFromUrl(url));
				    
				    if(fileExt != null)
				    {
				    	newMimeType = fileExt;
				    }
			    }
			    
			    final String finalMimeType = newMimeType;
			    final String finalContentDisposition = disposition;
				final long finalContentLength = contentLength;
			    
			    // The URL reported is this hop's, so after redirects it is the final target rather
			    // than the one given to start.
			    if(callback != null)
			    	callback.onResult(FetchUrlMimeType.this.url, finalMimeType, finalContentDisposition, finalContentLength);
			}
		});
		
		// Deliver the callbacks through a handler on the current thread
		builder.b(new Handler());
		
		builder.a();
		
	} catch (Exception e) {
		// Any exception while building the request, such as a malformed URL, is reported as a
		// failure instead of escaping the task.
		notifyFailure(url, callback);
	}
    
  }
  
  /**
   * Failure is delivered from a new TaskExecutor task, and only when a callback exists.
   */
  private static void notifyFailure(final String url, final Callback callback) {
	  
	  if(callback != null)
	  {
		  TaskExecutor.post(3, new Runnable() {
		      @Override
		      public void run() {
		        callback.onResult(url, "", "", -1);
		      }
		    });
	  }
	  
  }
  
  public interface Callback
  {
    public void onResult(String url, String mediaType, String contentDisposition, long contentLength);
  }
  
}
