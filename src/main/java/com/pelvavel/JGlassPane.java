/*
 * Provides one shared translucent overlay panel that shows a message in red over a grey wash, with
 * an optional busy indicator in its centre. show() sets the message and indicator visibility,
 * makes the panel visible and requests focus. A non-empty message also registers the panel as its
 * own mouse and key listener, so the panel receives input over its area. An empty message removes
 * those listeners and paints nothing but the indicator.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

/** 
 * Class shows and hides info window.
 */
class JGlassPane extends JPanel implements MouseListener, KeyListener {

    /**
     * Double-checked lazy creation: the volatile field lets the unlocked first check see a fully
     * built instance, and the lock ensures only one instance is constructed.
     */
    public static JGlassPane getInstance() {
        if (instance == null) {
            synchronized (JGlassPane.class) {
                if (instance == null) {
                    instance = new JGlassPane();
                }
            }
        }
        return instance;
    }

    /**
     * An empty message removes this panel's listeners and skips painting, so only the indicator
     * can show. Any other message adds them, and the handlers below do nothing with the events
     * they receive.
     */
    public void show(final String message, final boolean isIndicatorVisible) {
        if (message.isEmpty()) {
            removeMouseListener(this);
            removeKeyListener(this);
        } else {
            addMouseListener(this);
            addKeyListener(this);
        }
        this.message = message;
        progressIndicator.setVisible(isIndicatorVisible);
        repaint();
        setVisible(true);
    }

    /**
     * Requesting focus on show lets key events reach this panel's key listener.
     */
    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        if (isVisible)
            requestFocusInWindow();
    }

    public boolean isManagingFocus() {
        return true;
    }

    public void mouseClicked(MouseEvent event) { }

    public void mousePressed(MouseEvent event) { }

    public void mouseReleased(MouseEvent event) { }

    public void mouseEntered(MouseEvent event) { }

    public void mouseExited(MouseEvent event) { }


    public void keyTyped(KeyEvent event) { }

    public void keyPressed(KeyEvent event) { }

    public void keyReleased(KeyEvent event) { }

    @Override
    protected void paintComponent(Graphics argGraphics) {
        // With a 60% alpha grey fill and red text, the underlying window stays dimly visible. The
        // x position is a rough centring at 6 pixels per half character: for an 800-pixel width
        // and a 20-character message, the text starts at 400 - 120 = 280, 30 pixels above the
        // vertical middle.
        if (!message.isEmpty()) {
            argGraphics.setColor(new Color(0.6f, 0.6f, 0.6f, 0.6f));
            argGraphics.fillRect(0, 0, getWidth(), getHeight());

            Graphics2D g2 = (Graphics2D) argGraphics;
            Font font = new Font("Tahoma", Font.BOLD, 24);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(font);
            g2.setColor(new Color(0.8f, 0.0f, 0.0f, 0.6f));
            g2.drawString(message, getWidth()/2 - message.length() * 6, getHeight() / 2 - 30);
        }
    }

    private static volatile JGlassPane instance = null;

    /**
     * GridBagLayout centres its single child, the busy indicator. The panel is non-opaque, so
     * Swing does not paint a background, and paintComponent alone decides what covers the window
     * beneath.
     */
    private JGlassPane() {
        setLayout(new GridBagLayout());
        message = "";
        progressIndicator = createProgressIndicator();
        progressIndicator.setBusy(true);
        add(progressIndicator);
        setOpaque(false);
    }

    private JXBusyLabel createProgressIndicator() {
        JXBusyLabel indicator = new JXBusyLabel();
        BusyPainter painter = new BusyPainter();
        painter.setBaseColor(new Color(170,170,170));
        painter.setHighlightColor(new Color(50,50,50));
        indicator.setBusyPainter(painter);
        return indicator;
    }

    private String message;
    private JXBusyLabel progressIndicator;
}
