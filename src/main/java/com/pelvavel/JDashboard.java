/*
 * Builds the dashboard tab that shows the license server's current status and lets the user
 * refresh, restart or shut it down. The panel registers itself with UpdateScheduler when
 * constructed, and each scheduler notification or Refresh click runs refresh(). refresh() sends a
 * "GetServerStatus" JSON request, copies the returned Status into the value labels and the IP
 * list, and refreshes the statistics tab pane. Until the first response arrives, the labels show
 * placeholder texts from the resource bundle. If the reported version fails
 * StartClass.versionCheck, a message is shown on the JGlassPane and ServerAddressWindow is opened.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

/** 
 * This tab represents General information about License server.
 */
@SuppressWarnings("serial")
public class JDashboard extends JPanel implements LicserverGUITab {
	/**
	 * The components are built before the panel registers with the scheduler, so a notification
	 * that arrives right after registration finds every field already set. From then on, the
	 * scheduler holds a reference to this panel.
	 */
	public JDashboard() {
		
		initComponents();
		UpdateScheduler.getInstance().addObserver(this);
	}
	
	/**
	 * Both scheduled and manual updates take this path: it requests fresh server state for this
	 * panel and then refreshes the statistics tab pane in the same call.
	 */
	public void refresh(){
		setServerState();
		tabbedPaneStatistics.refresh();
	}

	/**
	 * Notifications from any Observable other than UpdateScheduler are ignored, and the arg value
	 * is never read.
	 */
	public void update(Observable argObservable, Object arg) {
		if (argObservable instanceof UpdateScheduler){
			refresh();
		}
	}
	
	/**
	 * Only the statistics tab pane is cleared, so the labels and IP list on this panel keep their
	 * last values until the next refresh.
	 */
	public void clean(){
		tabbedPaneStatistics.clean();
	}

	private JPanel administrationPanel;
	private JLabel descriptionLabel;
	private JPanel generalPanel;
	private JScrollPane addrIPScrollPane;
	/**
	 * Each "LB" label holds a caption and its partner label holds the value; setValues only ever
	 * rewrites the value labels.
	 */
	private JLabel labelExtLogLB;
	private JLabel labelExtendedLog;
	private JLabel labelHal;
	private JLabel labelHalLB;
	private JLabel labelHostname;
	private JLabel labelHostnameLB;
	private JLabel labelLicenses;
	private JLabel labelLicensesLb;
	private JLabel labelMachineLB;
	private JLabel labelMachineType;
	private JLabel labelPlatform;
	private JLabel labelPlatformLB;
	private JLabel labelPort;
	private JLabel labelPortLB;
	private JLabel labelUptime;
	private JLabel labelUptimeLB;
	private JLabel labelUsername;
	private JLabel labelUsernameLB;
	private JLabel labelUsers;
	private JLabel labelUsersLb;
	private JLabel labelVersion;
	private JLabel labelVersionLB;
	private JList listIP;
	private JButton refreshButton;
	private JButton restartButton;
	private JButton shutdownButton;
	private JPanel statistic;
	private JTabbedPaneStatistics tabbedPaneStatistics;
	
	/**
	 * Target type for the "GetServerStatus" response: setServerState passes Status.class to
	 * JsonRequest.get, which hands a Status back to processResult. setValues treats uptime as a
	 * count of seconds. A null ipAddresses array is shown as an empty list.
	 */
	class Status {
		public String[] ipAddresses;
		public String hostname;
		public Integer port;
		public Integer uptime;
		public Boolean isHalEnabled;
		public Integer users;
		public Integer licenses;
		public String version;
		public String platform;
		public String machineType;
		public Boolean isExtLogEnabled;
		public String username;		
	}
	
	
	/**
	 * Creates every component, fills the labels with placeholder texts and builds the nested
	 * GroupLayouts; it must run before any other method reads these fields.
	 */
	private void initComponents() {
		addrIPScrollPane = new JScrollPane();
		listIP = new JList();
		statistic = new JPanel();
		labelUsersLb = new JLabel();
		labelLicensesLb = new JLabel();
		labelUsers = new JLabel();
		labelLicenses = new JLabel();
		generalPanel = new JPanel();
		labelHostnameLB = new JLabel();
		labelPortLB = new JLabel();
		labelVersionLB = new JLabel();
		labelUptimeLB = new JLabel();
		labelHalLB = new JLabel();
		labelPlatformLB = new JLabel();
		labelExtLogLB = new JLabel();
		labelMachineLB = new JLabel();
		labelHostname = new JLabel();
		labelPort = new JLabel();
		labelMachineType = new JLabel();
		labelExtendedLog = new JLabel();
		labelPlatform = new JLabel();
		labelHal = new JLabel();
		labelUptime = new JLabel();
		labelVersion = new JLabel();
		labelUsernameLB = new JLabel();
		labelUsername = new JLabel();
		administrationPanel = new JPanel();
		restartButton = new JButton();
		shutdownButton = new JButton();
		descriptionLabel = new JLabel();
		refreshButton = new JButton();
		tabbedPaneStatistics = new JTabbedPaneStatistics();

		setPreferredSize(new Dimension(1100, 707));

		addrIPScrollPane.setBorder(BorderFactory.createTitledBorder("IP Address(es)"));
		// The list gets a light grey background and the default arrow cursor.
		listIP.setBackground(new Color(240, 240, 240));
		listIP.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addrIPScrollPane.setViewportView(listIP);

		statistic.setBorder(BorderFactory.createTitledBorder("General Statistics"));

		// These texts are placeholders that setValues overwrites once a server response arrives.
		labelUsersLb.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.usersLogged"));
		labelLicensesLb.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.featuresNo"));
		labelUsers.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.usersLogged"));
		labelLicenses.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.featuresNo"));

		GroupLayout statisticLayout = new GroupLayout(statistic);
		statistic.setLayout(statisticLayout);
		// Captions are right-aligned in one column and values left-aligned in the next, so each
		// pair meets at a common edge; the trailing container gap is at least 448 pixels and grows
		// with the panel.
		statisticLayout.setHorizontalGroup(statisticLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						statisticLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										statisticLayout
												.createParallelGroup(GroupLayout.Alignment.TRAILING)
												.addComponent(labelLicensesLb)
												.addComponent(labelUsersLb))
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										statisticLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(labelLicenses).addComponent(labelUsers))
								.addContainerGap(448, Short.MAX_VALUE)));
		// The users row sits above the licenses row with a fixed 20-pixel gap between them.
		statisticLayout.setVerticalGroup(statisticLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						statisticLayout
								.createSequentialGroup()
								.addGroup(
										statisticLayout
												.createParallelGroup(GroupLayout.Alignment.TRAILING)
												.addGroup(
														statisticLayout
																.createSequentialGroup()
																.addGroup(
																		statisticLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																				.addComponent(labelUsersLb)
																				.addComponent(labelUsers))
																.addGap(20, 20, 20))
												.addGroup(
														statisticLayout
																.createParallelGroup(GroupLayout.Alignment.BASELINE)
																.addComponent(labelLicensesLb)
																.addComponent(labelLicenses)))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		generalPanel.setBorder(BorderFactory.createTitledBorder("General Information"));

		labelHostnameLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hostname"));

		labelPortLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.port"));

		labelVersionLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.version"));

		labelUptimeLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.uptime"));

		labelHalLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hal"));

		labelPlatformLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.platform"));

		labelExtLogLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.extendedLog"));

		labelMachineLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.machine"));

		labelHostname.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hostname"));

		labelPort.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.port"));

		labelMachineType.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.machine"));

		labelExtendedLog.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog"));

		labelPlatform.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.platform"));

		labelHal.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hal"));

		labelUptime.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.uptime"));

		labelVersion.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.version"));

		labelUsernameLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.username"));

		labelUsername.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.username"));

		GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalPanelLayout);
		// The caption column is trailing-aligned, so the hostname caption, which has an 18-pixel
		// lead-in inside its own leading subgroup, still ends at the same edge as the others. The
		// machine caption and value form a separate sequential row, so they are not part of the
		// aligned columns.
		generalPanelLayout.setHorizontalGroup(generalPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						generalPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										generalPanelLayout
												.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(
														generalPanelLayout
																.createSequentialGroup()
																.addGroup(
																		generalPanelLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.TRAILING)
																				.addComponent(labelUsernameLB)
																				.addComponent(labelPlatformLB)
																				.addGroup(
																						generalPanelLayout
																								.createParallelGroup(
																										GroupLayout.Alignment.LEADING)
																								.addGroup(
																										generalPanelLayout
																												.createSequentialGroup()
																												.addGap(18,
																														18,
																														18)
																												.addComponent(labelHostnameLB))
																								.addComponent(
																										labelExtLogLB))
																				.addComponent(labelHalLB)
																				.addComponent(labelUptimeLB)
																				.addComponent(labelVersionLB)
																				.addComponent(labelPortLB))
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addGroup(
																		generalPanelLayout
																				.createParallelGroup(
																						GroupLayout.Alignment.LEADING)
																				.addComponent(labelUsername)
																				.addComponent(labelPort)
																				.addComponent(labelVersion)
																				.addComponent(labelUptime)
																				.addComponent(labelHal)
																				.addComponent(labelPlatform)
																				.addComponent(labelHostname)
																				.addComponent(labelExtendedLog)))
												.addGroup(
														generalPanelLayout.createSequentialGroup()
																.addComponent(labelMachineLB)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(labelMachineType)))
								.addContainerGap(484, Short.MAX_VALUE)));
		// Rows run top to bottom as hostname, username, port, version, uptime, HAL, platform and
		// extended log. The last gap can stretch without limit, which pushes the machine row to
		// the bottom of the panel when there is spare height.
		generalPanelLayout.setVerticalGroup(generalPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						generalPanelLayout
								.createSequentialGroup()
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelHostname).addComponent(labelHostnameLB))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelUsernameLB).addComponent(labelUsername))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelPortLB).addComponent(labelPort))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelVersionLB).addComponent(labelVersion))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelUptimeLB).addComponent(labelUptime))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelHalLB).addComponent(labelHal))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelPlatformLB).addComponent(labelPlatform))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelExtLogLB).addComponent(labelExtendedLog))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(
										generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(labelMachineLB).addComponent(labelMachineType))));

		// These accessible names are set only for the machine type, extended log and platform
		// value labels.
		labelMachineType.getAccessibleContext().setAccessibleName("PhysicalLabel");
		labelExtendedLog.getAccessibleContext().setAccessibleName("ExtendedLog");
		labelPlatform.getAccessibleContext().setAccessibleName("PlatformLabel");

		administrationPanel.setBorder(BorderFactory.createTitledBorder("License Server Administration"));

		restartButton.setText(ApplicationResourcesBundle.getText("button.restart"));
		// The handlers are attached to mouseClicked rather than to an action listener. They
		// therefore run only after a mouse press and release on the button, not when the button is
		// activated from the keyboard.
		restartButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				restartButtonMouseClicked(evt);
			}
		});

		shutdownButton.setText(ApplicationResourcesBundle.getText("button.shutdown"));
		shutdownButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				shutdownButtonMouseClicked(evt);
			}
		});

		GroupLayout administrationPanelLayout = new GroupLayout(administrationPanel);
		administrationPanel.setLayout(administrationPanelLayout);
		administrationPanelLayout
				.setHorizontalGroup(administrationPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								administrationPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(restartButton, GroupLayout.PREFERRED_SIZE, 120,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(shutdownButton, GroupLayout.PREFERRED_SIZE, 120,
												GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		administrationPanelLayout.setVerticalGroup(administrationPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						administrationPanelLayout
								.createSequentialGroup()
								.addGroup(
										administrationPanelLayout
												.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(restartButton).addComponent(shutdownButton))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.dashboard.desc"));

		refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
		refreshButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				refreshButtonMouseClicked(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);

		// The top row puts the description on the left and pushes the Refresh button (120 pixels)
		// to the right edge with a stretchable gap. Below it, the general, IP, statistics and
		// administration panels share one left column and the statistics tab pane fills the right
		// side. The IP pane's preferred width is 685 and the tab pane's is 848.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(descriptionLabel)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
																		GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.addComponent(refreshButton,
																		GroupLayout.PREFERRED_SIZE, 120,
																		GroupLayout.PREFERRED_SIZE))
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																				.addComponent(addrIPScrollPane,
																						GroupLayout.DEFAULT_SIZE, 685,
																						Short.MAX_VALUE)
																				.addComponent(generalPanel,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE)
																				.addComponent(
																						statistic,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE)
																				.addComponent(
																						administrationPanel,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						Short.MAX_VALUE))
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(tabbedPaneStatistics,
																		GroupLayout.DEFAULT_SIZE, 848,
																		Short.MAX_VALUE)))
								.addContainerGap()));
		// In the left column, only the IP list can stretch (preferred height 304), while the
		// general, statistics and administration panels stay at their preferred heights. The tab
		// pane spans the whole column height, with a preferred height of 644.
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(refreshButton).addComponent(descriptionLabel))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(
														GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(generalPanel, GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(addrIPScrollPane,
																		GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(statistic, GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(administrationPanel,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE))
												.addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 644,
														Short.MAX_VALUE)).addContainerGap()));
	}

	/**
	 * The restart action is passed to LicenseServerControl.showConfirmationDialog; that call
	 * decides what happens next.
	 */
	private void restartButtonMouseClicked(MouseEvent evt) {
		LicenseServerControl.showConfirmationDialog(new RestartServer());
	}

	/**
	 * Hands a new ShutdownServer action to the same confirmation dialog used for restart.
	 */
	private void shutdownButtonMouseClicked(MouseEvent evt) {
		LicenseServerControl.showConfirmationDialog(new ShutdownServer());
	}

	/**
	 * Takes the same refresh path that scheduler notifications use.
	 */
	private void refreshButtonMouseClicked(MouseEvent evt) {
		refresh();
	}

	/**
	 * Copies one server status into the labels and the IP list. When the status is null, the
	 * method returns before changing anything, so the previous values stay on screen.
	 */
	private void setValues(final Status st) {
		String uptimeLabel = new String();

		if (st == null)
			return;

		// Splits the uptime in seconds into days, hours and minutes, dropping any leftover
		// seconds. For example, 93784 seconds gives minutes = 1563 % 60 = 3, hours = 26 % 24 = 2
		// and days = 26 / 24 = 1, so the label reads 1 plus the days text, 2 plus the hours text
		// and 3 plus the minutes text.
		int minutes = (st.uptime / 60) % 60;
		int hours = (st.uptime / 3600) % 24;
		int days = (st.uptime / 3600) / 24;

		// Days and hours appear only when they are non-zero. An uptime of 7260 seconds therefore
		// shows only hours (2) and minutes (1).
		if (days > 0) {
			uptimeLabel += Integer.toString(days) + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.days");
		}

		if (hours > 0) {
			uptimeLabel += Integer.toString(hours) + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.hours");
		}

		// Minutes are always appended, even when zero, so an uptime of 59 seconds shows "0"
		// followed by the minutes text.
		uptimeLabel += Integer.toString(minutes)
				+ ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.minutes");

		labelHostname.setText(st.hostname);
		labelUptime.setText(uptimeLabel);
		labelPort.setText(st.port.toString());
		labelLicenses.setText(st.licenses.toString());
		labelUsers.setText(st.users.toString());
		// Both flags are shown as enabled or disabled texts from the resource bundle rather than
		// as raw true or false.
		labelHal.setText(st.isHalEnabled ? ApplicationResourcesBundle.getText("tab.dashboard.text.hal.enabled"): ApplicationResourcesBundle
						.getText("tab.dashboard.text.hal.disabled"));
		labelExtendedLog
				.setText(st.isExtLogEnabled ? ApplicationResourcesBundle
						.getText("tab.dashboard.text.extendedLog.enabled")
						: ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.disabled"));
		labelMachineType.setText(st.machineType);
		labelPlatform.setText(st.platform);
		labelVersion.setText(st.version);
		labelUsername.setText(st.username);
		// A fresh model capturing this status replaces the old one on every call, so the list
		// always shows the newest addresses. getSize reports 0 when the array is missing, and each
		// entry is prefixed with three spaces for indentation.
		listIP.setModel(new AbstractListModel() {			
			public int getSize() {
				int size = 0;
				try {
					size = st.ipAddresses.length;
				}catch (NullPointerException ex) {

				}		        
		        return size;
			}

			public Object getElementAt(int i) {

				return "   " + st.ipAddresses[i];
			}
		});

	}

	/**
	 * Requests "GetServerStatus" and receives the result in processResult. The result is first
	 * shown through setValues and then its version is checked. When the check fails, the glass
	 * pane shows the server-version message with its busy indicator running, and the server
	 * address window is opened.
	 */
	private void setServerState() {
		JsonRequest.get(new JsonRequester<Status>() {
			public void processResult(Status result) {				
				setValues(result);
				if (!StartClass.versionCheck(result.version)) {
					// show error with JGlassPane
		        	JGlassPane.getInstance().show(ApplicationResourcesBundle.getText("serverstatemonitor.msg.serverVersion"), true);
		            ServerAddressWindow.getInstance().show();
				}
			}
		}, Status.class, "GetServerStatus");
	}
}
