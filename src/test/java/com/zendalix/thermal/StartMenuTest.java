/*
 * Uses StartMenu as a user does: starting through main, an empty name, calibration buttons, the
 * Camera menu and closing the window. menu and scanner are set per test and tearDown only handles
 * the ones that were made, since several tests run without the Gui.Scanner process. The camera
 * test changes target/settings.properties and puts its old bytes back in a finally block.
 */
package com.zendalix.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.After;
import org.junit.Test;

public class StartMenuTest {
	private StartMenu menu;
	private Gui.Scanner scanner;

	@After
	public void tearDown() throws Exception {
		if (menu != null) {
			Gui.close(menu);
		}
		if (scanner != null) {
			scanner.stop();
		}
	}

	private void open() throws Exception {
		Gui.onEdt(new Runnable() {
			public void run() {
				menu = new StartMenu();
				menu.setVisible(true);
			}
		});
	}

	private WebcamPanel preview() throws Exception {
		return Gui.waitFor(new java.util.concurrent.Callable<WebcamPanel>() {
			public WebcamPanel call() {
				return Gui.find(menu, WebcamPanel.class, null);
			}
		});
	}

	private void press(final AbstractButton button) throws Exception {
		Gui.onEdt(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	@Test
	public void mainReadsTheSettingsBesideTheJarAndOpensTheWindow() throws Exception {
		// SETTINGS is cleared first, so equality with the file shows main loaded it.
		StartMenu.SETTINGS.clear();
		StartMenu.main(new String[0]);
		// The title has no version here, since getJarVersion gives null when the classes are not
		// in a jar.
		menu = (StartMenu) Gui.showingFrame(Messages.getString("StartMenu.Title"));
		Properties file = new Properties();
		InputStream in = new FileInputStream("target/settings.properties");
		file.load(in);
		in.close();
		assertTrue(file.containsKey("comPort"));
		assertEquals(file, StartMenu.SETTINGS);
	}

	@Test
	public void anEmptyNameOnlyWarns() throws Exception {
		open();
		Gui.newProject(menu, "  ");
		assertEquals(Messages.getString("StartMenu.EmptyName"), Gui.closeDialog());
		// name stays null and the preview is never added, as an empty name returns early.
		assertNull(menu.name);
		assertNull(Gui.find(menu, CameraPreviewFrame.class, null));
	}

	@Test
	public void aNameShowsThePreviewAndCalibrationReachesTheScanner() throws Exception {
		scanner = new Gui.Scanner();
		open();
		Gui.newProject(menu, "Garden");
		assertTrue(Gui.live(preview()));
		assertEquals("Garden", menu.name);
		List<AbstractButton> set = Gui.all(menu, AbstractButton.class, Messages.getString("CameraPreviewFrame.Set"));
		for (String button : new String[] {"\u2190", "\u2192", "\u2191", "\u2193"}) {
			Gui.click(menu, button);
		}
		// set.get(0) is the middle point's Set and set.get(1) the left bottom's; only the Set of
		// the chosen point is sent on.
		press(set.get(1)); // left bottom's Set while the middle point is chosen: nothing
		press(set.get(0));
		Gui.click(menu, Messages.getString("CameraPreviewFrame.LeftBottom"));
		for (String button : new String[] {"\u2190", "\u2192", "\u2191", "\u2193"}) {
			Gui.click(menu, button);
		}
		press(set.get(0));
		press(set.get(1));
		Gui.click(menu, Messages.getString("CameraPreviewFrame.MiddlePoint"));
		// Waiting for the last line first makes the exact list comparison safe; the two Set
		// presses that printed nothing are absent from it.
		scanner.waitFor("middle point selected");
		assertEquals(Arrays.asList("middle point: left", "middle point: right", "middle point: up",
				"middle point: down", "middle point: set", "left bottom selected", "left bottom: left",
				"left bottom: right", "left bottom: up", "left bottom: down", "left bottom: set",
				"middle point selected"), scanner.said);
	}

	@Test
	public void withoutAScannerThePreviewStillRuns() throws Exception {
		StartMenu.SETTINGS.setProperty("comPort", "target/no-scanner");
		open();
		Gui.newProject(menu, "Cellar");
		assertEquals(Messages.getString("CameraPreviewFrame.ArduinoNotFound"), Gui.closeDialog());
		assertTrue(Gui.live(preview()));
	}

	@Test
	public void theCameraMenuSwitchesTheCameraAndStoresIt() throws Exception {
		Path file = Paths.get("target/settings.properties");
		// Choosing a camera rewrites the settings file, so its bytes are saved here and written
		// back in finally.
		byte[] saved = Files.readAllBytes(file);
		try {
			open();
			final JMenu camera = menu.getJMenuBar().getMenu(0);
			Gui.onEdt(new Runnable() {
				public void run() {
					// Selecting the menu fires menuSelected, which fills it with one item per
					// capture device.
					camera.setSelected(true);
				}
			});
			assertEquals(2, camera.getItemCount());
			assertFalse(camera.getItem(0).isSelected());
			Gui.onEdt(new Runnable() {
				public void run() {
					camera.getItem(1).doClick();
				}
			});
			Properties stored = new Properties();
			stored.load(Files.newInputStream(file));
			assertEquals("/dev/video1", stored.getProperty("cameraPort"));
			Gui.onEdt(new Runnable() {
				public void run() {
					camera.setSelected(false);
					// Deselecting and selecting again rebuilds the items, and the tick must now
					// follow the camera just chosen.
					camera.setSelected(true);
				}
			});
			assertTrue(camera.getItem(1).isSelected());
		}
		finally {
			Files.write(file, saved);
		}
	}

	@Test
	public void closingTheWindowReleasesPortAndCameraAndEndsTheProgram() throws Exception {
		scanner = new Gui.Scanner();
		open();
		Gui.newProject(menu, "Shed");
		WebcamPanel preview = preview();
		Gui.click(menu, "\u2191");
		scanner.waitFor("middle point: up");
		// Gui.close only calls the window listeners, so the exit setting is checked here and the
		// test runner keeps running.
		assertEquals(JFrame.EXIT_ON_CLOSE, menu.getDefaultCloseOperation());
		Gui.close(menu);
		scanner.waitFor("port closed");
		assertFalse(Gui.live(preview));
	}
}
