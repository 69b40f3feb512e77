package com.galvano.browser.home.view;

/**
 * A child of the home content that wants to hear when the home page scrolls.
 */
public interface IParentScrolled {
    void OnParentScrollChanged();
}
