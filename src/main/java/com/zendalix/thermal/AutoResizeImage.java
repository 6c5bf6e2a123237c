/*
 * Draws one image centered in the panel and shrinks it proportionally whenever the panel is
 * smaller than the image, but never enlarges it. setIcon records the source size and sets the
 * preferred and minimum sizes from it. Each repaint calls scaleImage against the current panel
 * size before drawing, so the shown copy follows resizing.
 */
package com.zendalix.thermal;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * Automatically resize image to fit the current panel size.
 *
 */
public class AutoResizeImage extends JPanel {
	private static final long serialVersionUID = -5440366595142150447L;

	private Image originalImage;
    private Image scaledImage;
    private int originalImageWidth;
    private int originalImageHeight;
    
    public AutoResizeImage() {
    	super();
    }
    
    public AutoResizeImage(Image image) throws IOException {
        setIcon(image);
        // Runs after setIcon, so this 1x1 minimum replaces the half-size minimum that setIcon set.
        setMinimumSize(new Dimension(1, 1));
    }
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (scaledImage != null) {
            scaleImage();
            int panelOffsetX = (getWidth() - scaledImage.getWidth(this)) / 2;
            int panelOffsetY = (getHeight() - scaledImage.getHeight(this)) / 2;
            g.drawImage(scaledImage, panelOffsetX, panelOffsetY, this);
        }
    }
    
    public void setIcon(Image image) {
        originalImage = image;
        originalImageWidth = originalImage.getWidth(this);
        originalImageHeight = originalImage.getHeight(this);
        setPreferredSize(new Dimension(originalImageWidth,
        		originalImageHeight));
        setMinimumSize(new Dimension(originalImageWidth / 2,
        		originalImageHeight / 2));
        scaleImage();
    }
    
    public void scaleImage() {
        if (originalImage != null) {
            int imageWidth = originalImageWidth;
            int imageHeight = originalImageHeight;
            int panelWidth = getWidth();
            int panelHeight = getHeight();
            
            if (panelWidth >= imageWidth && panelHeight >= imageHeight) {
                scaledImage = originalImage;
            } else {
                // One factor for both axes keeps the aspect ratio: a 200x100 image in a 100x100
                // panel gives p = min(0.5, 1.0) = 0.5 and a 100x50 copy. Math.max keeps each side
                // at least 1 pixel, for example while the panel is still 0 wide before layout.
                float p = Math.min((float)panelWidth / imageWidth,
                		(float)panelHeight / imageHeight);
                scaledImage = originalImage.getScaledInstance(
                		Math.max(((int)(imageWidth * p)), 1),
                		Math.max(((int)(imageHeight * p)), 1),
                		Image.SCALE_DEFAULT);
            }
        }
    }
}
