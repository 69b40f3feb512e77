package com.galvano.browser.utils;

/**
 * FileExtensionUtils under another name.
 */
public class FileExtensionUtil extends FileExtensionUtils {
}
