/*
 * Returns localized text from the messages bundle, loaded once when the class is first used.
 */
package com.zendalix.thermal;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME =
			"com.zendalix.thermal.messages";

	private static final ResourceBundle RESOURCE_BUNDLE =
			ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}
	
	public static String getString(String key, Object... args) {
		try {
			String msg = RESOURCE_BUNDLE.getString(key);
			// Without arguments the text is returned unformatted, so braces stay literal; a
			// missing key gives "!key!".
			if (args != null && args.length > 0) {
				msg = MessageFormat.format(msg, args);
			}
			return msg;
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
