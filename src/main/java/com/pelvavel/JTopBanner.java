/*
 * Banner panel that paints a stretched background, a left image at the origin, and a right image
 * against the right edge, laid out as if the panel were never narrower than 800 pixels. With the
 * three-image constructor, the area to the right of the right image's x position shows a hand
 * cursor, and a click there opens a site address taken from the resource bundle.
 */
package com.pelvavel;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class JTopBanner extends JPanel {
    
    private Image leftImg;
    private Image rightImg;
    private Image backgroundImg;
    
    /**
     * No images are loaded and no mouse listeners are added, so this banner paints blank.
     */
    public JTopBanner() {
        initComponents();
    }
    
    public JTopBanner(String leftImgName, String rightImgName, String backgroundImgName) {
        leftImg = ImageLoader.load(getClass(), leftImgName);
        rightImg = ImageLoader.load(getClass(), rightImgName);
        backgroundImg = ImageLoader.load(getClass(), backgroundImgName);

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                // The bounds are strict, so the panel's edge pixels keep the default cursor.
                // Clicks use the same test.
                if (event.getY() > 0 && event.getY() < getHeight() &&
                    event.getX() > getRightImgXPos() && event.getX() < getWidth())
                {                        
                    setCursor(new Cursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));                
                }
            }
         });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(java.awt.event.MouseEvent event) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));                
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent event) {
                if (event.getY() > 0 && event.getY() < getHeight() &&
                    event.getX() > getRightImgXPos() && event.getX() < getWidth())
                {                        
                    BrowserWindow.open(ApplicationResourcesBundle.getText("x-formation.website"));
                }
            }
        });
    }

    @Override
    public void update(Graphics argGraphics) {
        paint(argGraphics);
    }

    @Override
    public void paint(Graphics argGraphics) {
        argGraphics.clearRect(0, 0, getWidth(), getHeight());
        
        if (backgroundImg != null) {
            // The horizontal scale stretches the image to at least 800 pixels. For example, a 600
            // wide panel and a 200 wide image give a factor of 4, so 800 pixels are drawn into a
            // 600 wide buffer and the right part is cut off. The cast needs ImageLoader to return
            // a BufferedImage.
            BufferedImage newImg = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            AffineTransform at = AffineTransform.getScaleInstance(
                (double)Math.max(getWidth(), 800)/backgroundImg.getWidth(this),
                (double)getHeight()/backgroundImg.getHeight(this) 
            );

            newImg.createGraphics().drawRenderedImage((BufferedImage)backgroundImg, at);
            argGraphics.drawImage(newImg, 0, 0, this);
        }

        if (leftImg != null) {
            argGraphics.drawImage(leftImg, 0, 0, this);
        }

        if (rightImg != null) {
            argGraphics.drawImage(rightImg, getRightImgXPos(), 0, this);
        }
    }
    
    /**
     * The right image is right-aligned but never starts before 800 minus its width. With a 150
     * wide image, a 1000 wide panel gives 850 and a 600 wide panel gives 650. rightImg must be
     * loaded.
     */
    protected int getRightImgXPos() {
        return Math.max(getWidth() - rightImg.getWidth(this), 800 - rightImg.getWidth(this));
    }

    /**
     * The empty GroupLayout only gives the panel a preferred size of 722 by 93.
     */
    private void initComponents() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 722, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 93, Short.MAX_VALUE)
        );
    }
}
