package com.galvano.browser.home.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * One search engine, as the built-in list, the search_engine table and the search UIs see it. Each
 * datum has one field; the loader's, the store's and the views' names for it are accessors of
 * that field (title = name = engine name = label, url = search URI, imgUrl = logo URI, iconUrl =
 * icon URI, suggestUrl = suggest URI, iconBitmap = icon = local bitmap, logoBitmap = logo,
 * isDefault = selected). URL templates hold {searchTerms}, {inputEncoding} and {language}.
 */
public class SearchEngineInfo implements Serializable {
    private int index;
    private String title;
    private String url;
    private String imgUrl;
    private String iconUrl;
    private String hintText;
    private String suggestUrl;
    private String encoding;
    private String serialNumber;
    private String domain;
    private String faviconUri;
    private String type = "";
    private boolean isDefault;
    private boolean forceRecover;
    private transient Bitmap logoBitmap;
    private transient Bitmap iconBitmap;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public String getEngineName() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSearchUri(String searchUri) {
        this.url = searchUri;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLogoUri(String logoUri) {
        this.imgUrl = logoUri;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconUri(String iconUri) {
        this.iconUrl = iconUri;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public String getSuggestUrl() {
        return suggestUrl;
    }

    public void setSuggestUrl(String suggestUrl) {
        this.suggestUrl = suggestUrl;
    }

    public void setSuggestUri(String suggestUri) {
        this.suggestUrl = suggestUri;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFaviconUri(String faviconUri) {
        this.faviconUri = faviconUri;
    }

    /**
     * "generalsearch" for a search without an engine of its own; no built-in engine is one.
     */
    public String getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isSelected() {
        return isDefault;
    }

    public boolean isForceRecover() {
        return forceRecover;
    }

    public void setForceRecover(boolean forceRecover) {
        this.forceRecover = forceRecover;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    public void setLogo(Bitmap logo) {
        this.logoBitmap = logo;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setIcon(Bitmap icon) {
        this.iconBitmap = icon;
    }

    public Bitmap getLocalBitmap() {
        return iconBitmap;
    }

    public Bitmap getBitmap() {
        return iconBitmap;
    }

    /**
     * The search URL for the query, e.g. "a b" in ".../search?q={searchTerms}" gives
     * ".../search?q=a+b".
     */
    public String getSearchUrl(String query) {
        return fill(url, query);
    }

    public String buildSearchUrl(String query) {
        return getSearchUrl(query);
    }

    /**
     * The suggestion URL for the query, null when the engine has no suggest URL.
     */
    public String getSuggestionUrl(String query) {
        return TextUtils.isEmpty(suggestUrl) ? null : fill(suggestUrl, query);
    }

    private String fill(String template, String query) {
        if (template == null) {
            return null;
        }
        String charset = TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
        String terms;
        try {
            terms = URLEncoder.encode(query == null ? "" : query, charset);
        } catch (UnsupportedEncodingException e) {
            charset = "UTF-8";
            try {
                terms = URLEncoder.encode(query == null ? "" : query, charset);
            } catch (UnsupportedEncodingException impossible) {
                terms = query;
            }
        }
        return template.replace("{searchTerms}", terms)
                .replace("{inputEncoding}", charset)
                .replace("{language}", Locale.getDefault().getLanguage());
    }
}
