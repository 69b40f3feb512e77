package com.galvano.browser.utils;

/**
 * kk.cc.antivirus.util.io.FileUtils under another name.
 */
public class FileUtil extends kk.cc.antivirus.util.io.FileUtils {
}
