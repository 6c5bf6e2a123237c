/*
 * Checks three Utility helpers: the folder the program runs from, the manifest version and whether
 * a locale defaults to Celsius. Run from target/classes, getJarPath must be target. The second
 * test builds a real jar in a temporary folder, copies the compiled Utility class into it with an
 * Implementation-Version of 2.1, and loads that class from the jar through reflection.
 */
package com.zendalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class UtilityTest {
	@Test
	public void jarPathIsTheParentOfTheClassFolder() {
		assertEquals(new File("target").getAbsolutePath(), Utility.getJarPath());
	}

	@Test
	public void jarPathAndVersionComeFromTheJar() throws Exception {
		// a folder name with a space, which the jar's URL escapes
		File dir = Files.createTempDirectory("thermal app").toFile();
		File jar = new File(dir, "thermal.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2.1");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		out.putNextEntry(new JarEntry("com/zendalix/Utility.class"));
		out.write(Files.readAllBytes(Paths.get("target/classes/com/zendalix/Utility.class")));
		out.close();
		// Using the system loader's parent as parent keeps target/classes out of reach, so Utility
		// is loaded from the jar and sees its manifest.
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
				ClassLoader.getSystemClassLoader().getParent());
		Class<?> utility = loader.loadClass("com.zendalix.Utility");
		assertEquals(dir.getPath(), utility.getMethod("getJarPath").invoke(null));
		assertEquals("2.1", utility.getMethod("getJarVersion").invoke(null));
		loader.close();
	}

	@Test
	public void fahrenheitCountriesAreUsBelizeAndCayman() {
		// US, Belize and the Cayman Islands give Fahrenheit; Germany and a locale with a language
		// and no country both give Celsius.
		assertFalse(Utility.isCelsiusDefault(Locale.US));
		assertFalse(Utility.isCelsiusDefault(new Locale("en", "BZ")));
		assertFalse(Utility.isCelsiusDefault(new Locale("en", "KY")));
		assertTrue(Utility.isCelsiusDefault(Locale.GERMANY));
		assertTrue(Utility.isCelsiusDefault(new Locale("en")));
	}
}
