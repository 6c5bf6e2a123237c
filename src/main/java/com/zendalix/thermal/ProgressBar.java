package com.zendalix.thermal;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * This dialog is shown while receiving thermal imaging data through the
 * serial port and storing it in a file.
 */
public class ProgressBar extends JDialog implements SerialPortEventListener {

    private static final long serialVersionUID = 357793947402536140L;
    private String dirName;
    private String name;
    private String comport;             
    private float[] tempvalues;             
    private String[] strinput = new String[1];	//Incoming data is stored as string temporarily
    private int roomtemp = 0;				        // Room temperature   
    private boolean checktemp[];			//Each temperature value needs to be checked if it is already obtained
    private int values;                            
    
    // Temperature values will be stored in these arrays. The coming strings will be broken down to integers and float (values are strings per default).  
    private int count;                             
    private int rows;  // Number of rows 
    private int lines; // Number of lines

    private long startTime;
    private SerialPort port;

    private File out; 
    private PrintWriter pw;
    private InputStream input;
    private OutputStream output;
    private StartMenu parent;
    

    // observed data: 7.45 pixels/second
    private static final double PIXELS_PER_SECOND = 7.45;

    /**
     * The parent is kept so finish can hand the finished project back to it and error dialogs can
     * be placed over it.
     */
    public ProgressBar(StartMenu parent) {
        super(parent);
        this.parent = parent;
        initComponents();
    }

    /**
     * Opens the port, sends the mode and start commands, then shows the dialog. If the port cannot
     * be opened, an error dialog appears and this dialog is never shown.
     */
    public void run(String dirName, String comport, String name, int rows, int lines) {

        this.dirName = dirName;
        this.comport = comport;
        this.name = name;
        this.rows = rows;
        this.lines = lines;

        File dirFile = new File(dirName);
        if (!dirFile.isDirectory()) {
            dirFile.mkdir();
        }
        
        // Set maximum for the different modes
        values = rows * lines;
        // Raw lines are buffered with 20% headroom over rows*lines so more lines than expected
        // still fit. For example, 192 values give round(230.4) = 230 slots.
        strinput = new String[(int)Math.round(values * 1.2)];
        // For example, 768 values give a progress maximum of 771.
        current.setMaximum((int) Math.round(values + 3.0));

        tempvalues = new float[values];  //array for storing all of the data when obtained       
        checktemp = new boolean[values]; //array for indicating if a temperature value was already updated
        
        // Count is still 0 here, so this shows the full estimated time before any data arrives.
        updateTimeStatus();

        startTime = System.currentTimeMillis();

        //Open the communicationport   
        try {
            // The second argument to open is a timeout in milliseconds, not the baud rate; the
            // baud rate is set below.
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comport);
            port = (SerialPort)portId.open("serial talk", 115200);
            input = port.getInputStream();
            output = port.getOutputStream();
            port.setSerialPortParams(115200,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            // Register for data available events
            port.addEventListener(this);
            port.notifyOnDataAvailable(true);
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            JOptionPane.showMessageDialog(parent, Messages.getString("ProgressBar.NotConnected"), Messages.getString("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-2$
            return; // nothing is sent if the port could not be opened
        }

        // Send the mode and start commands
        try {
            // The device gets nothing for the first 1.5 seconds after the port opens.
            Thread.sleep(1500);

            // Only these four rows*lines products select a mode letter. Any other product sends no
            // mode command and goes straight to 'a'.
            if(values==3072) send('n');
            if(values==1728) send('o');
            if(values==768)  send('p');
            if(values==192)  send('q');   

            output.write('a');
            output.flush();

            setVisible(true);
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Needs the port opened by run; output is null before that and after close.
     */
    public void send(char command) throws IOException, InterruptedException {
        output.write(command);
        output.flush();
    }

    /**
     * '~' is written while the output stream is still open. Each stream and the port is set to
     * null after closing, so a repeated call skips whatever is already closed. This is
     * synchronized with serialEvent, so closing never interleaves with reading a line.
     */
    public synchronized void close() throws IOException, InterruptedException {
        //Close the communicationport
        if (output != null) {
            send('~');
            output.close();
            output = null;
        }
        if (input != null) {
            input.close();
            input = null;
        }
        if (port != null) {
            port.close();
            port = null;
        }
    }

    /**
     * Reads whole newline-terminated lines until the receive buffer is empty; read blocks until a
     * full line arrives. Lines starting with 'r' carry the room temperature as an integer, and
     * "Stop" triggers finish. Anything else is stored raw and parsed only in finish.
     */
    public synchronized void serialEvent(SerialPortEvent event) {
        if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
            char inChar;
            String incoming;
            StringBuilder strbuilder;
            try {
                do {

                    strbuilder = new StringBuilder();
                    //Characters are read from the receive buffer and concatenated into a string  until an endline() is encountered
                    while ((inChar = (char) input.read()) != '\n') {
                        // read gives -1 once the stream has ended, and no newline will come.
                        if (inChar == (char) -1) {
                            throw new EOFException();
                        }
                        strbuilder.append(inChar);
                    } //end while
                    // Trimming drops a trailing '\r' and spaces before the prefix checks and the
                    // later tab split.
                    incoming = strbuilder.toString().trim();

                    //Not very elegant solution to determine what kind of information is sent, temperature or room temperature or finish message
                    if (incoming.startsWith("r")) { //room temperature
                        roomtemp = Integer.parseInt(incoming.substring(1));
                    } else if (incoming.startsWith("Stop")) {
                        // finish runs on the serial event thread while this lock is held.
                        // The port is then released, so that a new run can open it.
                        finish();
                        close();
                    } else {
                        //A normal temperature value
                        strinput[count] = incoming;
                        count++;
                        current.setValue(count);
                        updateTimeStatus();
                    }

                } while (input != null && input.available() > 0);

            } //end try
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    private void updateTimeStatus() {
        // Remaining time comes from the values not yet received at the observed rate. For example,
        // 768 left / 7.45 = 103 s, shown as "1:43". Once count exceeds values the time is negative
        // and the label keeps its last text.
        int time = (int) Math.round((values - count) / PIXELS_PER_SECOND);
        if (time >= 0) {
            status.setText("" + //$NON-NLS-1$
                    (time / 60) + ":" + //$NON-NLS-1$
                    ((time % 60 < 10) ? "0" : "") + //$NON-NLS-1$ //$NON-NLS-2$
                    (time % 60));
        }
    }

    //The string input will be parsed to temperature data and stored in a file	
    public void finish() {

        // Parsing happens only now, so tempvalues and checktemp are empty until the stop message.
        stringhandling();

        try {
            // Write data to file

            out = new File(dirName + "/tempvalues.txt");

            // Opened in append mode, so a second run into the same directory adds below the
            // earlier data.
            pw = new PrintWriter(new FileWriter(out.getPath(), true));
            pw.flush();

            // Write items to file
            for (int i = 0; i < values; i++) {
                // Gaps are filled forward. A missing index copies the previous entry, so a run of
                // gaps repeats the last received value, and a missing first index becomes 0. Each
                // missing index is printed to stderr.
                if (checktemp[i]) {
                    // value if filled
                } else {
                    if (i > 0) {
                        tempvalues[i] = tempvalues[i - 1]; // if no temperature was captured, take the previous value
                        System.err.println(i);     //Command line display for troubleshooting purposes. Change to display in GUI?
                    } else {
                        tempvalues[i] = 0; // otherwise set to zero
                        System.err.println(i);  //Command line display for troubleshooting purposes. Change to display in GUI?
                    }
                }
                pw.println(tempvalues[i]);
            }
            // After the values come the room temperature, the name, "r"+rows and "l"+lines, one
            // per line.
            pw.println(roomtemp);
            pw.println(name);
            pw.println("r" + rows);
            pw.println("l" + lines);

            //Place text containing room temperature, projectname, and some other
            //texts that might be usefull for further analysis\

            pw.flush();
            pw.close();

            //Close the dialog
            setVisible(false);
            parent.displayProject(dirName, rows, lines);

            long endTime = System.currentTimeMillis();
            System.out.println("Elapsed time=" + ((endTime - startTime)/ //$NON-NLS-1$
                    1000) + " seconds"); //$NON-NLS-1$
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // No project can be shown, so the dialog closes and the user is told.
            setVisible(false);
            JOptionPane.showMessageDialog(parent, Messages.getString("ProgressBar.WriteError", dirName), //$NON-NLS-1$
                    Messages.getString("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        }
    }

    /**
     * Each line is "<number>\t<temperature>" with a 1-based number. For example, "5\t23.4" stores
     * 23.4 at index 4. Numbers outside 1..values are dropped silently, and a later line with the
     * same number overwrites an earlier one. Lines without a tab or with bad numbers are collected
     * and reported together in one dialog.
     */
    public void stringhandling() {

        float temp = 0;
        int number = 0;
        Pattern splitPattern = Pattern.compile("\t"); //$NON-NLS-1$
        String[] strVals;
        String errorStr = ""; //$NON-NLS-1$

        for (int i = 0; i < count; i++) {
            if (strinput[i] == null) {
                //
            } else {
                try {
                    strVals = splitPattern.split(strinput[i]);

                    number = Integer.parseInt(strVals[0]);
                    temp = Float.parseFloat(strVals[1]);

                    if ((number <= values) && (number >= 1)) {
                        tempvalues[number - 1] = temp;
                        checktemp[number - 1] = true;
                    }
                }
                catch (Exception e) {
                    errorStr += strinput[i] + '\n'; //$NON-NLS-1$
                    System.out.println("Failed to parse at index " + i + //$NON-NLS-1$
                            ": " + strinput[i]); //$NON-NLS-1$
                    e.printStackTrace(System.err);
                }
            }
        }

        if (errorStr.length() > 0) {
            JOptionPane.showMessageDialog(this.parent, Messages.getString("ProgressBar.ParseError") + '\n' + errorStr, //$NON-NLS-2$ //$NON-NLS-3$
                    Messages.getString("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code "> 
    private void initComponents() {
        current = new JProgressBar();
        remainingtime = new JLabel();
        status = new JLabel();

        // The windowClosing listener below runs before disposal, so the port is shut down first.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getString("ProgressBar.Title")); //$NON-NLS-1$
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new BorderLayout());

        current.setBackground(Color.white);
        current.setForeground(new Color(51, 204, 255));
        current.setMaximumSize(new Dimension(220, 29));
        current.setMinimumSize(new Dimension(220, 29));
        current.setPreferredSize(new Dimension(220, 29));
        current.setStringPainted(true);
        getContentPane().add(current, BorderLayout.CENTER);

        JPanel remainingPanel = new JPanel();

        remainingtime.setFont(new Font("SansSerif", Font.BOLD, 14)); //$NON-NLS-1$
        remainingtime.setText(Messages.getString("ProgressBar.RemainingTime")); //$NON-NLS-1$
        remainingPanel.add(remainingtime);

        status.setFont(new Font("SansSerif", Font.PLAIN, 14)); //$NON-NLS-1$
        remainingPanel.add(status);

        add(remainingPanel, BorderLayout.SOUTH);

        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring assumes a 256 by 116 window, while the packed size is used for the actual width
        // and height.
        setBounds((screenSize.width - 256)/2, (screenSize.height - 116)/2, getSize().width, getSize().height);
    }

    /**
     * The reopen sets only port, not the streams, so the second close releases the port without
     * sending '~' again. If reopening fails, the error is logged and the wait and second close
     * still run.
     */
    private void formWindowClosing(WindowEvent evt) {
        try {
            //Close the communicationport
            close();

            // Reopen the port briefly after the letter ~ was sent
            try {
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comport);
                port = (SerialPort)portId.open("serial talk", 115200);
                port.setSerialPortParams(115200,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);
            }
            catch (NoSuchPortException ex) {
                ex.printStackTrace(System.err);
            }
            catch (PortInUseException ex) {
                ex.printStackTrace(System.err);
            }
            catch (UnsupportedCommOperationException ex) {
                ex.printStackTrace(System.err);
            }

            // Wait before closing again
            Thread.sleep(1000);

            //Close the communicationport again
            close();
        }
        catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace(System.err);
        }
    }
    private JProgressBar current;
    private JLabel remainingtime;
    private JLabel status;
// </editor-fold>
}
