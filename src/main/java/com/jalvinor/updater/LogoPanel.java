/*
 * Transparent panel that draws Logo.png, read from this package on the classpath, at its top-left
 * corner beneath its children; a failed read is printed and leaves no image.
 */
package com.jalvinor.updater;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class LogoPanel extends JPanel {
	private static final long serialVersionUID = -5689993518038583006L;
	private Image bgImage;

    public LogoPanel() {
    	super();
    	// With no layout manager, children such as Main's progress bar appear only where their own
    	// bounds put them.
    	this.setLayout(null);
        try {
	    	bgImage = ImageIO.read(LogoPanel.class.getResource("Logo.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

    }

    public void update(Graphics g) {
        paint(g);
    }

    public boolean isOpaque() {
        return false;
    }

    public void paintComponent(Graphics g) {
    	g.drawImage(bgImage, 0, 0, null);
    	super.paintComponent(g);
    }
}
