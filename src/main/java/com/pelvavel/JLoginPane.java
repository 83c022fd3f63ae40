/*
 * Keeps one shared login state for the application and puts a password prompt in front of chosen
 * actions. A caller passes a Runnable to login. If nobody is logged in, a SwingX login frame
 * opens, and its service sends a SHA-1 hex checksum of the password to the current server and
 * reads a JSON boolean reply. When the frame closes, a change of state is sent to Observers and
 * the stored Runnable runs. A timer task checks every minute and clears the flag once activity
 * recorded through updateLastActivityTime is old enough.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;

public class JLoginPane extends Observable {
	
	private JXLoginPane loginPane;
	private JXLoginPane.JXLoginFrame loginFrame;
	private boolean isLoggedIn;
	/**
	 * Set under monitor by updateLastActivityTime and read under monitor by the timer task.
	 */
	private volatile LocalDateTime lastActivityTime;
    private Timer timer;
    /**
     * Kept here because the frame's window listener runs it later, when the frame closes.
     */
    private Runnable loginAction;
    
    private static volatile JLoginPane instance = null;
    /**
     * One lock shared by singleton creation, activity updates and the expiry check.
     */
    private static final Object monitor = new Object();

    /**
     * Double-checked locking: the volatile field lets the unlocked first check skip the lock once
     * an instance exists, and the second check inside the lock stops two threads from both
     * constructing one.
     */
    public static JLoginPane getInstance() {
        if(instance == null) {
            synchronized (monitor) {
                if(instance == null) {
                    instance = new JLoginPane();
                }
            }
        }
        return instance;
    }
    
    public boolean isLogIn()
    {
    	return isLoggedIn;
    }
    
    /**
     * The action is stored before the frame opens, since the close handler reads it. When already
     * logged in, no frame opens and the action runs at once. A null action still opens the frame
     * if needed.
     */
    public void login(Runnable loginAction)
    {
    	this.loginAction = loginAction;
    	if(!isLoggedIn)
    	{
    		showLoginPanel();
    	}
    	else if(loginAction != null)
    		loginAction.run();
    }
    
    /**
     * Observable sends nothing unless setChanged is called first. Observers receive false even
     * when the state was already logged out.
     */
    public void logOut()
    {
    	isLoggedIn = false;
    	this.setChanged();
    	this.notifyObservers(isLoggedIn);
    }
    
    public final void updateLastActivityTime()
    {
    	
    	 synchronized(monitor) 
 	    {
    		 lastActivityTime = LocalDateTime.now();
 	    }
    }
    
    /**
     * The username and server arguments are ignored, and only the password checksum reaches the
     * server. Encoding or algorithm errors are logged and count as a rejected login.
     */
    private LoginService createLoginService()
    {
    	return new LoginService ()
    		{
    			@Override
    			public boolean authenticate(String username, char[] password, String server)
    			{
	    			Gson gson = new Gson();
	    			try
	    			{
						MessageDigest sha = MessageDigest.getInstance("SHA-1");
						String checksum = bytesToHex(sha.digest(new String(password).getBytes("UTF-8")));
	    		    	String jsonText = HttpPage.get(BrowserWindow.getServerCollection().getCurrentServer().getAddress() + "?json=AreCredentialsValid&checksum=" + checksum);
	    		    	return gson.fromJson(jsonText, boolean.class);
		    	    		
	    			} catch (UnsupportedEncodingException ex) 
	    			{
	    				Logger.getLogger(JLoginPane.class.getName()).log(Level.SEVERE, null, ex);
	    			} catch (NoSuchAlgorithmException ex) 
	    			{
	    				Logger.getLogger(JLoginPane.class.getName()).log(Level.SEVERE, null, ex);
	    			}
	    			
	    			return false;
    			}
    		};
    }
    
    /**
     * Each byte becomes exactly two lowercase hex digits. Adding 0x100 forces three digits, and
     * the leading 1 is dropped: 0x0a gives 266, then "10a", then "0a". A 20-byte SHA-1 digest
     * becomes 40 characters.
     */
    private String bytesToHex(byte[] bytesArray)
	{
		String result = "";
		
		for(int i=0; i < bytesArray.length; i++){
            result += Integer.toString( ( bytesArray[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
		
		return result;
	}
    
    /**
     * until counts whole elapsed months, so the result is true only from two full months after the
     * last activity. One month and 29 days gives 1, which keeps the user logged in.
     */
    private boolean isAfterTimeout()
    {
        return LocalDateTime.from(lastActivityTime)
                .until(LocalDateTime.now(), ChronoUnit.MONTHS) 
                > 1;
    }
    
    private JLoginPane()
    {
        updateLastActivityTime();
        isLoggedIn = false;
        timer = new Timer();
        // First check runs at once, then every 60000 ms, which is once a minute.
        timer.schedule(new SessionExpireCheckTask(), 0, 60000);
    }

    /**
     * Runs on the Timer thread, and holding monitor keeps it from reading lastActivityTime during
     * an update. It only clears the flag and does not notify observers.
     */
    class SessionExpireCheckTask extends TimerTask
    {
        public void run()
        {
            synchronized(monitor) 
 	        {
                 if(isAfterTimeout())
                     isLoggedIn = false;
 	        }
        }
    }
    
    /**
     * Hides any earlier frame, then builds a new pane and frame on every call.
     */
    private void showLoginPanel()
    {
	    if(loginFrame != null)
	    	loginFrame.setVisible(false);
		    	
	    // These UIManager keys are set before the pane is constructed so that it uses the
	    // localized text.
	    UIManager.put("JXLoginPane.loginString", ApplicationResourcesBundle.getText("tab.loginPane.label.login"));
	    UIManager.put("JXLoginPane.cancelString", ApplicationResourcesBundle.getText("tab.loginPane.label.cancel"));
	    UIManager.put("JXLoginPane.titleString", ApplicationResourcesBundle.getText("tab.loginPane.label.title"));
	    UIManager.put("JXLoginPane.nameString", ApplicationResourcesBundle.getText("tab.loginPane.label.username"));
	    UIManager.put("JXLoginPane.passwordString", ApplicationResourcesBundle.getText("tab.loginPane.label.password"));
	    UIManager.put("JXLoginPane.cancelLogin", ApplicationResourcesBundle.getText("tab.loginPane.label.stop"));
	    UIManager.put("JXLoginPane.pleaseWait", ApplicationResourcesBundle.getText("tab.loginPane.msg.verifycredentials"));
	    UIManager.put("JXLoginPane.errorMessage", ApplicationResourcesBundle.getText("tab.loginPane.error.html.verifycredentials"));
		    	
	    loginPane = new JXLoginPane(createLoginService());
	    loginPane.setUserName(ApplicationResourcesBundle.getText("tab.loginPane.text.admin"));
	    // The username comes from resources and is locked, so only the password is typed.
	    loginPane.setUserNameEnabled(false);
	    loginPane.setBanner(ImageLoader.load(getClass(), "login.png"));
		
		loginFrame = JXLoginPane.showLoginFrame(loginPane);
		loginFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));
		loginFrame.setVisible(true);
		loginFrame.setAlwaysOnTop(true);
	
		loginFrame.addWindowListener(new WindowAdapter() {
			// While the frame is active, the glass pane covers the main window and the server
			// state monitor is paused. windowClosed undoes both.
			public void windowActivated(WindowEvent e) 
			{
				JGlassPane.getInstance().show("", true);
				ServerStateMonitor.getInstance().setEnabled(false);
				loginFrame.requestFocusInWindow();
			}
			
		    public void windowClosed(WindowEvent e) 
		    {
		    	// Observers hear only a real change of state. The stored action runs whether or
		    	// not login succeeded, so the action must check isLogIn itself, as
		    	// SaveConfiguration does.
		    	boolean isLoginSuccessful = loginFrame.getStatus() == JXLoginPane.Status.SUCCEEDED;
		    	if(isLoginSuccessful != isLoggedIn)
		    	{
		    		setChanged();
		    		isLoggedIn = isLoginSuccessful;
		    		notifyObservers(isLoggedIn);
		    	}
		    	
		    	if(loginAction != null)
		    		loginAction.run();
		    	
		       JGlassPane.getInstance().setVisible(false);
		       ServerStateMonitor.getInstance().setEnabled(true);
		    }
		 });
    }
}
