package com.zendalix.thermal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void textsComeFromTheBundleFormattedWithTheirArguments() {
		assertEquals("Thermal Scanner 2.1", Messages.getString("StartMenu.TitleVersion", "2.1"));
		assertEquals("Thermal Scanner {0}", Messages.getString("StartMenu.TitleVersion"));
		assertEquals("!No.Such.Key!", Messages.getString("No.Such.Key"));
	}
}
