package com.galvano.browser.utils;

/**
 * The native file codec. Its library is not part of this program, so no library is loaded and a
 * call ends in UnsatisfiedLinkError, which FileDecryptor turns into -1.
 */
class NativeCodec {
    static native int decryptFile(String source, String target, int mode);
}
