/*
 * Settings tab for three server options: TCP listen port, remote access password and minimum user
 * removal time. refresh asks the server for them through JsonRequest "ReadSettings" and fills the
 * fields. Save first runs the ValidationManager, then goes through JLoginPane.login, whose
 * callback SaveConfiguration sends the values with "SaveSettings" and offers a server restart on a
 * true reply. Removal time uses -1 to mean disabled, which is tied to a checkbox that enables its
 * row. The value 120 is both its default and its lower bound. An UpdateScheduler notification
 * triggers the same reload as the Refresh button.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.swing.JOptionPane;

public class JMiscTab extends javax.swing.JPanel implements LicserverGUITab{

    /**
     * The three *ValidLabel fields are not built with new. validationManager.addField returns them
     * in initComponents.
     */
    private javax.swing.JLabel removalTimeValidLabel;
    private javax.swing.JLabel descriptionLabel;
    private javax.swing.JLabel passwordConfirmLabel;
    private javax.swing.JLabel passwordConfirmValidLabel;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel tcpLabel;
    private javax.swing.JLabel tcpValidLabel;    
    private javax.swing.JLabel removalTimeLabel;
    
    private javax.swing.JPanel configPanel;
    
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton saveButton;
    
    private javax.swing.JCheckBox enableRemovingCheckBox;
    
    private javax.swing.JTextField removalTimeTextField;
    private javax.swing.JTextField tcpTextField;
    
    /**
     * The confirmation field is only compared by its validator and is never read when saving.
     */
    private javax.swing.JPasswordField passwordConfirmTextField;
    private javax.swing.JPasswordField passwordTextField;
    
    /**
     * Fields are registered through addField in initComponents. isValid() is called before saving
     * and after a refresh, and isValid(field) is called for the removal field alone when it is
     * enabled.
     */
    private ValidationManager validationManager = new ValidationManager();
    
    /**
     * Passed to JLoginPane.login, so it runs at once when already logged in, or after the login
     * frame closes whatever the outcome. The isLogIn check means a failed or cancelled login sends
     * nothing.
     */
    class SaveConfiguration implements Runnable
	{
	    public void run()
	    {
	        if(JLoginPane.getInstance().isLogIn())
	        {
	            ConfigSettings settingsMap = new ConfigSettings();
	    	    // ConfigSettings values are lists, so each setting goes as a one-element list of
	    	    // its raw text. The port is sent unparsed.
	    	    settingsMap.put("TCP_LISTEN_PORT",Arrays.asList(tcpTextField.getText()));
	    	        
	    	    // An empty password field leaves the key out of the map, so a save without a typed
	    	    // password sends no password entry.
	    	    if(!String.valueOf(passwordTextField.getPassword()).isEmpty())
	    	    {
	    	    	settingsMap.put("REMOTE_ACCESS_PASSWORD", Arrays.asList(new String(passwordTextField.getPassword())));
	    	    }
	    	        
	    	    // An unchecked box sends -1, the marker that refresh reads as disabled, whatever
	    	    // text is left in the field.
	    	    settingsMap.put("MIN_USER_REMOVE_TIME",
	    	    				Arrays.asList(enableRemovingCheckBox.isSelected() ? removalTimeTextField.getText() : String.valueOf(-1))
	    	    );
	    	    	
	    	    // The map is turned into JSON and sent as the message parameter of SaveSettings.
	    	    // The reply is parsed as a Boolean, and only true leads to the restart
	    	    // confirmation dialog.
	    	    JsonRequest.get
	   			(
	   				new JsonRequester<Boolean>()
	   				{
	   					@Override
						public void processResult(Boolean result)
	   					{
	   						if(result)
	   							LicenseServerControl.showConfirmationDialog(new RestartServer());
	   					}
	   				}, 
	   				Boolean.class, 
	   				"SaveSettings",
	   				"message=" + new Gson().toJson(settingsMap).toString()
	   			);
	   		}
	   	}
	}
    
    /**
     * Fields stay empty until refresh loads the server values.
     */
    public JMiscTab()
    {
        initComponents();
    }    

    @Override
    public void refresh()
    {
    	// Requests the three keys by name. The callback writes back the port and removal time but
    	// never the password, so the password fields keep whatever they held.
    	JsonRequest.get
    	(
    		new JsonRequester<ConfigSettings>()
    		{
    			@Override
				public void processResult(ConfigSettings result)
    			{
    				// A missing key keeps whatever port text the field already holds.
    				if(result.isKeyPresent("TCP_LISTEN_PORT"))
    					tcpTextField.setText(result.getSingleResult("TCP_LISTEN_PORT"));
    				
    				// A missing removal time falls back to 120. "-1" unchecks the box and clears
    				// the field, while "300" checks the box and shows 300.
    				String removalTime = String.valueOf(120);
    				if(result.isKeyPresent("MIN_USER_REMOVE_TIME"))
    					removalTime = result.getSingleResult("MIN_USER_REMOVE_TIME");
    				
    				if(String.valueOf(-1).equals(removalTime))
    				{
    					enableRemovingCheckBox.setSelected(false);
    					removalTimeTextField.setText("");
    				}
    				else
    				{
    					enableRemovingCheckBox.setSelected(true);
    					removalTimeTextField.setText(removalTime);
    				}
    				
    				// Called directly because setSelected fires the item listener only when the
    				// state actually changes, and the field access must be synced in either case.
    				changeRemovalTimeFieldsAccess(enableRemovingCheckBox.isSelected());
    				
    				// Revalidates the loaded values so the messages beside each field match them.
    				// The returned flag is not needed here.
    				validationManager.isValid();
    			}
    		}, 
    		ConfigSettings.class, 
    		"ReadSettings",
    		"message=[\"TCP_LISTEN_PORT\", \"REMOTE_ACCESS_PASSWORD\", \"MIN_USER_REMOVE_TIME\"]"
    	);
    }
    
    /**
     * Reloads only for UpdateScheduler, and any other Observable is ignored.
     */
    @Override
	public void update(Observable argObservable, Object arg) {
		if(argObservable instanceof UpdateScheduler){
    		refresh();
    	}
	}
    
    /**
     * Returns an empty list when the value is valid. An empty value gives the missing-port
     * message, and non-digit text such as "80a" gives the numeric message. At most one message is
     * reported, and no port range is checked.
     */
    private AbstractComponentValidator getTcpFieldValidator()
    {
        return new AbstractComponentValidator()
        {
            @Override
            public List<String> validate(String fieldValue)
            {
                List<String> messages = new ArrayList<String>();
                
                if(!ValidationUtils.hasMinimumLength(fieldValue, 1))
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.port"));
                else if(!ValidationUtils.isNumeric(fieldValue))
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.port.numeric"));
                
                return messages;
            }
        };
    }
    
    /**
     * Compares with the first password field's current text. Two empty fields are valid, and any
     * difference, such as "abc" against "abd", adds the mismatch message.
     */
    private AbstractComponentValidator getPasswordRetypeFieldValidator()
    {
        return new AbstractComponentValidator()
        {
            @Override
            public List<String> validate(String fieldValue)
            {
                List<String> messages = new ArrayList<String>();
                
                if(!passwordTextField.getText().equals(fieldValue))
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.retypePassword"));
                
                return messages;
            }
        };
    }

    /**
     * Skipped while removal is disabled, so a disabled field never blocks saving. When enabled,
     * checks run in order: empty, non-numeric, below 120. "90" gets the too-low message and "120"
     * passes.
     */
    private AbstractComponentValidator getRemovalTimeFieldValidator()
    {
        return new AbstractComponentValidator()
        {
            @Override
            public List<String> validate(String fieldValue)
            {
                List<String> messages = new ArrayList<String>();
                
                if(enableRemovingCheckBox.isSelected())
                {
                	if(!ValidationUtils.hasMinimumLength(fieldValue, 1))
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime"));
                    else if(!ValidationUtils.isNumeric(fieldValue))
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.numeric"));
                    else if(Integer.valueOf(fieldValue) < 120)
                    	messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.toLow"));
                }
                
                return messages;
            }
        };
    }
    
    /**
     * Creates the widgets and registers each validated field right after its text field is
     * constructed. The label that addField returns is then placed in the layout like any other
     * component.
     */
    private void initComponents() 
    {
        descriptionLabel = new javax.swing.JLabel();
        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        configPanel = new javax.swing.JPanel();
        passwordLabel = new javax.swing.JLabel();
        tcpLabel = new javax.swing.JLabel();
        removalTimeLabel = new javax.swing.JLabel();
        passwordConfirmLabel = new javax.swing.JLabel();
        removalTimeTextField = new javax.swing.JTextField();
        tcpTextField = new javax.swing.JTextField();
        passwordTextField = new javax.swing.JPasswordField();
        passwordConfirmTextField = new javax.swing.JPasswordField();
        tcpValidLabel = validationManager.addField(tcpTextField,getTcpFieldValidator());
        passwordConfirmValidLabel = validationManager.addField(passwordConfirmTextField, getPasswordRetypeFieldValidator());
        enableRemovingCheckBox = new javax.swing.JCheckBox();
        removalTimeValidLabel = validationManager.addField(removalTimeTextField, getRemovalTimeFieldValidator());

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.misc.desc"));

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        // Both buttons respond to mouseClicked rather than an ActionListener, so only mouse clicks
        // trigger them.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() 
        {
            public void mouseClicked(java.awt.event.MouseEvent evt) 
            {
                saveButtonMouseClicked(evt);
            }
        });

        // Carries the refresh text and throws away unsaved edits by reloading from the server.
        cancelButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() 
        {
        	public void mouseClicked(java.awt.event.MouseEvent evt) 
            {
                cancelButtonMouseClicked(evt);
            }
        });

        configPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        passwordLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.password"));

        tcpLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.port"));

        removalTimeLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.removalTime"));

        passwordConfirmLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.retypePassword"));
        
        removalTimeTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.removalTime"));
        tcpTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.port"));
        passwordTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.password"));

        enableRemovingCheckBox.setText(ApplicationResourcesBundle.getText("tab.misc.label.enableRemoving"));
        // Ticking or unticking the box enables or disables the removal time row.
        enableRemovingCheckBox.addItemListener(
        	new java.awt.event.ItemListener()
        	{
        		public void itemStateChanged(java.awt.event.ItemEvent evt) 
        		{
        			enableRemovingCheckBoxItemStateChanged(evt);
        	    }
        	}
        );
        
        // Inner layout: labels in one column, 220-wide fields beside them and a 413-wide column of
        // validation labels on the right. Rows run port, password, confirmation, checkbox, then
        // removal time, with the removal row indented by 21.
        javax.swing.GroupLayout configPanelLayout = new javax.swing.GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        configPanelLayout.setHorizontalGroup
        (
            configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup
            (
                configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(enableRemovingCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 137, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup
                (
                	configPanelLayout.createSequentialGroup()
                    .addGroup
                    (
                    	configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, 
                            configPanelLayout.createSequentialGroup()
                            .addComponent(passwordConfirmLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 185, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(passwordConfirmTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGroup(configPanelLayout.createSequentialGroup()
                            .addGap(21, 21, 21)
                            .addComponent(removalTimeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 164, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(removalTimeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGroup(configPanelLayout.createSequentialGroup()
                            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(passwordLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 185, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(tcpLabel))
                            	.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            	.addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(tcpTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(passwordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE))))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(passwordConfirmValidLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 413, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(tcpValidLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 413, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(removalTimeValidLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 413, javax.swing.GroupLayout.PREFERRED_SIZE))))
                            .addGap(203, 203, 203))
        );
        configPanelLayout.setVerticalGroup
        (
        	configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tcpValidLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(tcpLabel)
                .addComponent(tcpTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
            .addGap(6, 6, 6)
            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(passwordLabel)
            .addComponent(passwordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(passwordConfirmValidLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordConfirmTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordConfirmLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)))
            .addGap(15, 15, 15)
            .addComponent(enableRemovingCheckBox)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addComponent(removalTimeValidLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(removalTimeLabel)
                .addComponent(removalTimeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Outer layout: the description, then Save and Refresh at width 120 on one row, with the
        // config panel below stretching across.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        
        layout.setHorizontalGroup
        (
        	layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(configPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(descriptionLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup
        (
        	layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(cancelButton)
                .addComponent(saveButton)
                .addComponent(descriptionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(configPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(338, Short.MAX_VALUE))
        );

        configPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    private void cancelButtonMouseClicked(java.awt.event.MouseEvent evt) 
    {
    	refresh();
    }

    /**
     * Invalid input shows an error dialog and sends nothing. Login is asked for only after
     * validation passes, so the user is never prompted for a password on bad input.
     */
    private void saveButtonMouseClicked(java.awt.event.MouseEvent evt) 
    {
    	if(validationManager.isValid())
        	JLoginPane.getInstance().login(new SaveConfiguration());
        else {
            JOptionPane.showMessageDialog(configPanel, ApplicationResourcesBundle.getText("validation.msg.error.fields"), ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void enableRemovingCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) 
    {
    	changeRemovalTimeFieldsAccess(enableRemovingCheckBox.isSelected());
    }

	/**
	 * Enables or disables the removal field, its label and its validation label together. On
	 * enabling, an empty field is prefilled with 120, the lowest valid value, and only that field
	 * is revalidated. On disabling, the text stays but a save sends -1.
	 */
	private void changeRemovalTimeFieldsAccess(boolean isEnabled) {
    	removalTimeTextField.setEnabled(isEnabled);
    	removalTimeValidLabel.setEnabled(isEnabled);
    	removalTimeLabel.setEnabled(isEnabled);
    	
    	if(isEnabled)
    	{
    		if(removalTimeTextField.getText().isEmpty())
    			removalTimeTextField.setText(String.valueOf(120));
    		
    		validationManager.isValid(removalTimeTextField);
    	}
	}
    
}
