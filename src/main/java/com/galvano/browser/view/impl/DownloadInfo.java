package com.galvano.browser.view.impl;

/**
 * What the address bar knows about a media file found on a tab's page: whether its download
 * button shows, whether the file can be downloaded, and the file's URL, MIME type, size (negative
 * when unknown) and content disposition.
 */
public class DownloadInfo {
    private boolean buttonVisible;
    private boolean downloadable;
    private String url;
    private String mimeType;
    private long size;
    private String contentDisposition;

    public DownloadInfo(boolean buttonVisible, boolean downloadable, String url, String mimeType, long size, String contentDisposition) {
        this.buttonVisible = buttonVisible;
        this.downloadable = downloadable;
        this.url = url;
        this.mimeType = mimeType;
        this.size = size;
        this.contentDisposition = contentDisposition;
    }

    /**
     * Takes over every value of the other one, so holders of this object see the new file.
     */
    public void update(DownloadInfo other) {
        this.buttonVisible = other.buttonVisible;
        this.downloadable = other.downloadable;
        this.url = other.url;
        this.mimeType = other.mimeType;
        this.size = other.size;
        this.contentDisposition = other.contentDisposition;
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }
}
