/*
 * Opens the result window of a 16 x 12 scan through StartMenu.displayProject and checks figures,
 * colours, the mouse, the sliders, units and saving. show writes tempvalues.txt and a blank 640 x
 * 480 Webcam.jpg to target/output-test. Tests then read private Output fields by reflection, take
 * colours from a freshly made thermal image and send mouse events to the AutoResizeImage. SETTINGS
 * and the default locale are static, so setUp sets the UK locale and removes the mirror setting,
 * and tearDown disposes every window.
 */
package com.zendalix.thermal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The result window of a 16 x 12 scan: cells of 40 px, temperatures t[x][y]. */
public class OutputTest {
	/**
	 * 16 cells of 40 px span 640 px and 12 span 480 px, the size of the webcam image written in
	 * show.
	 */
	private static final int ROWS = 16, LINES = 12, CELL = 40;
	private final float[][] t = new float[ROWS][LINES];
	private File dir;
	private StartMenu menu;
	private Output output;

	@Before
	public void setUp() throws Exception {
		Locale.setDefault(Locale.UK);
		StartMenu.SETTINGS.remove("mirrorThermalImage");
		for (int x = 0; x < ROWS; x++) {
			for (int y = 0; y < LINES; y++) {
				// Every cell starts at 21, so the minimum of 20 and the maximum of 30 come only
				// from the cells set below.
				t[x][y] = 21;
			}
		}
		t[0][0] = 20;
		t[15][11] = 30;
		// 21.5 is the mean of 21 and 22, the middle two of the corner square described below;
		// t[4][5] stays 21, so this cell's colour is what that corner must show.
		t[8][8] = 21.5f;
		// the corner square of cell (4, 4) takes the middle two of 20, 21, 22, 30
		t[4][4] = 20;
		t[5][4] = 22;
		t[5][5] = 30;
	}

	@After
	public void tearDown() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private Output show() throws Exception {
		dir = new File("target/output-test");
		dir.mkdirs();
		PrintWriter pw = new PrintWriter(new File(dir, "tempvalues.txt"));
		// the scanner sends the last column first, each from its last line to its first
		for (int x = ROWS - 1; x >= 0; x--) {
			for (int y = LINES - 1; y >= 0; y--) {
				pw.println(t[x][y]);
			}
		}
		// Four closing lines: the ambient temperature, read back as 22.00°C, the project name, r
		// with the row count and l with the line count, the same layout ScanTest finds in a real
		// scan.
		pw.println("22\nLab\nr16\nl12");
		pw.close();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "Webcam.jpg"));
		Gui.onEdt(new Runnable() {
			public void run() {
				menu = new StartMenu();
				// displayProject titles the result window with name, which is how
				// showingFrame("Lab") finds it.
				menu.name = "Lab";
				menu.displayProject(dir.getPath(), ROWS, LINES);
			}
		});
		Frame result = Gui.showingFrame("Lab");
		return output = Gui.find(result, Output.class, null);
	}

	private Object field(String name) throws Exception {
		// The tests depend on the private field names of Output; renaming a field breaks them
		// here.
		java.lang.reflect.Field f = Output.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(output);
	}

	private String label(String name) throws Exception {
		Object c = field(name);
		// A slider is written as minimum..maximum@value, so 27..54@30 means a range of 27 to 54
		// with the knob at 30.
		return c instanceof JLabel ? ((JLabel) c).getText() : String.valueOf(((JSlider) c).getMinimum()
				+ ".." + ((JSlider) c).getMaximum() + "@" + ((JSlider) c).getValue());
	}

	/** Moves (or clicks) the mouse over the thermal image at a cell's upper left part. */
	private void mouse(final int id, final int x, final int y) throws Exception {
		final AutoResizeImage image = Gui.find(output, AutoResizeImage.class, null);
		Gui.onEdt(new Runnable() {
			public void run() {
				// The pointer lands 5 px inside the cell, at (x * 40 + 5, y * 40 + 5); for cell
				// (15, 11) that is (605, 445).
				image.dispatchEvent(new MouseEvent(image, id, 0, 0, x * CELL + 5, y * CELL + 5, 1, false,
						MouseEvent.BUTTON1));
			}
		});
	}

	private Color cell(int x, int y, int dx) {
		// A new image is made at each call, so it reflects the present sliders, scheme and marks.
		BufferedImage img = (BufferedImage) output.CreateThermalImage();
		return new Color(img.getRGB(x * CELL + dx, y * CELL + dx));
	}

	private int scaleColour() throws Exception {
		ImageIcon icon = (ImageIcon) ((JLabel) field("colourscale")).getIcon();
		// Row 5 of the scale's first column gives its lowest colour, compared with the colour of
		// the coldest cell.
		return ((BufferedImage) icon.getImage()).getRGB(0, 5);
	}

	@Test
	public void theResultShowsImagesAndFigures() throws Exception {
		show();
		assertEquals("22.00\u00b0C", label("ambienttemp"));
		assertEquals("20.00\u00b0C", label("mintemp"));
		assertEquals("30.00\u00b0C", label("maxtemp"));
		// 16 x 12 = 192 cells: the six set cells plus 186 at 21.
		assertEquals(String.format("%.2f\u00b0C", (20 + 30 + 21.5 + 20 + 22 + 30 + 21 * 186) / 192), label("averagetemp"));
		assertEquals("16 x 12", label("resolution"));
		assertEquals(Messages.getString("Output.NA"), label("mouseovertemp"));
		// the range split at the room temperature
		assertEquals("27..54@30", label("maxslider"));
		assertEquals("0..22@20", label("minslider"));
		// both ends of the range take the scheme's end colours; the corner takes the middle two
		assertEquals(new Color(28, 1, 108), cell(0, 0, 15));
		assertEquals(new Color(132, 26, 0), cell(15, 11, 15));
		// dx 35 reads pixel (195, 195), the corner of cell (4, 4) that touches cells (5, 4), (5,
		// 5) and (4, 5).
		assertEquals(cell(8, 8, 15), cell(4, 4, 35));
		assertEquals(new Color(28, 1, 108).getRGB(), scaleColour());
	}

	@Test
	public void belowZeroTheMaximumIsTheWarmestCell() throws Exception {
		for (float[] column : t) {
			for (int y = 0; y < LINES; y++) {
				// After the shift each cell is below zero and the warmest is 30 - 40 = -10.
				column[y] -= 40;
			}
		}
		show();
		assertEquals("-10.00\u00b0C", label("maxtemp"));
	}

	@Test
	public void hoverShowsTheCellUnderTheMouse() throws Exception {
		show();
		mouse(MouseEvent.MOUSE_MOVED, 15, 11);
		assertEquals("30.00\u00b0C", label("mouseovertemp"));
		mouse(MouseEvent.MOUSE_MOVED, 0, 0);
		assertEquals("20.00\u00b0C", label("mouseovertemp"));
		// y = LINES points one line below the grid, at pixel row 485, where there is no cell.
		mouse(MouseEvent.MOUSE_MOVED, 3, LINES);
		assertEquals(Messages.getString("Output.NA"), label("mouseovertemp"));
		mouse(MouseEvent.MOUSE_MOVED, 8, 8);
		// Leaving the image restores the not-available text even though a cell was shown just
		// before.
		mouse(MouseEvent.MOUSE_EXITED, 8, 8);
		assertEquals(Messages.getString("Output.NA"), label("mouseovertemp"));
	}

	@Test
	public void theMirrorSettingFlipsTheImage() throws Exception {
		StartMenu.SETTINGS.setProperty("mirrorThermalImage", "true");
		show();
		// Mirrored, the column x on screen holds t[15 - x], so cell (0, 11) shows the 30 of
		// t[15][11] and (15, 0) the 20 of t[0][0].
		mouse(MouseEvent.MOUSE_MOVED, 0, 11);
		assertEquals("30.00\u00b0C", label("mouseovertemp"));
		mouse(MouseEvent.MOUSE_MOVED, 15, 0);
		assertEquals("20.00\u00b0C", label("mouseovertemp"));
	}

	@Test
	public void aClickMarksACellAndASecondOneRemovesTheMark() throws Exception {
		show();
		// dx 20 is the middle of the cell, where the click mark shows as black.
		Color before = cell(8, 8, 20);
		mouse(MouseEvent.MOUSE_CLICKED, 8, 8);
		assertEquals(Color.black, cell(8, 8, 20));
		mouse(MouseEvent.MOUSE_CLICKED, 8, 8);
		assertEquals(before, cell(8, 8, 20));
	}

	@Test
	public void theSlidersSetTheDisplayRange() throws Exception {
		show();
		final JLabel colourscale = (JLabel) field("colourscale");
		int[] scale = Gui.pixels(colourscale);
		// Cell (1, 0) holds 21, inside the first range, so it is not yet the lowest colour.
		assertNotEquals(new Color(28, 1, 108), cell(1, 0, 15));
		Gui.onEdt(new Runnable() {
			public void run() {
				try {
					((JSlider) field("minslider")).setValue(22);
					((JSlider) field("maxslider")).setValue(28);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// below the range the first colour, above it the last
		assertEquals(new Color(28, 1, 108), cell(1, 0, 15));
		assertEquals(new Color(132, 26, 0), cell(5, 5, 15));
		// The colour scale is repainted to the new range too.
		assertFalse(java.util.Arrays.equals(scale, Gui.pixels(colourscale)));
	}

	@Test
	public void theColourSchemeSwitchesImageAndScale() throws Exception {
		show();
		Gui.click(output, Messages.getString("Output.RedYellow"));
		assertEquals(new Color(0, 0, 5), cell(0, 0, 15));
		assertEquals(new Color(252, 254, 253), cell(15, 11, 15));
		// The scale's lowest colour follows the scheme too.
		assertEquals(new Color(0, 0, 5).getRGB(), scaleColour());
	}

	@Test
	public void unitsFollowTheLocaleAndTheButtons() throws Exception {
		// The US locale makes Fahrenheit the default, so 20°C reads 68.00°F and 30°C reads
		// 86.00°F.
		Locale.setDefault(Locale.US);
		show();
		assertEquals("68.00\u00b0F", label("mintemp"));
		assertEquals("81..130@86", label("maxslider"));
		mouse(MouseEvent.MOUSE_MOVED, 15, 11);
		assertEquals("86.00\u00b0F", label("mouseovertemp"));
		// The Celsius button brings back the UK figures, slider range included.
		Gui.click(output, Messages.getString("Output.Celsius"));
		assertEquals("20.00\u00b0C", label("mintemp"));
		assertEquals("27..54@30", label("maxslider"));
	}

	@Test
	public void saveWritesTheCombinedImageAsJpeg() throws Exception {
		show();
		Gui.click(output, Messages.getString("Output.CombinedImage"));
		// SaveIMG opens a modal file chooser that blocks until it closes, so it is queued and the
		// chooser is found from this thread.
		Gui.later(new Runnable() {
			public void run() {
				output.SaveIMG();
			}
		});
		final JFileChooser chooser = Gui.waitFor(new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						return Gui.find((JDialog) w, JFileChooser.class, null);
					}
				}
				return null;
			}
		});
		FileFilter[] filters = chooser.getChoosableFileFilters();
		assertEquals(1, filters.length);
		// One JPEG filter, which accepts both extensions in any case and rejects other types.
		assertTrue(filters[0].accept(new File("a.JPG")) && filters[0].accept(new File("b.jpeg")));
		assertFalse(filters[0].accept(new File("c.png")));
		final File file = new File(dir, "saved.jpg");
		// Removing an old file means the read below can only succeed once the new one is written.
		file.delete();
		Gui.onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		BufferedImage saved = Gui.waitFor(new Callable<BufferedImage>() {
			public BufferedImage call() {
				try {
					return ImageIO.read(file);
				}
				catch (Exception e) {
					return null; // not yet written
				}
			}
		});
		// The combined image is 640 + 640 + 30 px wide and 480 + 80 px high, from the two 640 x
		// 480 images.
		assertArrayEquals(new int[] {640 + 640 + 30, 480 + 80}, new int[] {saved.getWidth(), saved.getHeight()});
	}
}
