package com.galvano.browser.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {
    /**
     * The families a fontStyle attribute picks, by value. They exist from API 16 on, which is why
     * the typefaced views only ask for them from there.
     */
    private static final String[] FAMILIES = {"sans-serif", "sans-serif-light", "sans-serif-condensed",
            "sans-serif-thin", "sans-serif-medium"};

    private static final Map<String, Typeface> loaded = new HashMap<String, Typeface>();

    /**
     * Loads a font file from the assets, once per path. A missing file throws.
     */
    public static synchronized Typeface loadTypeface(Context context, String assetPath) {
        Typeface typeface = loaded.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            loaded.put(assetPath, typeface);
        }
        return typeface;
    }

    /**
     * fontStyle 0 to 4 picks sans-serif, -light, -condensed, -thin or -medium (any other value
     * sans-serif); style is a Typeface style such as Typeface.BOLD.
     */
    public static Typeface createTypeface(int fontStyle, int style) {
        String family = fontStyle >= 0 && fontStyle < FAMILIES.length ? FAMILIES[fontStyle] : FAMILIES[0];
        return Typeface.create(family, style);
    }
}
