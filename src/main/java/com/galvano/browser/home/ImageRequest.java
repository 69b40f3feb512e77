package com.galvano.browser.home;

/**
 * A load of one thing: a picture by URL for ImageLoader, or a kind of home data for
 * HomeDataManager. The result is put on the request itself.
 */
public class ImageRequest<T> {
    private String url;
    private HomeDataManager.HomeDataType type;
    private T data;
    private boolean fromCache;
    private String key;
    private String query;
    private Object extra;

    public ImageRequest(String url) {
        this.url = url;
    }

    public ImageRequest(HomeDataManager.HomeDataType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HomeDataManager.HomeDataType getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getResult() {
        return data;
    }

    public T getBitmap() {
        return data;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    /**
     * The text a search suggestion request was made for.
     */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
