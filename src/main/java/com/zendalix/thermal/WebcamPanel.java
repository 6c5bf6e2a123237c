/*
 * Shows a live camera feed inside a Swing component and can save the latest frame as a JPEG. A
 * caller passes a device id to run, which picks a device from getCaptureList, opens its stream
 * with this panel as the observer, and starts capture. Each frame arrives in onNewImage, passes
 * through setImage, and is drawn by paint through a repaint queued on the event dispatch thread.
 * The disposing flag, set by stopCapture and disposeCapture, makes incoming frames be dropped, and
 * a later run clears it. The capture system and its factory are static, so every panel shares
 * them.
 */
package com.zendalix.thermal;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;
import com.lti.civil.DefaultCaptureSystemFactorySingleton;
import com.lti.civil.awt.AWTImageConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * WebcamPanel is the GUI component that renders the captured video.
 */
public class WebcamPanel extends JComponent implements Runnable, CaptureObserver {

    private static final long serialVersionUID = 3132607519545989880L;
    /**
     * Shared by all panels and created lazily in getCaptureList; disposeCapture on any panel
     * releases it for all of them.
     */
    private static CaptureSystem system;
    private CaptureStream captureStream;
    private static CaptureSystemFactory factory;
    private CaptureDeviceInfo captureInfo = null;
    /**
     * Volatile and also read under the panel lock; it is checked by the capture thread in
     * onNewImage and changed from callers of run, stopCapture and disposeCapture.
     */
    private volatile boolean disposing = false;
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    /**
     * Holds the last full-size frame, which saveJPG writes; until a frame arrives it is a blank
     * black 640x480 image.
     */
    private BufferedImage image = new BufferedImage(DEFAULT_WIDTH, DEFAULT_HEIGHT, BufferedImage.TYPE_INT_RGB);
    /**
     * The copy sized to the component for drawing, so paint shows the blank image before capture
     * starts.
     */
    private Image scaledImage = image;

    public WebcamPanel() {
        initComponents();
    }

    private void initComponents() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );
        setMaximumSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        setMinimumSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
    }

    public synchronized void run(String deviceID) throws CaptureException {
        // A new device is opened only when the requested id differs from the current one;
        // getDeviceID gives "" with no device, so a null id still opens the first camera.
        // Otherwise the call only clears disposing, which resumes frame handling after stopCapture
        // without reopening the stream.
        if (!disposing && !getDeviceID().equals(deviceID)) {
            initCapture(deviceID);
            if (captureStream != null) {
                // The component takes the stream's native frame size, which setImage then compares
                // against.
                setSize(captureStream.getVideoFormat().getWidth(),
                        captureStream.getVideoFormat().getHeight());
            }
            setVisible(true);
            startCapture();
        } else {
            disposing = false;
        }
    }

    public void saveImage(String dirName) throws CaptureException {
        saveJPG(dirName);
    }

    public void initCapture(String devID) throws CaptureException {
        // Also makes sure the shared capture system exists and is initialised before any stream is
        // opened from it.
        List<CaptureDeviceInfo> list = getCaptureList();
        if (list.size() > 0) {
            if (devID == null || devID.length() == 0) {
                // choose a webcam as a default
                captureInfo = list.get(0);
            } else {
                // find the webcam by its device id
                for (int i = 0; i < list.size(); i++) {
                    CaptureDeviceInfo currInfo = list.get(i);
                    // Only a matching id replaces captureInfo; with no match, the device chosen
                    // earlier stays selected and is reopened below.
                    if (currInfo.getDeviceID().equals(devID)) {
                        captureInfo = currInfo;
                        break;
                    }
                }
            }
        }

        if (captureInfo != null) {
            System.out.println("Device ID: " + captureInfo.getDeviceID()); //$NON-NLS-1$
            System.out.println("Description: " + captureInfo.getDescription()); //$NON-NLS-1$
            // A stream opened before is released first, so it no longer sends frames or holds its
            // device.
            if (captureStream != null) {
                captureStream.dispose();
            }
            captureStream = system.openCaptureDeviceStream(captureInfo.getDeviceID());
            captureStream.setObserver(this);
        } else {
            System.err.println("No video cameras present."); //$NON-NLS-1$
        }
    }

    /**
     * Static and synchronized, so panels never create two factories or systems at once; init runs
     * on every call.
     */
    public static synchronized List<CaptureDeviceInfo> getCaptureList() {
        Vector<CaptureDeviceInfo> retList = new Vector<CaptureDeviceInfo>();

        try {
            if (factory == null) {
                factory = DefaultCaptureSystemFactorySingleton.instance();
            }
            if (system == null) {
                system = factory.createCaptureSystem();
            }
            system.init();

            List<?> list = system.getCaptureDeviceInfoList();
            for (int i = 0; i < list.size(); i++) {
                CaptureDeviceInfo info = (CaptureDeviceInfo) list.get(i);
                retList.add(info);
            }
        } catch (CaptureException e) {
            e.printStackTrace(System.err);
        }

        return retList;
    }

    public String getDeviceID() {
        return (captureInfo != null) ? captureInfo.getDeviceID() : ""; //$NON-NLS-1$
    }

    /**
     * Failures are reported to the user in a warning dialog rather than thrown, so run goes on
     * normally when no camera responds.
     */
    public void startCapture() throws CaptureException {
        if (captureStream != null) {
            try {
                captureStream.start();
            } catch (CaptureException ex) {
                JOptionPane.showMessageDialog(null, Messages.getString("WebcamPanel.CameraNotConnected"), //$NON-NLS-1$
                        Messages.getString("Warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            }

        } else {
            JOptionPane.showMessageDialog(null, Messages.getString("WebcamPanel.CameraNotConnected"), //$NON-NLS-1$
                    Messages.getString("Warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
        }
    }

    public synchronized void stopCapture() throws CaptureException {
        // Only flags the panel; new frames are ignored while disposing is set
        disposing = true;
    }

    public synchronized void disposeCapture() throws CaptureException {
        // Set for the teardown and cleared afterwards, and the device forgotten, so a later run
        // opens and starts capture again, whichever id it is given.
        disposing = true;
        // The system is disposed and nulled as well, so the next getCaptureList builds a fresh
        // one.
        captureInfo = null;
        if (captureStream != null) {
            captureStream.dispose();
            captureStream = null;
        }
        if (system != null) {
            system.dispose();
            system = null;
        }
        disposing = false;
    }

    public void onError(CaptureStream sender, CaptureException e) {
        e.printStackTrace();
    }

    public synchronized void onNewImage(CaptureStream sender, com.lti.civil.Image image) {
        // Frames arriving after stopCapture or during teardown are dropped, and the last frame
        // stays on screen.
        if (disposing) {
            return;
        }
        try {
            // Throwable is caught so a bad frame cannot end the capture library's callback thread.
            setImage(AWTImageConverter.toBufferedImage(image));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized void setImage(BufferedImage image) {
        // image may have different dimensions depending on the capture hardware
        // to draw it on screen, we must scale it as the size of this component
        if (image.getWidth(this) == getWidth() && image.getHeight(this) == getHeight()) {
            scaledImage = image;
        } else {
            scaledImage = image.getScaledInstance(getWidth(), getHeight(), Image.SCALE_FAST);
        }

        this.image = image;
        // The repaint is queued on the event dispatch thread through this class's run method,
        // because this method is called on the capture thread.
        SwingUtilities.invokeLater(this);
    }

    /** 
     * Repaints the component; invoked on the event dispatch thread.
     */
    @Override
    public void run() {
        repaint();
    }

    @Override
    public synchronized void paint(Graphics g) {
        if (scaledImage != null) {
            // Draw the image
            g.drawImage(scaledImage, 0, 0, this);
            // Draw two circles in different corners.
            // Eventually, this needs to scale appropriately
            g.setColor(Color.yellow); 
            g.fillOval(310, 230, 20, 20); // centered at (320, 240)
            g.fillOval(0, 470, 20, 20); // centered at (10, 480)
        }
    }

    public synchronized void saveJPG(String dirName) {
        try {
            // Saves the unscaled frame rather than the copy on screen, and the yellow circles
            // drawn by paint are not part of it.
            ImageIO.write(image, "jpg", new File(dirName + "/Webcam.jpg")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }
}
