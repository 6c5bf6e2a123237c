/*
 * Checks the text lookup in Messages. Arguments are filled into the text, a text asked for without
 * arguments keeps its {0}, and an unknown key comes back between exclamation marks. The second
 * test reads each file directly in the main source folder, not its subfolders, and requires each
 * literal key passed to Messages.getString to exist in the messages bundle.
 */
package com.zendalix.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void textsComeFromTheBundleFormattedWithTheirArguments() {
		assertEquals("Thermal Scanner 2.1", Messages.getString("StartMenu.TitleVersion", "2.1"));
		assertEquals("Thermal Scanner {0}", Messages.getString("StartMenu.TitleVersion"));
		assertEquals("!No.Such.Key!", Messages.getString("No.Such.Key"));
	}

	@Test
	public void everyKeyTheProgramAsksForHasAText() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle("com.zendalix.thermal.messages");
		// Only keys written as a string literal are matched; a key built at run time is not
		// checked.
		Pattern call = Pattern.compile("Messages\\.getString\\(\"([^\"]+)\"");
		for (File source : new File("src/main/java/com/zendalix/thermal").listFiles()) {
			Matcher m = call.matcher(new String(Files.readAllBytes(source.toPath()), Charset.forName("UTF-8")));
			while (m.find()) {
				assertTrue(m.group(1), bundle.containsKey(m.group(1)));
			}
		}
	}
}
