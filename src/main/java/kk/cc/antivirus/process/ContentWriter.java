package kk.cc.antivirus.process;

import kk.cc.antivirus.util.io.FileUtils;

/**
 * FileUtils under another name.
 */
public class ContentWriter extends FileUtils {
}
