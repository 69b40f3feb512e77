package com.galvano.browser.home.data;

import java.io.Serializable;

/**
 * One entry of the home data's group list.
 */
public class HomeGroup implements Serializable {
}
