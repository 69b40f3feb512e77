package com.galvano.browser.env;

import android.content.Context;

import java.util.Locale;

/**
 * The user's language and country, taken from the locale.
 */
public class LanguageCountry {

	/**
	 * The language data file the support client copies from the assets into the files dir.
	 */
	public static final String LANGUAGE_FILE = "language_country.dat";

	private static LanguageCountry instance;

	private String language = "";
	private String country = "";

	public static synchronized LanguageCountry getInstance() {
		if (instance == null) {
			instance = new LanguageCountry();
		}
		return instance;
	}

	/**
	 * Reads the locale of the context's configuration.
	 */
	public void init(Context context) {
		set(context.getResources().getConfiguration().locale);
	}

	/**
	 * Reads the default locale again, after it may have changed.
	 */
	public void init() {
		set(Locale.getDefault());
	}

	private synchronized void set(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		language = locale.getLanguage();
		country = locale.getCountry();
	}

	/**
	 * "language_COUNTRY", such as "en_US", or only the language when there is no country.
	 */
	public synchronized String getLocaleString() {
		if (language.length() == 0) {
			set(Locale.getDefault());
		}
		return country.length() == 0 ? language : language + "_" + country;
	}
}
