/*
 * Exercises WebcamPanel with camera device paths: opening the first device when no id is given or
 * the named one otherwise, reopening after disposal, the warning for an unknown device, and saving
 * the last frame as a JPEG. Each test uses its own panel field, which tearDown disposes
 * afterwards.
 */
package com.zendalix.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class WebcamPanelTest {
	private final WebcamPanel panel = new WebcamPanel();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, including failing ones, so each panel's capture is released.
		panel.disposeCapture();
	}

	@Test
	public void noIdOpensTheFirstCameraAndAnIdTheNamedOne() throws Exception {
		panel.run(null);
		assertEquals("/dev/video0", panel.getDeviceID());
		WebcamPanel named = new WebcamPanel();
		named.run("/dev/video1");
		assertEquals("/dev/video1", named.getDeviceID());
	}

	@Test
	public void disposeStopsEveryStreamAndALaterRunOpensTheCameraAgain() throws Exception {
		panel.run(null);
		// Running twice before one dispose checks that a single dispose stops both streams.
		panel.run(null);
		panel.disposeCapture();
		assertFalse(Gui.live(panel));
		panel.run("/dev/video0");
		assertTrue(Gui.live(panel));
	}

	@Test
	public void anUnknownCameraWarns() throws Exception {
		// The Runnable cannot throw checked exceptions, so any failure from run is rethrown
		// unchecked.
		Gui.later(new Runnable() {
			public void run() {
				try {
					panel.run("/dev/none");
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(Messages.getString("WebcamPanel.CameraNotConnected"), Gui.closeDialog());
	}

	@Test
	public void saveImageWritesTheLastFrame() throws Exception {
		final File dir = new File("target");
		// Deleting any earlier file keeps an image left by a previous run from satisfying the size
		// check.
		new File(dir, "Webcam.jpg").delete();
		panel.run(null);
		// the stand-in's frames are 320 x 240; the blank image before the first frame is 640 x 480
		Gui.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Saving and reading back happen inside the wait so the check is repeated until a
				// captured frame has replaced the blank image.
				panel.saveImage(dir.getPath());
				BufferedImage saved = ImageIO.read(new File(dir, "Webcam.jpg"));
				return saved.getWidth() == 320 && saved.getHeight() == 240;
			}
		});
	}
}
