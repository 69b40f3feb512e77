/*
 * Issues the home page's HTTP requests through the shared HttpManager and turns the responses into
 * results for a KLoadListener. getHomeData parses text bodies with HomeDataParser through
 * sendRequest, fetchUrlList parses them with UrlListParser, and downloadBytes passes a binary body
 * through unchanged. Each request method attaches a response listener to an HttpMsg, enqueues it,
 * and returns HttpManager's enqueue result, or -1 when no manager is held. For home data, device
 * and app parameters are appended to the URL only when the request starts. The device part is
 * built once per process and reused by every later request.
 */
package com.galvano.browser.home.network;

import android.content.Context;
import android.os.Build;

import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.EngineController;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.home.KLoadListener;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.network.parser.HomeDataParser;
import com.galvano.browser.home.network.parser.UrlListParser;
import com.galvano.browser.http.HttpError;
import com.galvano.browser.http.HttpManager;
import com.galvano.browser.http.HttpMsg;
import com.galvano.browser.model.IManager;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.dralelix.support.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HomeNetworkManager implements IManager {
    /**
     * Static, so the device and app string is computed on the first home-data request and shared
     * by every instance afterwards.
     */
    private static String cachedCommonParams = null;
    private HttpManager requestManager;

    public HomeNetworkManager() {
        if(this.requestManager == null) {
            this.requestManager = HttpManager.getInstance();
        }

    }

    private static String buildCommonParams() {
        if(cachedCommonParams == null) {
            Context appContext = EngineController.getAppContext();
            StringBuilder sb = new StringBuilder();
            String model = "";

            try {
                // Only the device model is URL-encoded; if encoding fails it stays empty, giving
                // "&devicemodel=" with no value.
                model = URLEncoder.encode(Build.MODEL, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            sb.append("&aid=");
            // The other values are appended as returned, without encoding.
            sb.append(AppEnvUtils.getAndroidId());
            sb.append("&appversion=");
            sb.append(AppEnvUtils.getVersionName());
            sb.append("&channel=");
            sb.append(ChannelUtils.getChannel(appContext));
            sb.append("&devicemodel=");
            sb.append(model);
            sb.append("&systemversion=");
            sb.append(ClipboardUtils.getSystemVersion());
            cachedCommonParams = sb.toString();
        }

        return cachedCommonParams;
    }

    private static String getNetworkType() {
        // Connection type 0 is reported as "mobile", 1 as "wifi", and anything else as an empty
        // network value.
        switch(NetworkUtils.getConnectionType(EngineController.getAppContext())) {
            case 0:
                return "mobile";
            case 1:
                return "wifi";
            default:
                return "";
        }
    }

    /**
     * The server address is the manifest meta-data "home_data_url", with a query string of its
     * own, since the common parameters are appended as "&name=value".
     */
    public int getHomeData(KLoadListener<HomeData> l) {
        String url = AppEnvUtils.getMetaData(EngineController.getAppContext(), "home_data_url");
        BrowserLogger.debug("HomeNetwork", "getHomeData url " + url);

        final HttpMsg requestMsg = new HttpMsg(url);
        // 请求开始时在URL后拼接公共参数
        Runnable onLoadStart = new Runnable() {
            public void run() {
                String url = requestMsg.getUrl();
                url = url + HomeNetworkManager.buildCommonParams();
                // Network type and language are read on every start rather than cached, so they
                // reflect the state at send time; a request on Wi-Fi with an English locale ends
                // in "&network=wifi&language=en".
                url = url + "&network=" + HomeNetworkManager.getNetworkType() + "&language=" + Locale.getDefault().getLanguage();
                requestMsg.setUrl(url);
            }
        };
        return this.sendRequest(requestMsg, new HomeDataParser(), l, onLoadStart);
    }

    public int fetchUrlList(String url, final KLoadListener<List<String>> l) {
        HttpMsg requestMsg = new HttpMsg(url);
        // The listener is installed only if the message does not already have one.
        if(requestMsg.getListener() == null) {
            requestMsg.setListener(new HttpMsg.ResponseListener() {
                public void onError(HttpError error) {
                    l.onLoadError(error);
                }

                public void onResponse(int i, HashMap<String, String> headers, int headerSize, String body) {
                    try {
                        List list = UrlListParser.getInstance().parseUrlList(body);
                        if(list == null) {
                            // A null parse result becomes an empty list, so a successful load
                            // always delivers a list.
                            list = new ArrayList();
                        }

                        l.onLoadSuccess(list);
                    } catch (IHomeDataParser.HomeDataParseException e) {
                        l.onLoadError(e);
                    }

                }
            });
        }

        return this.requestManager != null?this.requestManager.enqueue(requestMsg):-1;
    }

    private <T> int sendRequest(HttpMsg requestMsg, final IHomeDataParser<T> parser, final KLoadListener<T> l, final Runnable onStart) {
        if(requestMsg.getListener() == null) {
            requestMsg.setListener(new HttpMsg.ResponseListener() {
                @Override
                public void onStart() {
                    if(onStart != null) {
                        onStart.run();
                    }
                }

                public void onResponse(int i, HashMap<String, String> headers, int headerSize, String body) {
                    T data;
                    try {
                        data = parser.parse(body);
                    } catch (IHomeDataParser.HomeDataParseException e) {
                        // Parse failures reach onLoadError with a "[data parse error]" prefix: the
                        // parser's own exception type is kept for its errors, and any other
                        // exception is wrapped as an HttpError.
                        l.onLoadError(new IHomeDataParser.HomeDataParseException("[data parse error] " + e.getMessage()));
                        return;
                    } catch (Exception e) {
                        l.onLoadError(new HttpError("[data parse error] " + e.getMessage()));
                        return;
                    }

                    // onLoadSuccess runs only when parsing completed without throwing.
                    l.onLoadSuccess(data);
                }

                public void onError(HttpError error) {
                    l.onLoadError(error);
                }
            });
        }

        return this.requestManager != null?this.requestManager.enqueue(requestMsg):-1;
    }

    public int downloadBytes(String url, final KLoadListener<byte[]> listener) {
        HttpMsg msg = new HttpMsg(url);
        // Binary mode delivers the body to onBinaryResponse as raw bytes instead of as text to
        // onResponse.
        msg.setResponseType(HttpMsg.ResponseType.BINARY);
        msg.setListener(new HttpMsg.ResponseListener() {
            @Override
            public void onStart() {
                // Start and finish are forwarded only if a listener was given.
                if (listener != null) {
                    listener.onLoadStart();
                }
            }

            @Override
            public void onError(HttpError error) {
                listener.onLoadError(error);
            }

            @Override
            public void onBinaryResponse(int statusCode, HashMap<String, String> headers, int contentType, byte[] content) {
                listener.onLoadSuccess(content);
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onLoadFinish();
                }
            }
        });

        return this.requestManager != null ?this.requestManager.enqueue(msg):-1;
    }

    public void setPriority(int v) {
        if(this.requestManager != null) {
            // The priority is set on the shared HttpManager instance.
            this.requestManager.setPriority(v);
        }

    }

    public int getStatus() {
        return 0;
    }

    public int getVersion() {
        return 0;
    }

}
