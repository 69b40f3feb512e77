package com.galvano.browser.home.data;

import java.io.Serializable;

/**
 * One entry of the home data's setting list.
 */
public class HomeSetting implements Serializable {
}
