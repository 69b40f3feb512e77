package com.dralelix.support.base;

/**
 * com.galvano.browser.utils.StringUtils under this package's name.
 */
public class StringUtils extends com.galvano.browser.utils.StringUtils {
}
