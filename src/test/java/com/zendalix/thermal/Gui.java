package com.zendalix.thermal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Test helpers: the event thread, modal dialogs, components found by their text, the scanner stand-in. */
class Gui {
	static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Types the project name and presses New project, which may open a modal dialog. */
	static void newProject(final StartMenu menu, final String name) {
		later(new Runnable() {
			public void run() {
				find(menu, JTextField.class, null).setText(name);
				find(menu, AbstractButton.class, Messages.getString("StartMenu.NewProject")).doClick();
			}
		});
	}

	/** Closes the main window as a user does, but for the end of the program, and every other window. */
	static void close(StartMenu menu) {
		for (WindowListener l : menu.getWindowListeners()) {
			l.windowClosing(new WindowEvent(menu, WindowEvent.WINDOW_CLOSING));
		}
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/** Waits for a message dialog, closes it and returns its message. */
	static String closeDialog() throws Exception {
		final JOptionPane pane = waitFor(new Callable<JOptionPane>() {
			public JOptionPane call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane p = find((JDialog) w, JOptionPane.class, null);
						if (p != null) {
							return p;
						}
					}
				}
				return null;
			}
		});
		onEdt(new Runnable() {
			public void run() {
				SwingUtilities.getWindowAncestor(pane).dispose();
			}
		});
		return String.valueOf(pane.getMessage());
	}

	static Frame showingFrame(final String title) throws Exception {
		return waitFor(new Callable<Frame>() {
			public Frame call() {
				for (Frame f : Frame.getFrames()) {
					if (f.isShowing() && title.equals(f.getTitle())) {
						return f;
					}
				}
				return null;
			}
		});
	}

	/** The first component of the type whose text is the given one (any text if null). */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		List<T> found = all(c, type, text);
		return found.isEmpty() ? null : found.get(0);
	}

	static <T extends Component> List<T> all(Container c, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			String t = child instanceof AbstractButton ? ((AbstractButton) child).getText()
					: child instanceof JLabel ? ((JLabel) child).getText() : null;
			if (type.isInstance(child) && (text == null || text.equals(t))) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type, text));
			}
		}
		return found;
	}

	static void click(final Container c, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				find(c, AbstractButton.class, text).doClick();
			}
		});
	}

	static int[] pixels(final Component c) throws Exception {
		final BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(new Runnable() {
			public void run() {
				c.paint(img.getGraphics());
			}
		});
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** True when the component shows new frames: two paints a moment apart differ. */
	static boolean live(Component c) throws Exception {
		int[] before = pixels(c);
		Thread.sleep(300);
		return !Arrays.equals(before, pixels(c));
	}

	/** stubs/scanner.py on the port the tests name; what it prints is collected. */
	static class Scanner {
		final List<String> said = new ArrayList<String>();
		/** The working folder of the projects, new for each stand-in. */
		final File dir = Files.createTempDirectory("thermal").toFile();
		private final Process process;

		Scanner(String... linesFile) throws Exception {
			List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/scanner.py", PORT));
			cmd.addAll(Arrays.asList(linesFile));
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			out.readLine();
			new Thread() {
				public void run() {
					try {
						for (String line; (line = out.readLine()) != null;) {
							synchronized (said) {
								said.add(line);
							}
						}
					}
					catch (Exception e) {
						// the stand-in has ended
					}
				}
			}.start();
			StartMenu.SETTINGS.setProperty("comPort", PORT);
			StartMenu.SETTINGS.setProperty("workingDir", dir.getPath() + File.separator);
		}

		void waitFor(final String line) throws Exception {
			Gui.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					synchronized (said) {
						return said.contains(line);
					}
				}
			});
		}

		void stop() throws Exception {
			process.destroy();
			process.waitFor();
		}
	}
}
