/*
 * A Runnable that deletes a license file on the current server and then mirrors the deletion
 * locally. It sends RemoveLicenseFile; a false reply shows an error and stops. On success it drops
 * the row from the parent table, reads the LICENSE_FILE setting, removes matching names, saves the
 * settings back, and finally offers a server restart through a confirmation dialog. Gson encodes
 * the arguments and decodes every reply.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class RemoveLicenseFileThread implements Runnable {
	private final String removedFilename;
	private Gson gson;
	private JLicenseFilesTable parentTable;

	public RemoveLicenseFileThread(JLicenseFilesTable parentTable, String removedFilename) {
		this.parentTable = parentTable;
		gson = new Gson();
		this.removedFilename = removedFilename;
	}

	public boolean executeRemoteBoolCommand(String cmd, String args)
    {
        // The reply body is parsed as a JSON boolean.
        return gson.fromJson(HttpPage.get(cmd, args), Boolean.class);
    }

	@Override
	public void run() {
		String removeCommand = BrowserWindow.getServerCollection().getCurrentServer().getAddress()+"?json=RemoveLicenseFile";
		// The filename is JSON-encoded, so it is sent quoted and escaped, for example a.lic
		// becomes "a.lic".
		String removeArgs = "licenseFilename="+gson.toJson(removedFilename).toString();
		if(!executeRemoteBoolCommand(removeCommand,removeArgs)){
			showUnableToRemoveMessage();
			return;
		}

		parentTable.removeLicenseFileFromModel(removedFilename);
		ConfigSettings settingsMap = getSettingsMap();
		// If the settings cannot be read, they are left untouched, but the restart is still
		// offered.
		if(settingsMap!=null)
			removeLicenseFileFromSettings(settingsMap);
		suggestRestartServer();
	}

	protected void showUnableToRemoveMessage(){
		JOptionPane.showMessageDialog(null, ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.unableToRemove"), "Error",JOptionPane.ERROR_MESSAGE);
	}

	protected void suggestRestartServer(){
		LicenseServerControl.showConfirmationDialog(new RestartServer());
	}

   	protected ConfigSettings getSettingsMap() throws JsonSyntaxException{
   		ConfigSettings settingsMap = gson.fromJson(HttpPage.get(BrowserWindow.getServerCollection().getCurrentServer().getAddress()+"?json=ReadSettings", "message=[\"LICENSE_FILE\"]"), ConfigSettings.class);
   		return settingsMap;
   	}

   	@SuppressWarnings("unchecked")
   	protected void removeLicenseFileFromSettings(ConfigSettings settingsMap) throws JsonSyntaxException{
       	if(settingsMap.isKeyPresent("LICENSE_FILE")){
           	// Every entry equal to the removed name is dropped, duplicates included; the reply
           	// from SaveSettings is parsed but not used.
           	Iterator<?> it = ((List<String>)settingsMap.get("LICENSE_FILE")).iterator();
           	while(it.hasNext()){
           		String licenseFilename=(String)it.next();
           		if(licenseFilename.equals(removedFilename))
           			it.remove();
           	}
           	gson.fromJson(HttpPage.get(BrowserWindow.getServerCollection().getCurrentServer().getAddress()+"?json=SaveSettings", "message="+gson.toJson(settingsMap).toString()), Boolean.class);
       	}
   	}
}
