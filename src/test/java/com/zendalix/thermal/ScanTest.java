/*
 * Runs whole scans against the Gui.Scanner process on the test port and checks the project
 * folders, tempvalues.txt and the messages shown. setUp shows a fresh StartMenu; tearDown closes
 * every window and stops the process without a null check, so each test creates scanner first.
 * Most tests go through New project and the Start button; two call ProgressBar.run on a thread of
 * their own and feed it the lines of a file.
 */
package com.zendalix.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScanTest {
	private StartMenu menu;
	private Gui.Scanner scanner;

	@Before
	public void setUp() throws Exception {
		Gui.onEdt(new Runnable() {
			public void run() {
				menu = new StartMenu();
				menu.setVisible(true);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		Gui.close(menu);
		scanner.stop();
	}

	private void start(final String size) throws Exception {
		// Buttons are found by their text; Start is queued because it may open the modal progress
		// dialog.
		Gui.click(menu, size);
		Gui.later(new Runnable() {
			public void run() {
				Gui.find(menu, AbstractButton.class, Messages.getString("CameraPreviewFrame.Start")).doClick();
			}
		});
	}

	private File project(final String name) throws Exception {
		return Gui.waitFor(new Callable<File>() {
			public File call() {
				File[] dirs = scanner.dir.listFiles();
				for (File d : dirs) {
					// The folder counts only once tempvalues.txt exists in it, so the wait lasts
					// until the scan has written its result.
					if (d.getName().startsWith(name + " (") && new File(d, "tempvalues.txt").exists()) {
						return d;
					}
				}
				return null;
			}
		});
	}

	private static List<String> lines(File dir) throws Exception {
		return Files.readAllLines(new File(dir, "tempvalues.txt").toPath(), Charset.forName("UTF-8"));
	}

	@Test
	public void aScanEndsInTheResultAndASecondScanWorks() throws Exception {
		scanner = new Gui.Scanner();
		Gui.newProject(menu, "Porch");
		start(Messages.getString("CameraPreviewFrame.Resolution32x24"));
		Frame result = Gui.showingFrame("Porch");
		File dir = project("Porch");
		// The name is followed by eight digits, a dash and four digits in brackets.
		assertTrue(dir.getName().matches("Porch \\(\\d{8}-\\d{4}\\)"));
		assertTrue(new File(dir, "Webcam.jpg").exists());
		List<String> lines = lines(dir);
		// 32 x 24 = 768 temperatures, then the four closing lines at indices 768 to 771.
		assertEquals(32 * 24 + 4, lines.size());
		assertEquals(Arrays.asList("21", "Porch", "r32", "l24"), lines.subList(768, 772));
		assertTrue(scanner.said.contains("scan size: 32 x 24"));
		assertTrue(Gui.find(result, JLabel.class, "32 x 24") != null);

		// the preview pauses under the result; once the finished scan has let the port go, a new
		// project resumes it and opens the port again
		WebcamPanel preview = Gui.find(menu, WebcamPanel.class, null);
		// Under the result the preview is paused, and a new project starts it again.
		assertFalse(Gui.live(preview));
		scanner.waitFor("port closed");
		Gui.newProject(menu, "Porch2");
		assertTrue(Gui.live(preview));
		// Only a reopened port lets the arrow button reach the process and print middle point: up.
		Gui.click(menu, "\u2191");
		scanner.waitFor("middle point: up");
		start(Messages.getString("CameraPreviewFrame.Resolution64x48"));
		Gui.showingFrame("Porch2");
		assertEquals(64 * 48 + 4, lines(project("Porch2")).size());
	}

	@Test
	public void closingTheProgressDialogCancelsTheScanAndFreesThePort() throws Exception {
		scanner = new Gui.Scanner();
		Gui.newProject(menu, "Hall");
		start(Messages.getString("CameraPreviewFrame.Resolution64x48"));
		final JDialog progress = (JDialog) Gui.waitFor(new Callable<Object>() {
			public Object call() {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w instanceof ProgressBar && w.isShowing()) {
						return w;
					}
				}
				return null;
			}
		});
		Gui.onEdt(new Runnable() {
			public void run() {
				// Sent like a user closing the dialog; the test then waits for the process to
				// report the scan ended.
				progress.dispatchEvent(new WindowEvent(progress, WindowEvent.WINDOW_CLOSING));
			}
		});
		scanner.waitFor("scan ended");
		assertTrue(scanner.said.contains("end of scan"));
		assertFalse(progress.isShowing());
		// the port is free: a new project opens it without a warning
		Gui.newProject(menu, "Hall2");
		Gui.click(menu, "\u2193");
		scanner.waitFor("middle point: down");
	}

	@Test
	public void receivedLinesBecomeTheTemperatureFile() throws Exception {
		File data = new File("target/lines.txt");
		Files.write(data.toPath(), Arrays.asList("r19", "2\t25.5", "x", "193\t40", "0\t41", "4\t22.5",
				"2\t26.5", "Stop"), Charset.forName("UTF-8"));
		scanner = new Gui.Scanner(data.getPath());
		final String dir = new File(scanner.dir, "Rules").getPath();
		menu.name = "Rules";
		new Thread() {
			public void run() {
				// run blocks until the scan ends, so it runs on its own thread while this one
				// answers the dialog.
				new ProgressBar(menu).run(dir, Gui.PORT, "Rules", 16, 12);
			}
		}.start();
		assertEquals(Messages.getString("ProgressBar.ParseError") + "\nx\n", Gui.closeDialog());
		Gui.showingFrame("Rules");
		assertTrue(scanner.said.contains("scan size: 16 x 12"));
		List<String> expected = new ArrayList<String>(Arrays.asList("0.0", "26.5", "26.5"));
		// 192 - 3 = 189 values of 22.5 follow the first three.
		expected.addAll(Collections.nCopies(16 * 12 - 3, "22.5"));
		expected.addAll(Arrays.asList("19", "Rules", "r16", "l12"));
		assertEquals(expected, lines(new File(dir)));
	}

	@Test
	public void aFolderThatCannotBeMadeIsReported() throws Exception {
		File data = new File("target/lines.txt");
		Files.write(data.toPath(), Arrays.asList("r19", "1\t25.5", "Stop"), Charset.forName("UTF-8"));
		scanner = new Gui.Scanner(data.getPath());
		// The parent folder missing does not exist, so the project folder cannot be made and
		// WriteError names it.
		final String dir = new File(scanner.dir, "missing/Rules").getPath();
		final ProgressBar progress = new ProgressBar(menu);
		new Thread() {
			public void run() {
				progress.run(dir, Gui.PORT, "Rules", 16, 12);
			}
		}.start();
		assertEquals(Messages.getString("ProgressBar.WriteError", dir), Gui.closeDialog());
		assertFalse(progress.isShowing());
		// the serial thread is done with the dialog once it has let the port go
		scanner.waitFor("port closed");
	}

	@Test
	public void noScannerGivesTheNotConnectedError() throws Exception {
		scanner = new Gui.Scanner();
		// A port path with no scanner behind it; New project then warns ArduinoNotFound and Start
		// gives NotConnected.
		StartMenu.SETTINGS.setProperty("comPort", "target/no-scanner");
		Gui.newProject(menu, "Loft");
		assertEquals(Messages.getString("CameraPreviewFrame.ArduinoNotFound"), Gui.closeDialog());
		start(Messages.getString("CameraPreviewFrame.Resolution32x24"));
		assertEquals(Messages.getString("ProgressBar.NotConnected"), Gui.closeDialog());
	}
}
