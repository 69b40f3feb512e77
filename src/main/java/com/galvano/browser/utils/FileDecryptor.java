package com.galvano.browser.utils;

/**
 * Returns NativeCodec's result, or -1 when the call throws. Catching Throwable also covers Errors,
 * not only Exceptions.
 */
public class FileDecryptor {
    public static int tryDecryptFile(String source, String target, int mode) {
        try {
            return NativeCodec.decryptFile(source, target, mode);
        } catch (Exception e) {
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }
}
