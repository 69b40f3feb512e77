/*
 * Holds the saved fields of one tab as plain properties: each setter stores its value unchanged
 * and each getter returns it, with no checks or links between fields. Instances travel through
 * Java serialization, so every field, the history object included, is written and read back with
 * the tab. A field never set reads back as 0, false or null. TabState keeps these only through its
 * SavedTab subclass.
 */
package com.galvano.browser.webdata;

import java.io.Serializable;

/**
 * What is saved of one tab: its page, flags and history. Written to disk with TabState.
 */
public class TabData implements Serializable {
    /**
     * Tabs written under a different number fail to deserialise, so changing it makes earlier
     * saved tabs unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int webViewType;
    private String currentUrl;
    private String currentTitle;
    private boolean closeOnExit;
    private String appId;
    private String originalUrl;
    private int parentTab;
    private boolean homePage;
    private boolean documentLoaded;
    private boolean fromThirdApp;
    private boolean privateBrowsing;
    private boolean mobileUa;
    private String userAgent;
    /**
     * This and endHome are separate fields with separate setters; setting one never changes the
     * other, so readers check each on its own.
     */
    private boolean hasEndHome;
    private boolean endHome;
    /**
     * Stored apart from history; nothing in this class keeps it inside the range of the saved
     * entries.
     */
    private int historyIndex;
    /**
     * Typed as IWebViewHistory, which extends Serializable, so it is written along with the tab;
     * HistoryItem implements it and holds only a byte array.
     */
    private IWebViewHistory history;

    public int getWebViewType() {
        return webViewType;
    }

    public void setWebViewType(int webViewType) {
        this.webViewType = webViewType;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public boolean isCloseOnExit() {
        return closeOnExit;
    }

    public void setCloseOnExit(boolean closeOnExit) {
        this.closeOnExit = closeOnExit;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public int getParentTab() {
        return parentTab;
    }

    public void setParentTab(int parentTab) {
        this.parentTab = parentTab;
    }

    public boolean isHomePage() {
        return homePage;
    }

    public void setHomePage(boolean homePage) {
        this.homePage = homePage;
    }

    public boolean hasDocumentLoaded() {
        return documentLoaded;
    }

    public void setDocumentLoaded(boolean documentLoaded) {
        this.documentLoaded = documentLoaded;
    }

    public boolean isFromThirdApp() {
        return fromThirdApp;
    }

    public void setFromThirdApp(boolean fromThirdApp) {
        this.fromThirdApp = fromThirdApp;
    }

    public boolean isPrivateBrowsing() {
        return privateBrowsing;
    }

    public void setPrivateBrowsing(boolean privateBrowsing) {
        this.privateBrowsing = privateBrowsing;
    }

    public boolean isMobileUa() {
        return mobileUa;
    }

    public void setMobileUa(boolean mobileUa) {
        this.mobileUa = mobileUa;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean hasEndHome() {
        return hasEndHome;
    }

    public void setHasEndHome(boolean hasEndHome) {
        this.hasEndHome = hasEndHome;
    }

    public boolean isEndHome() {
        return endHome;
    }

    public void setEndHome(boolean endHome) {
        this.endHome = endHome;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }

    public IWebViewHistory getHistory() {
        return history;
    }

    public void setHistory(IWebViewHistory history) {
        this.history = history;
    }
}
