/*
 * Shows one thermal measurement as a Swing panel: run reads a grid of Celsius temperatures, an
 * ambient temperature and a caption from a data directory, finds the extremes, and shows a
 * colour-mapped thermal image beside the webcam photo with a settings panel below. The fields min,
 * max and step hold the current colour-mapping range, and calculateColor, createColorScale and
 * CreateThermalImage all read them. calculateSlider rebuilds that range from the two sliders and
 * redraws both images. Mouse moves show the hovered cell's temperature, and left clicks toggle a
 * printed label on a cell. run must be called after construction, because the grid arrays and cell
 * size exist only after it.
 */
package com.zendalix.thermal;

import com.zendalix.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class Output extends JPanel {
	private static final long serialVersionUID = 6966468502962301998L;

	/**
	 * Extra internal width given to label and slider cells of the settings grid; value labels
	 * reset it to 0 so they stay compact.
	 */
	private static final short SETTINGS_XPADDING = 32;
	
	/**
	 * Size in pixels of the rendered thermal bitmap and the preferred size of both image views;
	 * the cell edge is derived from the width.
	 */
	private static final short DEFAULT_THERMAL_WIDTH = 640;
	private static final short DEFAULT_THERMAL_HEIGHT = 480;

	/**
	 * One listener is shared by both sliders and both colour-scheme buttons;
	 * formatTemperatureStatistics switches it off while it reprograms the sliders.
	 */
	private TemperatureStatisticTracker tempTracker = new TemperatureStatisticTracker();
	/**
	 * Set once in the constructor; it changes only the order in which TemperatureData fills the
	 * grid.
	 */
	private boolean mirror = false;
	
	/**
	 * Indexed [x][y], where x runs over rows and y over lines; values are Celsius. showtemp is a
	 * parallel grid of flags that clicks toggle.
	 */
	private float [][] temperatures;
    private boolean [][] showtemp;
	/**
	 * max and min are the colour-mapping range, measured at first and later taken from the
	 * sliders; tmin and tmax keep the measured extremes; step is a tenth of the mapping range, one
	 * per interval of an 11-colour scheme.
	 */
	private float max,average,min,tmin,tmax,step;
	/**
	 * rows is the x extent, lines the y extent, and broadness the square cell edge in pixels.
	 */
	private int rows,lines,broadness;
	private float roomtemp;
	// name stays empty when the temperature file lacks it, so the caption can still be drawn.
	private String name="",dirName;
    
    /**
     * Builds the widgets only; no data is shown until run supplies a directory.
     */
    public Output(Window parent) {
        initComponents();
        // Only the exact string "true" enables mirroring; an absent setting leaves it off.
        String mirrorStr=(String) StartMenu.SETTINGS.get("mirrorThermalImage"); 
        mirror= (mirrorStr==null)?false : mirrorStr.equals("true");
    }  
    
    /**
     * The order matters: the fields and arrays must exist before TemperatureData fills them, and
     * LimitValues must set min, max and step before any colour is computed.
     */
    public void run(String dirName, int rows, int lines) {
    	this.dirName = dirName;
        this.rows = rows;
        this.lines = lines;
        // Integer division gives the cell edge, for example 640 / 32 = 20 px, so 24 lines fill 480
        // px; when 640 is not a multiple of rows, a white margin stays on the right.
        broadness = Math.round(DEFAULT_THERMAL_WIDTH / rows);
        temperatures = new float[rows][lines];
        showtemp = new boolean[rows][lines];
        
        // Read errors are reported by TemperatureData itself with a dialog, and cells it did not
        // fill keep their zero value.
        TemperatureData();
        LimitValues();
        thermalimage.setIcon(convertRenderedImage(CreateThermalImage()));
        
        BufferedImage wcamimage;
        // Without a readable Webcam.jpg, a black image of the webcam panel's default size takes
        // its place, so the layout keeps its shape.
        try {
        	wcamimage = ImageIO.read(new File(dirName + "/Webcam.jpg"));
        } catch(Exception ex) {
        	System.out.println("Exception : " + ex.getMessage());
            wcamimage = new BufferedImage(WebcamPanel.DEFAULT_WIDTH, WebcamPanel.DEFAULT_HEIGHT, BufferedImage.TYPE_INT_RGB);
        }
        
        webcamimage.setIcon(convertRenderedImage(wcamimage));
        colourscale.setIcon(new ImageIcon(convertRenderedImage(createColorScale())));
        
        resolution.setText(rows + " x " + lines);
        mouseovertemp.setText(Messages.getString("Output.NA"));
        
        // This also programs the sliders and ends in calculateSlider, which redraws the thermal
        // image and the scale from the slider range.
        formatTemperatureStatistics();
    }

    /**
     * The constraint objects below are mutated between add calls, and GridBagLayout copies them at
     * each add, so the order of settings and adds decides the grid.
     */
    private void initComponents() {
    	MouseTracker mt = new MouseTracker();
    	// The unit buttons use this listener rather than tempTracker, because slider values are
    	// stored in the selected unit and the sliders must be rebuilt, not only redrawn.
    	ActionListener scaleTracker = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				formatTemperatureStatistics();
			}
    	};
       
        GridBagConstraints mainConstraints = new GridBagConstraints();
        GridBagConstraints settingsConstraints = new GridBagConstraints();

        setBackground(SystemColor.window);
        setLayout(new GridBagLayout());

        thermalimage.addMouseMotionListener(mt);
        thermalimage.addMouseListener(mt);
        thermalimage.setBackground(Color.white);
        thermalimage.setBorder(BorderFactory.createLineBorder(Color.black));
        thermalimage.setPreferredSize(new Dimension(DEFAULT_THERMAL_WIDTH, DEFAULT_THERMAL_HEIGHT));
        mainConstraints.insets = new Insets(4, 4, 4, 4);
        mainConstraints.fill = GridBagConstraints.BOTH;
        mainConstraints.weightx = 0.1;
        mainConstraints.weighty = 0.1;
        add(thermalimage, mainConstraints);

        webcamimage.setBackground(Color.white);
        webcamimage.setBorder(BorderFactory.createLineBorder(Color.black));
        webcamimage.setPreferredSize(new Dimension(DEFAULT_THERMAL_WIDTH, DEFAULT_THERMAL_HEIGHT));
        // REMAINDER ends the first row after the webcam view, so the settings panel goes onto a
        // row of its own.
        mainConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(webcamimage, mainConstraints);

        settingsPanel.setBackground(Color.white);
        settingsPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        settingsPanel.setLayout(new GridBagLayout());

        // The default insets are kept so they can be restored after the first settings row, which
        // alone gets an 8 px top margin.
        Insets defaultInsets = settingsConstraints.insets;

        settingsConstraints.ipadx = SETTINGS_XPADDING;
        minsliderlabel.setFont(new Font("Dialog", Font.BOLD, 14));
        minsliderlabel.setText(Messages.getString("Output.MinTemp"));
        settingsConstraints.insets = new Insets(8, 0, 0, 0);
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(minsliderlabel, settingsConstraints);

        minslider.setPaintLabels(true);
        minslider.addChangeListener(tempTracker);
        minslider.setBackground(Color.white);
        settingsConstraints.anchor = GridBagConstraints.CENTER;
        settingsPanel.add(minslider, settingsConstraints);

        // The colour scale spans two grid columns; the width goes back to 1 for the next cell.
        settingsConstraints.gridwidth = 2;
        settingsPanel.add(colourscale, settingsConstraints);
        settingsConstraints.gridwidth = 1;

        averagetemplabel.setFont(new Font("Dialog", Font.BOLD, 14));
        averagetemplabel.setText(Messages.getString("Output.AverageTemp"));
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(averagetemplabel, settingsConstraints);

        averagetemp.setFont(new Font("Dialog", Font.PLAIN, 14));
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsConstraints.ipadx = 0;
        settingsPanel.add(averagetemp, settingsConstraints);

        settingsConstraints.ipadx = SETTINGS_XPADDING;
        mouseovertemplabel.setFont(new Font("Dialog", Font.BOLD, 14));
        mouseovertemplabel.setText(Messages.getString("Output.HoverTemp")); 
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(mouseovertemplabel, settingsConstraints);

        mouseovertemp.setFont(new Font("Dialog", Font.PLAIN, 14));
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsConstraints.ipadx = 0;
        // This ends the first settings row: min slider, colour scale, average and hover
        // temperature.
        settingsConstraints.gridwidth = GridBagConstraints.REMAINDER;
        settingsPanel.add(mouseovertemp, settingsConstraints);

        settingsConstraints.ipadx = SETTINGS_XPADDING;
        settingsConstraints.gridwidth = 1;
        maxsliderlabel.setFont(new Font("Dialog", Font.BOLD, 14));
        maxsliderlabel.setText(Messages.getString("Output.MaxTemp"));
        // The second row starts here with the default insets: max slider, both scheme buttons,
        // maximum and ambient temperature.
        settingsConstraints.insets = defaultInsets;
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(maxsliderlabel, settingsConstraints);

        maxslider.setBackground(Color.white);
        maxslider.setPaintLabels(true);
        maxslider.addChangeListener(tempTracker);
        settingsPanel.add(maxslider, settingsConstraints);

        defaultscale.setBackground(Color.white);
        // The button group keeps exactly one colour scheme selected, and CreateThermalImage and
        // createColorScale test defaultscale to choose.
        scaleTypeGroup.add(defaultscale);
        defaultscale.setFont(new Font("Dialog", Font.BOLD, 14));
        defaultscale.setSelected(true);
        defaultscale.setText(Messages.getString("Output.BlueGreenRed"));
        defaultscale.addActionListener(tempTracker);
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(defaultscale, settingsConstraints);

        alternativescale.setBackground(Color.white);
        scaleTypeGroup.add(alternativescale);
        alternativescale.setFont(new Font("Dialog", Font.BOLD, 14));
        alternativescale.setText(Messages.getString("Output.RedYellow"));
        alternativescale.addActionListener(tempTracker);
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(alternativescale, settingsConstraints);

        maxtemplabel.setFont(new Font("Dialog", Font.BOLD, 14));
        maxtemplabel.setText(Messages.getString("Output.MaxTemp"));
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(maxtemplabel, settingsConstraints);

        maxtemp.setFont(new Font("Dialog", Font.PLAIN, 14));
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(maxtemp, settingsConstraints);

        ambienttemplabel.setFont(new Font("Dialog", Font.BOLD, 14));
        ambienttemplabel.setText(Messages.getString("Output.AmbientTemp"));
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(ambienttemplabel, settingsConstraints);

        ambienttemp.setFont(new Font("Dialog", Font.PLAIN, 14));
        settingsConstraints.gridwidth = GridBagConstraints.REMAINDER;
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(ambienttemp, settingsConstraints);
        settingsConstraints.gridwidth = 1;

        // The third row follows: save button, combined-image option, unit buttons, minimum
        // temperature and resolution.
        save.setFont(new Font("Dialog", Font.BOLD, 14));
        save.setText(Messages.getString("Output.Save"));
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SaveIMG();
            }
        });
        // Only this last row gets an 8 px bottom margin.
        settingsConstraints.insets = new Insets(0, 0, 8, 0);
        settingsConstraints.anchor = GridBagConstraints.CENTER;
        settingsPanel.add(save, settingsConstraints);

        complete.setBackground(Color.white);
        complete.setFont(new Font("Dialog", Font.BOLD, 14));
        complete.setText(Messages.getString("Output.CombinedImage"));
        settingsPanel.add(complete, settingsConstraints);
        
        celsiusButton.setBackground(Color.white);
        temperatureTypeGroup.add(celsiusButton);
        celsiusButton.setFont(new Font("Dialog", Font.BOLD, 14));
        // Both unit buttons are set from the same call with opposite values, so exactly one starts
        // selected and formatTemperature's test of celsiusButton alone is enough.
        celsiusButton.setSelected(Utility.isCelsiusDefault(null));
        celsiusButton.setText(Messages.getString("Output.Celsius"));
        celsiusButton.addActionListener(scaleTracker);
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(celsiusButton, settingsConstraints);
        
        fahrenheitButton.setBackground(Color.white);
        temperatureTypeGroup.add(fahrenheitButton);
        fahrenheitButton.setFont(new Font("Dialog", Font.BOLD, 14));
        fahrenheitButton.setSelected(!Utility.isCelsiusDefault(null));
        fahrenheitButton.setText(Messages.getString("Output.Fahrenheit"));
        fahrenheitButton.addActionListener(scaleTracker);
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(fahrenheitButton, settingsConstraints);        
        
        mintemplabel.setFont(new Font("Dialog", Font.BOLD, 14));
        mintemplabel.setText(Messages.getString("Output.MinTemp"));
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(mintemplabel, settingsConstraints);

        mintemp.setFont(new Font("Dialog", Font.PLAIN, 14));
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(mintemp, settingsConstraints);

        resolutionlabel.setFont(new Font("Dialog", Font.BOLD, 14));
        resolutionlabel.setText(Messages.getString("Output.Resolution"));
        settingsConstraints.anchor = GridBagConstraints.EAST;
        settingsPanel.add(resolutionlabel, settingsConstraints);

        resolution.setFont(new Font("Dialog", Font.PLAIN, 14));
        settingsConstraints.anchor = GridBagConstraints.WEST;
        settingsPanel.add(resolution, settingsConstraints);

        // The settings panel spans both image columns, and its weights of 1.0 make it take the
        // spare space.
        mainConstraints.gridwidth = 2;
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainConstraints.weightx = 1.0;
        mainConstraints.weighty = 1.0;
        add(settingsPanel, mainConstraints);
        
        validate();
    }

	private JPanel settingsPanel = new JPanel();
    private JLabel ambienttemp = new JLabel();
    private JLabel ambienttemplabel = new JLabel();
    private JLabel averagetemp = new JLabel();
    private JLabel averagetemplabel = new JLabel();
    private JRadioButton defaultscale = new JRadioButton();
    private JRadioButton alternativescale = new JRadioButton();
    private ButtonGroup scaleTypeGroup = new ButtonGroup();
    private JRadioButton celsiusButton = new JRadioButton();
    private JRadioButton fahrenheitButton = new JRadioButton(); 
    private ButtonGroup temperatureTypeGroup = new ButtonGroup();
    private JLabel colourscale = new JLabel();
    private JCheckBox complete = new JCheckBox();
    private JSlider maxslider = new JSlider();
    private JLabel maxsliderlabel = new JLabel();
    private JLabel maxtemp = new JLabel();
    private JLabel maxtemplabel = new JLabel();
    private JSlider minslider = new JSlider();
    private JLabel minsliderlabel = new JLabel();
    private JLabel mintemp = new JLabel();
    private JLabel mintemplabel = new JLabel();
    private JLabel mouseovertemp = new JLabel();
    private JLabel mouseovertemplabel = new JLabel();
    private JLabel resolution = new JLabel();
    private JLabel resolutionlabel = new JLabel();
    private JButton save = new JButton();
    private AutoResizeImage thermalimage = new AutoResizeImage();
    private AutoResizeImage webcamimage = new AutoResizeImage();
    
    /**
     * Pixel position divided by the cell edge gives the cell, for example (45, 130) with 20 px
     * cells gives cell (2, 6).
     */
    public void calculateMouseTemp(Point pos) {
		int xpos= (int) pos.getX();
        int ypos= (int) pos.getY();
        int xTempNumber=xpos / broadness;
        int yTempNumber=ypos / broadness;
        
        // Ensure that the mouse is within the image boundaries
        if(xTempNumber <rows && yTempNumber <lines && xTempNumber >= 0 && yTempNumber >= 0){ 
        	// The long format includes the unit, such as two decimals and the unit abbreviation.
        	mouseovertemp.setText(formatTemperature(temperatures[xTempNumber][yTempNumber], true));
        }else{
        	mouseovertemp.setText(Messages.getString("Output.NA"));
        }
        repaint();
	}

    /**
     * Only a click inside the grid changes a flag, but calculateSlider runs in both cases and
     * redraws the image so the label appears or disappears.
     */
    public void showTemp(Point pos) {
		int xpos= (int) pos.getX();
        int ypos= (int) pos.getY();
        int xTempNumber=xpos / broadness;
        int yTempNumber=ypos / broadness;
       
        // Ensure that the mouse is within the image boundaries
        if(xTempNumber <rows && yTempNumber <lines && xTempNumber >= 0 && yTempNumber >= 0){ 
            showtemp[xTempNumber][yTempNumber] =!showtemp[xTempNumber][yTempNumber];
        }
        calculateSlider();
        repaint();
	}
    
    /**
     * Computes the measured extremes and the mean. rows and lines must both be at least 1, because
     * max and min are seeded from the first cell.
     */
    public void LimitValues() {
        // max and min start from the first cell so the comparisons below work for any sign of
        // temperature.
        max=temperatures[0][0];
        min=temperatures[0][0];
        average=0;
        for(int x=0;x<rows;x++){
            for(int y=0;y<lines;y++){
                if(temperatures[x][y]>max){
                    max=temperatures[x][y];
                }
                if(temperatures[x][y]<min){
                    min=temperatures[x][y];
                }
                average+=temperatures[x][y];
            }
        }
        // Sum divided by cell count, for example 4 cells totalling 86 give 21.5.
        average=average/(rows*lines);
        // The measured extremes are kept apart from min and max because the sliders later
        // overwrite min and max.
        tmax=max;
        tmin=min;
        // One tenth of the range, for example 20 to 30 gives 1.0 per colour interval.
        step=(max-min)/10.0f;
    }
    
    
    /**
     * Composes the thermal image, an optional webcam photo, the colour scale and a caption strip
     * into one image and writes it as JPEG where the user chooses.
     */
    public void SaveIMG() {
        
        BufferedImage img1 = convertRenderedImage(CreateThermalImage());
        BufferedImage img2 = convertRenderedImage(createColorScale());
        BufferedImage combined=null;
        Graphics g=null;
        // Layout: the thermal image at (10, 10), the webcam at 20 px right of it, 10 px margins,
        // and 80 px below for the caption.
        if (complete.isSelected()){
            BufferedImage wcamimage= new BufferedImage(WebcamPanel.DEFAULT_WIDTH, WebcamPanel.DEFAULT_HEIGHT, BufferedImage.TYPE_INT_RGB);
            try {
        	// If the photo cannot be read, the blank default-size image made above is used, so the
        	// canvas size is still defined.
        	wcamimage = ImageIO.read(new File(dirName + "/Webcam.jpg"));
            } catch(Exception ex) {
        	System.out.println("Exception : " + ex.getMessage());
            }
            combined = new BufferedImage(img1.getWidth()+wcamimage.getWidth()+30, img1.getHeight()+80, BufferedImage.TYPE_INT_RGB);
            g = combined.getGraphics();
            g.setColor(Color.white);
            
            g.fillRect(0, 0, img1.getWidth()+wcamimage.getWidth()+30, img1.getHeight()+80);
            g.drawImage( wcamimage, img1.getWidth()+20, 10, null);

        }else{
            // Without the photo the canvas is the thermal width plus a 10 px margin on each side.
            combined = new BufferedImage(img1.getWidth()+20, img1.getHeight()+80, BufferedImage.TYPE_INT_RGB);
            g = combined.getGraphics();
            
            g.setColor(Color.white);
            g.fillRect(0, 0, img1.getWidth()+20, img1.getHeight()+80);
        }
        // Centres a 550 px caption block under the thermal image; a 640 px image gives round(45.5)
        // = 46.
        int xadd= (int) Math.round((img1.getWidth()-550)*0.5+0.5);
        g.setFont(new Font("Times New Roman",Font.BOLD,15));
        // The default pattern and locale decide how the timestamp below looks.
        SimpleDateFormat sdf = new SimpleDateFormat(); 
        g.setColor(Color.darkGray);
        // The caption pieces sit at fixed offsets from xadd: the scale starts 25 px left of it,
        // and name, room temperature, min and max are placed at 218, 350 and 480 px.
        g.drawString(name, 218+xadd, img1.getHeight()+30);
        g.drawImage( img1, 10, 10, null);
        // The scale is the same one shown on screen, built from the current slider range.
        g.drawImage( img2, xadd-25, img1.getHeight()+20, null);
        g.setFont(new Font("Times New Roman",Font.PLAIN,14));
        g.drawString(sdf.format(new Date()),480+xadd,img1.getHeight()+30);
        // Room temperature and the measured tmin and tmax are printed, not the slider range.
        g.drawString(Messages.getString("Output.RoomTempAbbr") + formatTemperature(roomtemp, true),218+xadd,img1.getHeight()+55);
        g.drawString(Messages.getString("Output.MinTempAbbr") + formatTemperature(tmin, true),350+xadd,img1.getHeight()+55);
        g.drawString(Messages.getString("Output.MaxTempAbbr") + formatTemperature(tmax, true),480+xadd,img1.getHeight()+55);  
        g.dispose();
        try{               
            // Create a file chooser
            final JFileChooser fc = new JFileChooser();
            fc.setCurrentDirectory(new File(dirName));
            // Only the JPEG filter is offered, and the chooser opens in the data directory with a
            // suggested file name.
            fc.removeChoosableFileFilter(fc.getAcceptAllFileFilter());
            fc.setFileFilter(new JPGfilter());
            fc.setSelectedFile(new File("ThermalImage.jpg"));
            
            int rVal = fc.showDialog(null, Messages.getString("Output.Save"));
            if (rVal == JFileChooser.APPROVE_OPTION){
                File file = fc.getSelectedFile();
                // The data is always JPEG whatever extension the chosen name has; cancelling the
                // dialog writes nothing.
                ImageIO.write(combined, "jpg",file);
            }

        }catch(IOException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Interpolates linearly between the colour components rgb1 and rgb2 according to where t lies
     * in the interval starting at t1 with the given step width.
     */
    private static short calculateRGB(int rgb1, int rgb2, double t1, double step, double t) {
        // For example rgb1 50, rgb2 63, t1 22, step 1 and t 22.5 give 50 + 0.5 × 13 = 56.5, which
        // the cast cuts to 56.
        return (short)(rgb1 + ((t - t1) / step) * (rgb2 - rgb1));
    }
    
    /**
     * Eleven colours give ten intervals, matching step as a tenth of the range; index 0 marks min
     * and the last entry marks max.
     */
    private static Color[] DEFAULT_COLOR_SCHEME = {
        new Color(28, 1, 108),
        new Color(31, 17, 218),
        new Color(50, 111, 238),
        new Color(63, 196, 229),
        new Color(64, 222, 135),
        new Color(192, 240, 14),
        new Color(223, 172, 18),
        new Color(209, 111, 14),
        new Color(210, 50, 28),
        new Color(194, 26, 0),
        new Color(132, 26, 0)
    };
    
    private static Color[] ALTERNATE_COLOR_SCHEME = { 
        new Color(0, 0, 5),
        new Color(7, 1, 97),
        new Color(51, 1, 194),
        new Color(110, 2, 212),
        new Color(158, 6, 150),
        new Color(197, 30, 58),
        new Color(218, 66, 0),
        new Color(237, 137, 0),
        new Color(246, 199, 23),
        new Color(251, 248, 117),
        new Color(252, 254, 253)
    };
    
    /**
     * For example min 20, step 1 and temperature 23.4 give step1 3, so the colour lies 0.4 of the
     * way from entry 3 to entry 4.
     */
    private Color calculateColor(Color[] colorScheme, double temperature) {
        Color val = colorScheme[0];
        
        // Temperatures outside the slider range are clamped to the end colours; values at or above
        // max never reach the interpolation.
        if(temperature < min) {
            val = colorScheme[0];
        } else if(temperature >= max) {
            val = colorScheme[colorScheme.length - 1];
        } else {
            int step1 = (int)((temperature - min) / step);
            int step2 = step1 + 1;
    
            Color col1 = colorScheme[step1];
            Color col2 = colorScheme[step2];
            
            int red   = calculateRGB(col1.getRed(),   col2.getRed(),   min + (step1 * step), step, temperature);
            int green = calculateRGB(col1.getGreen(), col2.getGreen(), min + (step1 * step), step, temperature);
            int blue  = calculateRGB(col1.getBlue(),  col2.getBlue(),  min + (step1 * step), step, temperature);
            
            val = new Color(red, green, blue);
        }
        
        return val;
    }

    /**
     * Renders the temperature grid as a colour-mapped thermal image and marks the temperatures
     * of the cells the user has clicked on.
     */
    public RenderedImage CreateThermalImage() {
        // Scale the size of the thermal image as appropriate
        int xWidthFactor = broadness;
        int yWidthFactor = broadness;

        BufferedImage bufferedImage = new BufferedImage(DEFAULT_THERMAL_WIDTH, DEFAULT_THERMAL_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, DEFAULT_THERMAL_WIDTH, DEFAULT_THERMAL_HEIGHT);
        
        // The scheme is chosen once per render from the selected radio button.
        Color[] colorScheme = defaultscale.isSelected() ? DEFAULT_COLOR_SCHEME : ALTERNATE_COLOR_SCHEME;
        ArrayList<Float> perimeterVals = new ArrayList<Float>(4);
                
        for(int x = 0; x < rows; x++){
            for(int y = 0; y < lines; y++){
                g2d.setColor(calculateColor(colorScheme, temperatures[x][y]));
                // The cell's own value: with 20 px cells, cell x = 1 gets a 10 px square starting
                // at x = 25.
                g2d.fillRect((int)((x * xWidthFactor) + (xWidthFactor * 0.25)), (int)((y * yWidthFactor) + (yWidthFactor * 0.25)), xWidthFactor / 2, yWidthFactor / 2);
                
                // The square below the centre holds the mean of this cell and the next one in y;
                // the last line has no such neighbour and stays white there.
                if(y + 1 < lines) {
                    g2d.setColor(calculateColor(colorScheme, (temperatures[x][y] + temperatures[x][y + 1]) / 2.0f));
                    g2d.fillRect((int)((x * xWidthFactor) + (xWidthFactor * 0.25)), (int)((y * yWidthFactor) + (yWidthFactor * 0.75)), xWidthFactor / 2, yWidthFactor / 2);
                }
                
                if(x + 1 < rows) {
                    // The square to the right holds the mean with the next cell in x.
                    g2d.setColor(calculateColor(colorScheme, (temperatures[x][y] + temperatures[x + 1][y]) / 2.0f));
                    g2d.fillRect((int)((x * xWidthFactor) + (xWidthFactor * 0.75)), (int)((y * yWidthFactor) + (yWidthFactor * 0.25)), xWidthFactor / 2, yWidthFactor / 2);
                    
                    if(y + 1 < lines) {
                        // Add all 4 values to the list so we can then sort and get the middle 2 values.
                        perimeterVals.add(temperatures[x][y]);
                        perimeterVals.add(temperatures[x][y + 1]);
                        perimeterVals.add(temperatures[x + 1][y]);
                        perimeterVals.add(temperatures[x + 1][y + 1]);
                        Collections.sort(perimeterVals);
                        
                        // The diagonal square uses the mean of the middle two of the four corners,
                        // so one outlying corner is ignored: 20, 21, 22 and 30 give 21.5.
                        g2d.setColor(calculateColor(colorScheme, (perimeterVals.get(1) + perimeterVals.get(2)) / 2.0f));                        
                        g2d.fillRect((int)((x * xWidthFactor) + (xWidthFactor * 0.75)), (int)((y * yWidthFactor) + (yWidthFactor * 0.75)), xWidthFactor / 2, yWidthFactor / 2);
                    }
                }
                
                // The list is cleared every cell so it never holds more than the four corners of
                // one square.
                perimeterVals.clear();
            }
        }
        
        // Antialiasing is enabled only after the colour squares, so they keep hard edges and only
        // the markers and text are smoothed.
        g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
        g2d.setFont(new Font("Arial", Font.BOLD, 15));
        
        // Add all of the temperature values that were clicked on.
        for(int x = 0; x < rows; x++) {
            for(int y = 0;y < lines; y++) {
                if(showtemp[x][y]){
                    int ix = x * xWidthFactor;
                    int iy = y * yWidthFactor;
                    
                    g2d.setColor(Color.black);
                    String tempStr = formatTemperature(temperatures[x][y], true);
                    
                    // A black disc over the central half of the cell marks a clicked cell.
                    g2d.fillOval(ix + (int)(xWidthFactor * 0.25), iy + (int)(yWidthFactor * 0.25), (int)Math.round(xWidthFactor * 0.5), (int)Math.round(yWidthFactor * 0.5));
                    
                    // Center the text on the cell, keeping it inside the image.
                    Rectangle2D textBounds = g2d.getFontMetrics().getStringBounds(tempStr, g2d);
                    // Centres the text on the cell: ix + broadness/2 − width/2, for example 100 +
                    // 10 − 25 = 85.
                    int strOffsetX = ix - (int)((textBounds.getWidth() / 2.0) - (broadness / 2));
                    int strOffsetY = iy + (int)textBounds.getHeight() + (broadness / 2);
                    
                    if(strOffsetX < 0) {
                        strOffsetX = 0;
                    }
                    
                    // The right-hand clamp uses the width of the 640 px image the text is drawn on.
                    if(strOffsetX + textBounds.getWidth() > bufferedImage.getWidth()) {
                        strOffsetX = bufferedImage.getWidth() - (int)textBounds.getWidth();
                    }
                    
                    // If the text would pass the bottom edge, its baseline moves to the top of the
                    // cell, which puts it above the cell instead of below.
                    if(strOffsetY + textBounds.getHeight() > bufferedImage.getHeight()) {
                        strOffsetY = iy;
                    }
                    
                    g2d.drawString(tempStr, strOffsetX, strOffsetY);
                }
            }
        }
        
        g2d.dispose();       
        return bufferedImage;  
    }
    
    /**
     * Loads the scale bitmap that matches the selected scheme from the class resources and writes
     * ten rounded labels, from min to max, at 23 px spacing along it.
     */
    public RenderedImage createColorScale() {
    	// This blank 230 × 32 image stays in use if the resource cannot be read, so the labels are
    	// still drawn.
    	BufferedImage bufferedImage = new BufferedImage(230, 32, BufferedImage.TYPE_INT_RGB);
        
        try {
            if (defaultscale.isSelected()){
            	bufferedImage = ImageIO.read(getClass().getResource("Colorscale1.png"));
            }else if (alternativescale.isSelected()){
            	bufferedImage = ImageIO.read(getClass().getResource("Colorscale2.png"));
            }            
        } catch(Exception ex) {
        	System.out.println("Exception : " + ex.getMessage());
        }
        
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
        g2d.setFont(new Font("Arial", Font.BOLD, 12));
        g2d.setColor(Color.black);
        g2d.drawString(formatTemperature(min,false),3,30); 
        g2d.drawString(formatTemperature(min+step,false),26,30); 
        g2d.drawString(formatTemperature(min+(2*step),false),49,30); 
        g2d.drawString(formatTemperature(min+(3*step),false),72,30); 
        g2d.drawString(formatTemperature(min+(4*step),false),95,30); 
        g2d.drawString(formatTemperature(min+(5*step),false),118,30); 
        g2d.drawString(formatTemperature(min+(6*step),false),141,30); 
        g2d.drawString(formatTemperature(min+(7*step),false),164,30); 
        g2d.drawString(formatTemperature(min+(8*step),false),187,30); 
        // The last label shows max itself; the values between are min plus whole multiples of
        // step.
        g2d.drawString(formatTemperature(max,false),212,30); 
        g2d.dispose(); 
        
        return bufferedImage;
    }
    
    /**
     * Reads rows × lines floats, then the ambient temperature and one whitespace-delimited token
     * as the caption, from tempvalues.txt.
     */
    public void TemperatureData() {
    	try (Scanner scanner=new Scanner(new File(dirName + "/tempvalues.txt"))) {
    		// The US locale makes the scanner expect a decimal point whatever the system default
    		// locale is.
    		scanner.useLocale(Locale.US);
    		
    		// Check image mirror settings
    		int i=0;
    		int values=rows * lines;
    		// Both orders fill each column from the highest y down; mirroring only reverses the
    		// column order, left to right instead of right to left.
    		if(mirror){
    			for(int x=0;x<rows;x++){
    				for(int y=lines - 1;y>=0;y--){
    					if(scanner.hasNextFloat() && i<=values){
    						temperatures[x][y]=scanner.nextFloat();
    						i++;
    					}
    				}
    			}
    		}else{
    			for(int x=rows - 1;x>=0;x--){
    				for(int y=lines - 1;y>=0;y--){
    					if(scanner.hasNextFloat() && i<=values){
    						temperatures[x][y]=scanner.nextFloat();
    						i++;
    					}
    				}
    			}
    		}
    		// If the file has too few numbers, the grid loop consumes them all and this read
    		// throws, which leads to the error dialog below.
    		roomtemp=scanner.nextFloat();
    		name=scanner.next();
    	} catch(Exception e) {
            e.printStackTrace(System.err);
            JOptionPane.showMessageDialog(null, Messages.getString("WebcamPanel.ErrorReadingTemperatureFile"), Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);               
        }
    }
    
    /**
     * Each call in this class passes a BufferedImage, so the first line returns it unchanged;
     * other images are copied into a new raster with the same colour model and properties.
     */
    public BufferedImage convertRenderedImage(RenderedImage img) {
        if (img instanceof BufferedImage) return (BufferedImage)img;
        ColorModel cm = img.getColorModel();
        int width = img.getWidth();
        int height = img.getHeight();
        WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        String[] keys = img.getPropertyNames();
        if (keys!=null){
            for (int i = 0; i < keys.length; i++) {
                properties.put(keys[i], img.getProperty(keys[i]));
            }
        }
        BufferedImage result = new BufferedImage(cm, raster, isAlphaPremultiplied, properties);
        img.copyData(raster);
        return result;
    }
	
    /**
     * Refreshes the statistic labels in the current unit and rebuilds both slider ranges around
     * the measured extremes, then applies the slider values once.
     */
    private void formatTemperatureStatistics(){
    	// With tracking off, the many set calls below do not each fire a redraw with a
    	// half-updated range.
    	tempTracker.setEnabled(false);
        ambienttemp.setText(formatTemperature(roomtemp, true));
        averagetemp.setText(formatTemperature(average, true));        
        mintemp.setText(formatTemperature(tmin, true));
        maxtemp.setText(formatTemperature(tmax, true));
        
        int maxVal;
        int minVal;
        int val;
        int bigspace;
        int smallspace;
        
        /* The slider ranges are split at the ambient temperature, or at the
         * middle of the measured range if the ambient temperature lies outside it.
         */
        float middletemp;
        if (roomtemp > tmin && roomtemp < tmax) {
            middletemp=roomtemp;
        } else {
            // Math.round makes this fallback a whole degree: tmin 18 and tmax 34 with ambient 40
            // give 26.
            middletemp= Math.round(tmin + (tmax - tmin) * 0.5);
        }
  
        // Worked in Celsius with tmin 18, tmax 34 and ambient 22: maxVal round(59) = 59, minVal 23
        // and val 34.
        maxVal = Math.round(convertToCurrentTemperatureType(tmax + 25));
        minVal = Math.round(convertToCurrentTemperatureType(middletemp + 1));
        val = Math.round(convertToCurrentTemperatureType(tmax));
        
        /*
         * 20% of the range is used as the major tick spacing and half of that
         * as the minor tick spacing.
         */
        bigspace= (int)((maxVal -  minVal) * 0.2);
        smallspace= (int)(0.5*bigspace);
        maxslider.setMinimum(val - smallspace);
        maxslider.setMaximum(val + bigspace*4);
        maxslider.setValue(val);
        maxslider.setMinorTickSpacing(smallspace);
        maxslider.setMajorTickSpacing(bigspace);
        
        // For the min slider: maxVal 21, minVal −7 and val 18.
        maxVal= Math.round(convertToCurrentTemperatureType(middletemp - 1));
        minVal= Math.round(convertToCurrentTemperatureType(tmin - 25));
        val=Math.round(convertToCurrentTemperatureType(tmin));
        minslider.setMinimum(minVal);
        minslider.setMaximum(maxVal);
        minslider.setValue(val);
        
        // The first range above only feeds these spacings: (int)(28 × 0.2) = 5 and 2, so the final
        // range is −2 to 20 starting at 18.
        bigspace= (int)((maxVal -  minVal) * 0.2);
        smallspace= (int)(0.5*bigspace);
        minslider.setMinimum(val - bigspace*4);
        minslider.setMaximum(val + smallspace);
        minslider.setValue(val);
        
        minslider.setMinorTickSpacing(smallspace);
        minslider.setMajorTickSpacing(bigspace);
        
        tempTracker.setEnabled(true);
        // The slider values are whole units, so the mapping range becomes tmin and tmax rounded,
        // not their exact values.
        calculateSlider();
    }
    
    /**
     * Converts both slider values to Celsius for min and max, derives step, and redraws the scale
     * and the thermal image.
     */
    public void calculateSlider() {
        // Slider values are in the selected units, internal values are Celsius
        max=convertFromCurrentTemperatureType(maxslider.getValue());
        // For example a Fahrenheit slider at 93 gives (93 − 32) × 5 / 9 ≈ 33.89 °C.
        min=convertFromCurrentTemperatureType(minslider.getValue());
        step=(max-min)/10.0f;
        colourscale.setIcon(new ImageIcon( convertRenderedImage(createColorScale())));
        thermalimage.setIcon(convertRenderedImage(CreateThermalImage()));
        thermalimage.repaint();
    }		
    
    /**
     * Listens for changes of the sliders and the colour scale so the images will be redrawn.
     */
    private class TemperatureStatisticTracker implements ChangeListener, ActionListener {
		/**
		 * Checked before every redraw; formatTemperatureStatistics clears it while it reprograms
		 * the sliders.
		 */
		boolean enableTracking = true;
    	
		public synchronized void stateChanged(ChangeEvent e) {
			if(enableTracking) {
				calculateSlider();
			}
		}
		
		/**
		 * Colour-scheme buttons arrive here; they need only a redraw, which calculateSlider also
		 * does.
		 */
		public synchronized void actionPerformed(ActionEvent e) {
			if(enableTracking) {
				calculateSlider();
			}
		}
		
		public synchronized void setEnabled(boolean val) {
			enableTracking = val;
		}    
    }
    
    /**
     * Formats the given temperature value in the currently selected units
     * 
     * @param val       The temperature in Celsius to format
     * @param showLongFormat    True to show two decimals and the unit abbreviation. False to show a rounded value only.
     * @return The formatted temperature
     */
    private String formatTemperature(float val, boolean showLongFormat) {
    	StringBuilder sb = new StringBuilder();
    	Formatter formatter = new Formatter(sb);
    	
    	String format;
    	// Long format turns 21.456 into 21.46 followed by the degree sign and the unit
    	// abbreviation; short format gives 21 with a degree sign.
    	if(showLongFormat) {
    		format = "%1$.2f\u00b0%2$s";
    	} else {
    		format = "%1$.0f\u00b0";
    	}
    	
    	// The Formatter uses the default locale, so the decimal separator may be a comma.
    	if(celsiusButton.isSelected()) {
    		formatter.format(format, val, showLongFormat ? Messages.getString("Output.CelsiusAbbr") : "");
    	} else {
    		formatter.format(format, convertToFahrenheit(val), showLongFormat ? Messages.getString("Output.FahrenheitAbbr") : "");    		
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Converts from Celsius to Fahrenheit
     * 
     * @param val  The Celsius value to be converted
     * @return The Fahrenheit version of the value
     */
    private static float convertToFahrenheit(float val) {
    	// For example 25 °C gives 25 × 9 / 5 + 32 = 77 °F.
    	return (val * 9) / 5 + 32;
    }
    
    /**
     * Converts from Fahrenheit to Celsius
     * 
     * @param val   The Fahrenheit value to be converted
     * @return The Celsius version of the value
     */
    private static float convertFromFahrenheit(float val) {
    	// For example 77 °F gives (77 − 32) × 5 / 9 = 25 °C.
    	return (val - 32) * 5 / 9;
    }
        
    /**
     * Converts the given temperature in Celsius into whichever unit is currently
     * selected. This will be either Celsius or Fahrenheit.
     * 
     * @param val   The temperature value in Celsius to convert
     * @return      The converted value
     */
    private float convertToCurrentTemperatureType(float val) {
    	if(celsiusButton.isSelected()) {
    		return val;
    	}
    	return convertToFahrenheit(val);
    }
    
    /**
     * Converts the given temperature value into Celsius. This method treats
     * the <code>val</code> parameter as relative to the unit type currently in use
     * by the Output GUI.
     * 
     * @param val   The temperature value in the current units to convert
     * @return      The converted value
     */
    private float convertFromCurrentTemperatureType(float val) {
    	if(celsiusButton.isSelected()) {
    		return val;
    	}
    	return convertFromFahrenheit(val);
    }
    
	/**
	 * Listens for events on the mouse in order to implement the 
	 * features of this class. 
	 */
	private class MouseTracker implements MouseListener, MouseMotionListener {
		public void mouseDragged(MouseEvent e) {
			/* Do nothing */
		}

		public void mouseMoved(MouseEvent e) {
			// Each move updates the hover label from the grid cell under the pointer.
			calculateMouseTemp(e.getPoint());
		}

		public void mouseClicked(MouseEvent e) {
			// Only the left button toggles a cell label.
			if(e.getButton() == MouseEvent.BUTTON1) {
				showTemp(e.getPoint());
			}	
		}

		public void mouseExited(MouseEvent e) {
			// Clears the hover value so a stale temperature does not stay shown after the pointer
			// leaves the image.
			mouseovertemp.setText(Messages.getString("Output.NA"));
		}

		public void mousePressed(MouseEvent e) {
			/* Do nothing */
		}

		public void mouseReleased(MouseEvent e) {
			/* Do nothing */
		}

		public void mouseEntered(MouseEvent e) {
			/* Do nothing */
		}
	 }
	
	public class JPGfilter extends FileFilter {         
	    @Override
	    public boolean accept(File f) {
	        // The test ignores case, so for example PHOTO.JPEG passes.
	        if(f.getName().toLowerCase().endsWith(".jpg") ||
	           f.getName().toLowerCase().endsWith(".jpeg")){
	            return true;
	        }else{
	            return false;
	        }
	    }
	    
	    @Override
	    public String getDescription() { 
	        return Messages.getString("Output.JpegTypeInfo");
	    }   
	}
}
