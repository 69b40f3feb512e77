package com.galvano.browser.utils;

/**
 * kk.cc.antivirus.util.io.FileUtils under this package's name.
 */
public class FileUtils extends kk.cc.antivirus.util.io.FileUtils {
}
