/*
 * Sets up and starts the client UI in a fixed order: it reads the stored server addresses, builds
 * the window, registers a close handler that saves the addresses, then shows a screen on the Swing
 * event thread. The static isFileExist flag links these steps. manageFile sets it and runProgram
 * reads it, so manageFile must run first. When the file is missing or unreadable, default
 * addresses are put into the server collection before the window is created.
 */
package com.pelvavel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * This class starts the UI.
 * During start-up it reads the stored server addresses. If they can be read, the applet window is refreshed;
 * otherwise default addresses are preset and the user is asked to define the server address.
 *
 */
public class StartClass {

  private static AppletWindow appletWindow;

  // Is the config File exist
  private static boolean isFileExist = false;

  // Manager for the config File
  private static ServerAddressFileManager fileManager = new ServerAddressFileManager();

  // File name
  private static final String fileName = "LicserverClient.json";
  private static final String CLIENT_VERSION = ApplicationResourcesBundle.getVersion();

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    // Must run before runProgram, because runProgram branches on the flag this call sets.
    manageFile();

    createApplet();

    setupWindowListener();

    runProgram();
  }

  public static AppletWindow getAppletWindow() {
    return appletWindow;
  }

  /**
   * True only for an exact, case-sensitive match with the bundled version. A null argument yields
   * false.
   */
  public static boolean versionCheck(String ver) {
    return CLIENT_VERSION.equals(ver);
  }


  private static void createApplet() {
    appletWindow = new AppletWindow();
  }

  private static void setupWindowListener() {
    appletWindow.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        // Saves on every close, even if nothing was read at start-up, to the same path that
        // manageFile checked.
        saveServerAddressesToFile(fileManager.getDefaultPath(fileName));
      }
    });
  }

  private static void manageFile() {
    // The && short-circuits, so a read is attempted only when find reports the file. Both steps
    // must succeed for the flag to be true.
    isFileExist = checkIsFileExist(fileManager.getDefaultPath(fileName)) && readServerAddresses(fileManager.getDefaultPath(fileName));
    if (!isFileExist) {
      setDefaultAddress();
    }
  }
  
  /**
   * Only a NullPointerException counts as a failed read. Any other unchecked exception escapes and
   * stops start-up.
   */
  private static boolean readServerAddresses(String path) {
    try {
      fileManager.getContent(path);
    } catch (NullPointerException e) {
      return false;
    }
    return true;
  }

  private static void setDefaultAddress() {
    BrowserWindow.getServerCollection().setServer(new ServerAddress("http://demo-server.example"));
    BrowserWindow.getServerCollection().setServer(new ServerAddress()); // add empty entry
  }

  private static void saveServerAddressesToFile(String path) {
    fileManager.save(path);
  }

  private static boolean checkIsFileExist(String path) {
    return fileManager.find(path);
  }
  
  private static void runProgram() {
    // Deferred to the event dispatch thread so the window is refreshed or the dialog is shown
    // there, after main has finished its set-up.
    SwingUtilities.invokeLater(() -> {
      if (isFileExist) {
        refreshAppletWindow();
      } else {
        openServerAddressWindow();
      }
    });
  }

  private static void refreshAppletWindow() {
    appletWindow.refresh();
  }

  private static void openServerAddressWindow() {
    ServerAddressWindow.getInstance().show();
  }
}
