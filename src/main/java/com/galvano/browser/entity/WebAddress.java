package com.galvano.browser.entity;

/**
 * The URL holder under the name MainController uses; see UrlEntity.
 */
public class WebAddress extends UrlEntity {

    public WebAddress(String url) {
        super(url);
    }
}
