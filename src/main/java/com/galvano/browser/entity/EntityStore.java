package com.galvano.browser.entity;

/**
 * A URL opened as an entity (a home-page entry, a bookmark, a site the engine asks for). Each one
 * is remembered for the session, so the address-bar suggestions offer it (UrlEntity.findMatches).
 */
public class EntityStore extends WebAddress {

    public EntityStore(String url) {
        super(url);
        addEntity(this.url);
    }
}
