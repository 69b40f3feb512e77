package com.galvano.browser.view.impl;

import java.util.List;

/**
 * The engine's suggestions for SmartSearchInputView, in the day or night theme (0 or 256). Nothing
 * in this program creates that view or this adapter, and the view's list is given no adapter, so
 * no suggestion is listed.
 */
public class SearchSuggestionAdapter
{
    public void setSuggestions(List<String> suggestions)
    {
    }

    public void setThemeMode(int themeMode)
    {
    }
}
