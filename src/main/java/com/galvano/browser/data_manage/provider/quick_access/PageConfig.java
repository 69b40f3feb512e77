package com.galvano.browser.data_manage.provider.quick_access;

import com.galvano.browser.home.data.GridItem;

/**
 * A quick access entry of a speed dial config, with its 0-based slot (-1 when it has none).
 */
public class PageConfig extends GridItem {
    public int position;
}
