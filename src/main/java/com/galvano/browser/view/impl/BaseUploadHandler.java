package com.galvano.browser.view.impl;

/**
 * A file upload for a page: it picks the file in another app and gets the result back as a
 * ShareResultListener.
 */
public abstract class BaseUploadHandler implements ShareResultListener {
}
