/*
 * Base frame whose subclasses call changeIcon to load xficon.png relative to their runtime class.
 * A missing image is logged as a warning, not thrown.
 */
package com.pelvavel;

import java.awt.Image;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

public abstract class XFWindow extends JFrame {

  protected void changeIcon() {
    Image xficon;
    try {
      xficon = ImageLoader.load(getClass(), "xficon.png");
      this.setIconImage(xficon);
    } catch (NullPointerException e1) {
      Logger.getLogger(ServerAddressWindow.class.getName()).log(Level.WARNING, e1.getMessage(), e1);
    }
  }
}
