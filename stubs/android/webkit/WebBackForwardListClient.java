// Stand-in for android.webkit.WebBackForwardListClient, a hidden class of the API 16-18 framework
// (the classic WebView) that API 35's android-all no longer has; on those devices the framework's
// own class is the one loaded. KAndroidWebViewProvider makes an empty one only on API 16-18.
package android.webkit;

public abstract class WebBackForwardListClient {
}
