package net.obvivik.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;

/**
 * An element-hiding rule ("##"): elements matching the selector are hidden.
 */
public class ElemHideFilter extends HideFilter {

    public ElemHideFilter(String text, String domains, String selector) {
        super(text, domains, selector);
    }

    public ElemHideFilter(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public int getType() {
        return 3;
    }
}
