/*
 * Builds the main window, where the user names a project and then calibrates and scans from the
 * webcam preview. Pressing New project stores the trimmed name in the public name field, adds the
 * CameraPreviewFrame to the window the first time only, and runs it. The Camera menu is rebuilt
 * from WebcamPanel.getCaptureList each time it opens. Choosing another camera switches the
 * preview, puts cameraPort into the static SETTINGS and writes all of SETTINGS to
 * settings.properties beside the jar. main loads that file before the window is built on the event
 * thread, and displayProject stops the preview and shows a finished scan in a window of its own.
 */
package com.zendalix.thermal;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.zendalix.Utility;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main window: a project name, the calibration panel with its webcam preview, and the Camera
 * menu. It owns the settings read from settings.properties beside the jar.
 */
public class StartMenu extends JFrame {
	private static final long serialVersionUID = 2863457918244513062L;

	/**
	 * Shared by the whole program and by the tests, which set keys such as comPort, workingDir and
	 * mirrorThermalImage here before opening windows.
	 */
	public static final Properties SETTINGS = new Properties();
	/**
	 * Resolved once, when the class loads; when the classes run from target/classes, getJarPath
	 * gives target, so tests use target/settings.properties.
	 */
	private static final File SETTINGS_FILE =
			new File(Utility.getJarPath(), "settings.properties");

	/** The project name, read by CameraPreviewFrame when a scan starts. */
	public String name;

	private JTextField nameField = new JTextField(20);
	private JMenu cameraMenu = new JMenu(Messages.getString("StartMenu.Camera"));
	/**
	 * Built with the window but kept out of the content pane until a name is accepted, so its
	 * getParent stays null until then.
	 */
	private CameraPreviewFrame preview = new CameraPreviewFrame(this);

	public StartMenu() {
		String version = Utility.getJarVersion();
		setTitle(version == null ? Messages.getString("StartMenu.Title") :
				Messages.getString("StartMenu.TitleVersion", version));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Window listeners run before EXIT_ON_CLOSE ends the program, so the preview gets to
		// release the camera and the serial port first.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				preview.close();
			}
		});

		JPanel namePanel = new JPanel();
		namePanel.add(new JLabel(Messages.getString("StartMenu.ProjectName")));
		namePanel.add(this.nameField);
		JButton newProject = new JButton(Messages.getString("StartMenu.NewProject"));
		newProject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				newProjectActionPerformed(evt);
			}
		});
		namePanel.add(newProject);
		getContentPane().add(namePanel, BorderLayout.NORTH);

		// The list is read each time the menu opens, so it shows the camera in use.
		this.cameraMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent evt) {
				fillCameraMenu();
			}
			public void menuDeselected(MenuEvent evt) {
			}
			public void menuCanceled(MenuEvent evt) {
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(this.cameraMenu);
		setJMenuBar(menuBar);
		pack();
	}

	private void newProjectActionPerformed(ActionEvent evt) {
		// Trimming means a name of spaces only also gets the warning, and name keeps its old
		// value, which is null before the first project.
		String text = this.nameField.getText().trim();
		if (text.length() == 0) {
			JOptionPane.showMessageDialog(this,
					Messages.getString("StartMenu.EmptyName"),
					Messages.getString("Warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		this.name = text;
		// For a second project the preview is already in the window; adding and packing happen
		// only once, and run is called each time.
		if (this.preview.getParent() == null) {
			getContentPane().add(this.preview, BorderLayout.CENTER);
			pack();
		}
		try {
			// A CaptureException is only printed; name stays set and the preview stays in the
			// window.
			this.preview.run();
		}
		catch (CaptureException e) {
			e.printStackTrace(System.err);
		}
	}

	private void fillCameraMenu() {
		// The menu is refilled on every opening, so old items go and a new ButtonGroup keeps one
		// radio item selected.
		this.cameraMenu.removeAll();
		ButtonGroup group = new ButtonGroup();
		for (CaptureDeviceInfo info : WebcamPanel.getCaptureList()) {
			final String id = info.getDeviceID();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getDescription(),
					id.equals(this.preview.getCameraID()));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					selectCamera(id);
				}
			});
			group.add(item);
			this.cameraMenu.add(item);
		}
	}

	private void selectCamera(String id) {
		// Picking the camera already in use does nothing, and the settings file is not rewritten.
		if (id.equals(this.preview.getCameraID())) {
			return;
		}
		this.preview.changeCamera(id);
		// Stores the ID the preview reports after the change, not the requested one.
		SETTINGS.setProperty("cameraPort", this.preview.getCameraID());
		try {
			// All of SETTINGS is written over the file; on an IOException the new value stays in
			// memory only.
			OutputStream out = new FileOutputStream(SETTINGS_FILE);
			try {
				SETTINGS.store(out, null);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Called by ProgressBar when a scan has finished: the preview stops and the result opens in a
	 * window of its own.
	 */
	public void displayProject(String dirName, int rows, int lines) {
		// Pausing the preview here is what ScanTest checks when it finds the preview no longer
		// changing under the result window.
		this.preview.stop();
		JFrame window = new JFrame(this.name);
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Output output = new Output(window);
		window.getContentPane().add(output);
		// Output is filled before pack, so the window takes the size of the loaded images and
		// figures.
		output.run(dirName, rows, lines);
		window.pack();
		window.setVisible(true);
	}

	public static void main(String[] args) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it is printed and
			// the program starts with empty settings.
			InputStream in = new FileInputStream(SETTINGS_FILE);
			try {
				SETTINGS.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace(System.err);
		}
		try {
			// Native camera libraries placed in lib beside the jar can then be loaded.
			Utility.addSystemLibDir(Utility.getJarPath() + File.separator + "lib");
		}
		catch (IOException e) {
			e.printStackTrace(System.err);
		}
		// The window is created later on the event thread, after the settings and library folder
		// are in place.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new StartMenu().setVisible(true);
			}
		});
	}
}
