package com.lanronix;

/** Представление информации об одной раскладке клавиатуры. */
class KeyboardLayout {
	/** Буквенный идентификатор раскладки: например, "en", "ru", "de" etc. */
	public final String locale;

	/**
	 * Буквенный идентификатор языка для раскладки: например, "en", "ru", "zh".
	 */
	public final String language;

	/** Локализованное текстовое представление для раскладки. */
	public final String label;

	/** Числовой идентификатор раскладки. */
	public final int id;

	/**
	 * "en_US" gives language "en", and "ru" gives language "ru". Both "_US" and "en_" are
	 * rejected. A null locale throws NullPointerException.
	 */
	public KeyboardLayout(String locale, String label, int id) {
		if (label == null) {
			throw new NullPointerException();
		}
		
		int idx = locale.indexOf('_');
		
		if ( idx == 0 || idx >= locale.length() - 1 ) {
			throw new IllegalArgumentException("Invalid locale: " + locale);
		}
		else if ( idx < 0 ) {
			this.locale = locale;
			this.language = locale;
		}
		else {
			this.language = locale.substring(0, idx);
			this.locale = locale;
		}
		
		this.label = label;
		this.id = id;
	}
}
