package com.galvano.browser.core.kandroidwebview;

import com.galvano.browser.core.glue.BaseWebViewClient;

/**
 * A client that does nothing, for views being torn down.
 */
class DefaultKWebViewClient extends BaseWebViewClient {
}
