/*
 * Calibration screen that pairs a live webcam preview with a serial link to a controller board.
 * run opens the port named by the "comPort" setting and starts the preview on the "cameraPort"
 * device. Each point-selection, arrow or Set button then sends a single command character, chosen
 * by which calibration point is selected. Start saves a preview image into a new timestamped
 * folder, reads the chosen resolution, closes the serial link and passes the folder, port name and
 * resolution to ProgressBar. stop and close both release the port; stop then calls stopCapture on
 * the preview, and close calls disposeCapture.
 */
package com.zendalix.thermal;

import com.lti.civil.CaptureException;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CameraPreviewFrame extends JComponent {
	private static final long serialVersionUID = 931355892401087251L;
	/**
	 * Supplies the name used for the output folder and is handed on to ProgressBar.
	 */
	private StartMenu parent;
	/**
	 * Both fields are null while no port is open: send checks output for null, and endSerial
	 * resets both after closing.
	 */
	private OutputStream output;
	private SerialPort port;
	
	/**
	 * Measurement resolution taken from the radio buttons, set only when Start is pressed and 0
	 * before that.
	 */
	private int width;
	private int height;
	
	public CameraPreviewFrame(StartMenu parent) {
		this.initComponents();
		this.parent = parent;		
	}
	
	public void run() throws CaptureException{
		// Connect to the serial port
		try {
			// Closing any earlier connection first lets run be called again, for example after
			// stop, without the old port still held here.
			this.endSerial();
			// Any failure, an unknown port name included, lands in the catch below with output
			// left null, so later send calls do nothing.
			CommPortIdentifier portId = CommPortIdentifier.
					getPortIdentifier(StartMenu.SETTINGS.
							getProperty("comPort"));
			// Open the port
			this.port = (SerialPort) portId.open("serial talk", 115200);
			// Set up the output stream
			this.output = this.port.getOutputStream();
			// Set the port properties
			this.port.setSerialPortParams(
					115200,
	         	   		SerialPort.DATABITS_8,
				   		SerialPort.STOPBITS_1,
				   		SerialPort.PARITY_NONE);
		}
		catch (Exception e) {
			// A missing board only produces a warning; the camera preview below still starts.
			JOptionPane.showMessageDialog(this,
					Messages.getString("CameraPreviewFrame.ArduinoNotFound"),
					Messages.getString("Warning"),
					JOptionPane.WARNING_MESSAGE);
			System.err.println("Can not open port " +
					StartMenu.SETTINGS.getProperty("comPort"));
		}
		
		this.wcamPanel.run(StartMenu.SETTINGS.getProperty("cameraPort"));
		this.setVisible(true);
	}
	
	public void send(char s) {
		// this writes information through the serial port
		try {
			// While no port is open, the command is dropped without any message.
			if (this.output != null) {
				// OutputStream.write(int) sends only the low 8 bits of the char, so each command
				// is one byte; flushing pushes it out at once instead of waiting for more output.
				this.output.write(s);
				this.output.flush();
			}
		}
		catch (Exception e) {
	    	e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Close the serial connection
	 */
	private void endSerial() {
		try {
			// The stream is closed before the port it came from, and nulling each field makes a
			// second call do nothing.
			if (this.output != null) {
				this.output.close();
				this.output = null;
			}
			if (this.port != null) {
				this.port.close();
				this.port = null;
			}
		}
		catch (Exception e) {
	    	e.printStackTrace(System.err);
		}
	}
	
	public void stop() {
		this.endSerial();
		try {
			this.wcamPanel.stopCapture();
		}
		catch (CaptureException ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	public void close() {
		this.endSerial();		
		try {
			this.wcamPanel.disposeCapture();
		}
		catch (CaptureException ex) {
			ex.printStackTrace(System.err);
		}
	}

	private void initComponents() {
		// Outer grid: the control panel takes the first cell with default constraints, and the
		// preview takes the rest of the row and two rows of height.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		this.setLayout(gridbag);
		
		GridBagLayout leftGridbag = new GridBagLayout();
		GridBagConstraints leftConstraints = new GridBagConstraints();

		
		this.leftpanel.setBackground(Color.white);
		this.leftpanel.setBorder(BorderFactory.createEtchedBorder());
		this.leftpanel.setLayout(leftGridbag);
		
		// In the control panel, REMAINDER ends a row and gridwidth 1 leaves room for the next
		// component on the same row. That is how each point radio button shares its row with its
		// Set button.
		leftConstraints.fill = GridBagConstraints.BOTH;
        Insets defaultInsets = new Insets(4, 4, 4, 4);
        leftConstraints.insets = defaultInsets;
		this.calibration.setFont(new Font("Dialog", Font.BOLD, 18));
		this.calibration.setText(Messages.getString("CameraPreviewFrame.Calibration"));
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.leftpanel.add(this.calibration, leftConstraints);
		
		this.middleselected.setBackground(Color.white);
		this.pointGroup.add(this.middleselected);
		this.middleselected.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.middleselected.setSelected(true);
		this.middleselected.setText(Messages.getString("CameraPreviewFrame.MiddlePoint"));
		this.middleselected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				middleselectedActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = 1;
		this.leftpanel.add(this.middleselected, leftConstraints);
		
		this.middleset.setFont(new Font("Dialog", Font.BOLD, 12));
		this.middleset.setText(Messages.getString("CameraPreviewFrame.Set"));
		this.middleset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				middlesetActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.leftpanel.add(this.middleset, leftConstraints);
		
		this.bottomselected.setBackground(Color.white);
		this.pointGroup.add(this.bottomselected);
		this.bottomselected.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.bottomselected.setText(Messages.getString("CameraPreviewFrame.LeftBottom"));
		this.bottomselected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				bottomselectedActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = 1;
		this.leftpanel.add(this.bottomselected, leftConstraints);
		
		this.bottomset.setFont(new Font("Dialog", Font.BOLD, 12));
		this.bottomset.setText(Messages.getString("CameraPreviewFrame.Set"));
		this.bottomset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				bottomsetActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.leftpanel.add(this.bottomset, leftConstraints);
		
		this.up.setText("\u2191");
		this.up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				upActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// fill NONE keeps the arrow buttons at their natural size. Up and down each sit alone on a
		// row, while left and right share one row and are pushed to its west and east edges.
		leftConstraints.fill = GridBagConstraints.NONE;
		this.leftpanel.add(this.up, leftConstraints);
		
		this.left.setText("\u2190");
		this.left.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				leftActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = 1;
		leftConstraints.anchor = GridBagConstraints.WEST;
		this.leftpanel.add(this.left, leftConstraints);
		
		this.right.setText("\u2192");
		this.right.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				rightActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		leftConstraints.anchor = GridBagConstraints.EAST;
		this.leftpanel.add(this.right, leftConstraints);
		// anchor is reset so that the down arrow and everything after it are centered again.
		leftConstraints.anchor = GridBagConstraints.CENTER;
		
		this.down.setText("\u2193");
		this.down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				downActionPerformed(evt);
			}
		});
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.leftpanel.add(this.down, leftConstraints);
		
		this.resolutionLabel.setFont(new Font("Dialog", Font.BOLD, 18));
		this.resolutionLabel.setText(Messages.getString("CameraPreviewFrame.Resoluion"));
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// BOTH is restored after the arrow rows, so the remaining items stretch to the column
		// width.
		leftConstraints.fill = GridBagConstraints.BOTH;
		this.leftpanel.add(this.resolutionLabel, leftConstraints);
		
		this.resolutionGroup.add(this.resolution64x48);
		this.resolution64x48.setFont(new Font("Dialog", Font.PLAIN, 14));
		this.resolution64x48.setSelected(true);
		this.resolution64x48.setText(Messages.getString("CameraPreviewFrame.Resolution64x48"));
		this.resolution64x48.setBackground(Color.white);
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// Zero top and bottom insets keep the two resolution choices close together; the default
		// insets are restored for the Start button.
		leftConstraints.insets = new Insets(0, defaultInsets.left, 0,
				defaultInsets.left);
		this.leftpanel.add(this.resolution64x48, leftConstraints);
		
		this.resolutionGroup.add(this.resolution32x24);
		this.resolution32x24.setFont(new Font("Dialog", Font.PLAIN, 14));
		this.resolution32x24.setText(Messages.getString("CameraPreviewFrame.Resolution32x24"));
		this.resolution32x24.setBackground(Color.white);
		leftConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.leftpanel.add(this.resolution32x24, leftConstraints);
		
		this.start.setFont(new Font("Dialog", Font.BOLD, 18));
		this.start.setText(Messages.getString("CameraPreviewFrame.Start"));
		this.start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				startActionPerformed(evt);
			}
		});
		leftConstraints.insets = defaultInsets;
		this.leftpanel.add(this.start, leftConstraints);
		
        this.add(this.leftpanel, c);

		c.gridwidth = GridBagConstraints.REMAINDER;
		this.wcamPanel.setBorder(BorderFactory.createEtchedBorder());
		
		GroupLayout wcamPanelLayout = new GroupLayout(this.wcamPanel);
		this.wcamPanel.setLayout(wcamPanelLayout);
		// With no child components, the 0, 636, Short.MAX_VALUE gap gives the preview panel a
		// preferred width of 636 and lets it grow without limit; the vertical gap does the same
		// with 476.
		wcamPanelLayout.setHorizontalGroup(
			wcamPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addGap(0, 636, Short.MAX_VALUE)
		);
		wcamPanelLayout.setVerticalGroup(
			wcamPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addGap(0, 476, Short.MAX_VALUE)
		);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 2;
		this.add(this.wcamPanel, c);
	}

	/**
	 * Commands depend on the selected point. The middle point uses b, c, d and e for left, right,
	 * up and down, and f for Set. The left-bottom point uses g, h, i and j, and k for Set. The
	 * middle point starts selected.
	 */
	private void rightActionPerformed(ActionEvent evt) {
		if (this.middleselected.isSelected()) {
			this.send('c');
		}
		else if (this.bottomselected.isSelected()) {
			this.send('h');
		}
	}

	private void middlesetActionPerformed(ActionEvent evt) {
		if (this.middleselected.isSelected()) {
			this.send('f');
		}
	}

	private void bottomsetActionPerformed(ActionEvent evt) {
		if (this.bottomselected.isSelected()) {
			this.send('k');
		}
	}

	private void downActionPerformed(ActionEvent evt) {
		if (this.middleselected.isSelected()) {
			this.send('e');
		}
		else if (this.bottomselected.isSelected()) {
			this.send('j');
		}
	}

	private void leftActionPerformed(ActionEvent evt) {
		if (this.middleselected.isSelected()) {
			this.send('b');
		}
		else if (this.bottomselected.isSelected()) {
			this.send('g');
		}
	}

	private void upActionPerformed(ActionEvent evt) {
		if (this.middleselected.isSelected()) {
			this.send('d');
		}
		else if (this.bottomselected.isSelected()) {
			this.send('i');
		}
	}

	private void startActionPerformed(ActionEvent evt) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
		String date = sdf.format(new Date());
		// workingDir is concatenated without a separator, so it must end with one. The folder name
		// is the parent's name followed by the start time as yyyyMMdd-HHmm in parentheses.
		String dirName = StartMenu.SETTINGS.getProperty("workingDir") +
				this.parent.name + " (" + date + ")";
		File f = new File(dirName);
		// mkdir creates only the last level, so the workingDir folder must already exist. A folder
		// made by an earlier start in the same minute is reused.
		if (!f.isDirectory()) {
			f.mkdir();
		}
		
    	try {
    		this.wcamPanel.saveImage(dirName);
    	}
    	catch (CaptureException ex) {
    		ex.printStackTrace(System.err);
    	}
		
		// 64x48 is selected initially, so width and height are set on the first press.
		if (this.resolution64x48.isSelected()) {
			this.width = 64;
			this.height = 48;
		}
		else if (this.resolution32x24.isSelected()) {
			this.width = 32;
			this.height = 24;
		}
		
		// The serial link is closed before ProgressBar receives the port name, so this component
		// no longer holds the port.
		this.endSerial();

		ProgressBar progressbar = new ProgressBar(this.parent);
    	progressbar.run(dirName, StartMenu.SETTINGS.getProperty("comPort"),
    			this.parent.name, this.width, this.height);
	}

	/**
	 * Selecting a point sends m for left-bottom, or l for middle below, as soon as the radio
	 * button fires its action.
	 */
	private void bottomselectedActionPerformed(ActionEvent evt) {
		this.send('m');
	}

	private void middleselectedActionPerformed(ActionEvent evt) {
		this.send('l');
	}

	/**
	 * These initializers run before the constructor body, which is why the constructor can call
	 * initComponents and use these components.
	 */
	private JPanel leftpanel = new JPanel();
	private JLabel calibration = new JLabel();
	private JRadioButton middleselected = new JRadioButton();
	private JRadioButton bottomselected = new JRadioButton();
	private JButton bottomset = new JButton();
	private JButton middleset = new JButton();
	private ButtonGroup pointGroup = new ButtonGroup();
	private ButtonGroup resolutionGroup = new ButtonGroup();
	private JButton up = new JButton();
	private JButton left = new JButton();
	private JButton right = new JButton();
	private JButton down = new JButton();
	private JLabel resolutionLabel = new JLabel();
	private JRadioButton resolution64x48 = new JRadioButton();
	private JRadioButton resolution32x24 = new JRadioButton();
	private JButton start = new JButton();
	private WebcamPanel wcamPanel = new WebcamPanel();	
	
	public String getCameraID() {
		return this.wcamPanel.getDeviceID();		
	}

	/**
	 * The current capture is disposed before the new device id is started. A failure in either
	 * step is only printed, so no preview may be running afterwards.
	 */
	public void changeCamera(String id) {
		try {
			this.wcamPanel.disposeCapture();
			this.wcamPanel.run(id);
		}
		catch (CaptureException e) {
			e.printStackTrace(System.err);
		}
	}
}
