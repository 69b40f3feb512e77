package net.obvivik.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;

/**
 * An element-hiding exception ("#@#"): the same selector is not hidden on its domains.
 */
public class HideExceptionFilter extends HideFilter {

    public HideExceptionFilter(String text, String domains, String selector) {
        super(text, domains, selector);
    }

    public HideExceptionFilter(ByteBuffer buffer) {
        super(buffer);
    }

    /**
     * FilterEngine files type 4 as hiding exceptions.
     */
    @Override
    public int getType() {
        return 4;
    }
}
