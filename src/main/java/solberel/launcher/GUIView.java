/*
 * Builds a Swing window that lists the servers named by GUIModel. Each row shows the server's web
 * port, read from its jrun.xml, and a status column filled from the model. A Swing timer sends a
 * status event to the controller every five seconds, each on a new thread; when the model notifies
 * this observer, update rewrites the status column on the event thread. setServer fills the
 * details panel and resolves the log file path. The buttons hand start, stop and restart to the
 * controller on worker threads and stay disabled until setOperationCompleted(true) is called. open
 * wires the model, controller and view together.
 */
package solberel.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.TableColumnModel;

import solberel.launcher.utils.SortableHeaderListener;
import solberel.launcher.utils.SortableTableModel;
import solberel.server.ServerManagement;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

/**
 * The launcher main window. Lists the servers of this installation, running
 * ones in bold, and starts, stops or restarts the selected one through the
 * GUIController. Shows the selected server's ports and log file, read from
 * its SERVER-INF/jrun.xml.
 */
public class GUIView extends JFrame implements Observer {

	public static final String NEWLINE = System.getProperty("line.separator");

	/** Milliseconds between two status refreshes. */
	private static final int STATUS_DELAY = 5000;

	private static Color jrunDarkColor = new Color(102, 102, 153);

	private GUIModel model;
	private GUIController controller;

	// written by GUIViewMouseAdapter
	int selectedrow = -1;
	JTable serversTbl;
	SortableTableModel tablemodel = new SortableTableModel();
	/**
	 * Name of the selected server, null until setServer runs; the three server buttons stay
	 * disabled while it is null.
	 */
	String lastServer;

	/**
	 * False from a server button click until setOperationCompleted(true); read only by
	 * enableButtons.
	 */
	private boolean operationCompleted = true;
	/**
	 * Resolved log file of the selected server, or null when its jrun.xml names none; the log
	 * button is enabled only while it is set.
	 */
	private File logFile;

	private JButton startBtn = new JButton(RB.getString(GUIView.class, "GUIView.startButton"));
	private JButton stopBtn = new JButton(RB.getString(GUIView.class, "GUIView.stopButton"));
	private JButton restartBtn = new JButton(RB.getString(GUIView.class, "GUIView.restartButton"));
	private JButton logBtn = new JButton(RB.getString(GUIView.class, "GUIView.logButton"));
	private JLabel webPortLbl = new JLabel();
	private JLabel sslPortLbl = new JLabel();
	private JLabel adminPortLbl = new JLabel();
	private JLabel logFileLbl = new JLabel();
	private JPanel detailsPanel = new JPanel(new BorderLayout(10, 0));
	private JPanel namesPanel = new JPanel(new GridLayout(0, 1));
	private JPanel valuesPanel = new JPanel(new GridLayout(0, 1));

	public GUIView(GUIModel model, GUIController controller) {
		super(RB.getString(GUIView.class, "GUIView.title"));
		this.model = model;
		this.controller = controller;

		// columns: name, web port, status; the header renderer draws the last one without arrow
		tablemodel.setColumnIdentifiers(new Object[] {
			RB.getString(this, "GUIView.nameColumn"),
			RB.getString(this, "GUIView.webPortColumn"),
			RB.getString(this, "GUIView.statusColumn") });
		// One row per server name from the model: the name, the web port from that server's
		// jrun.xml (null when it cannot be read), and a status left null for showStatus to fill.
		Iterator i = model.getServerNames().iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			tablemodel.addRow(new Object[] {
				name, getAttribute(name, GUIModel.WEBSERVER_PORT_XPATH), null });
		}
		showStatus();
		// Sorts by the text of column 0, ascending, before the table is built, so the table first
		// appears in name order.
		tablemodel.sortByColumn(0, true);

		serversTbl = new JTable(tablemodel);
		// DefaultTableModel reports Object as every column's class, so removing the Object editor
		// leaves the cells with no editor and the table read-only.
		serversTbl.setDefaultEditor(Object.class, null);
		serversTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serversTbl.setPreferredScrollableViewportSize(new Dimension(560, 160));
		TableColumnModel columns = serversTbl.getColumnModel();
		// Only the name column gets ServersCellRenderer, and it is given the model so it can draw
		// each name according to that server's state.
		columns.getColumn(0).setCellRenderer(new ServersCellRenderer(model));
		// One renderer instance is shared by all headers and also passed to the header listener,
		// so both work on the same object.
		TableHeaderRenderer renderer = new TableHeaderRenderer();
		for (int c = 0; c < columns.getColumnCount(); c++) {
			columns.getColumn(c).setHeaderRenderer(renderer);
		}
		serversTbl.getTableHeader().addMouseListener(
			new SortableHeaderListener(serversTbl.getTableHeader(), renderer));
		serversTbl.addMouseListener(new GUIViewMouseAdapter(this));

		// Each addRow puts a caption in namesPanel and its value label in valuesPanel; both are
		// one-column grids, so the nth caption lines up with the nth value.
		addRow(RB.getString(this, "GUIView.webPort"), webPortLbl);
		addRow(RB.getString(this, "GUIView.sslPort"), sslPortLbl);
		addRow(RB.getString(this, "GUIView.adminPort"), adminPortLbl);
		addRow(RB.getString(this, "GUIView.logFile"), logFileLbl);
		detailsPanel.add("West", namesPanel);
		detailsPanel.add("Center", valuesPanel);
		// Titled with the no-server text until setServer replaces the border with the server's
		// name.
		detailsPanel.setBorder(BorderFactory.createTitledBorder(
			RB.getString(this, "GUIView.noServer")));

		JPanel btnPanel = new JPanel();
		btnPanel.setBackground(getJRunDarkColor());
		btnPanel.add(startBtn);
		btnPanel.add(stopBtn);
		btnPanel.add(restartBtn);
		btnPanel.add(logBtn);
		addUIListeners();
		// Runs while lastServer and logFile are still null, so all four buttons start disabled.
		enableButtons();

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add("Center", detailsPanel);
		southPanel.add("South", btnPanel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center", new JScrollPane(serversTbl));
		getContentPane().add("South", southPanel);
		addWindowListener(new GUIViewWindowCloseAdapter(this));
		pack();
		ErrorDialog.centerWindow(this);

		// Registered before the timer starts, so a change reported by the first status check can
		// reach update.
		model.addObserver(this);
		Timer timer = new Timer(STATUS_DELAY, new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					runEvent(GUIController.SERVER_STATUS);
				}
			});
		// With a zero initial delay, the first check runs at once and then every STATUS_DELAY ms,
		// each on its own thread through runEvent.
		timer.setInitialDelay(0);
		timer.start();
	}

	/**
	 * Opens the launcher window on the servers of this installation.
	 */
	public static void open() {
		// plain fonts, so the bold names of running servers stand out
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		// The controller gets its model before the view is built, because the view's constructor
		// starts the timer that sends status events to the controller at once.
		GUIModel model = new GUIModel();
		GUIController controller = new GUIController();
		controller.setModel(model);
		GUIView view = new GUIView(model, controller);
		// The view can only be handed to the controller after it is constructed, since the
		// controller and the view refer to each other.
		controller.setView(view);
		view.setVisible(true);
	}

	public static Color getJRunDarkColor() {
		return jrunDarkColor;
	}

	private void addRow(String label, JLabel value) {
		namesPanel.add(new JLabel(label));
		valuesPanel.add(value);
	}

	/* The server operations block for up to a minute, so they run off the event thread. */
	public void addUIListeners() {
		startBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Cleared before the operation starts, so the buttons turn disabled while it
					// runs; stop and restart do the same.
					setOperationCompleted(false);
					runEvent(GUIController.START_SERVER);
				}
			});
		stopBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setOperationCompleted(false);
					runEvent(GUIController.STOP_SERVER);
				}
			});
		restartBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setOperationCompleted(false);
					runEvent(GUIController.RESTART_SERVER);
				}
			});
		logBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Uses the selected server's name and resolved log file as they are at click
					// time.
					new GUILogDialog(GUIView.this,
						RB.getString(GUIView.this, "GUIView.logTitle", lastServer), logFile);
				}
			});
	}

	private void runEvent(final int event) {
		// A new thread per event keeps the controller's work off the event thread, including the
		// status check on each timer tick.
		new Thread() {
			public void run() {
				controller.handleEvent(event);
			}
		}.start();
	}

	/**
	 * Shows the model's new status in the table.
	 */
	public void update(Observable o, Object arg) {
		// Table changes are handed to the event thread, since update is called on whatever thread
		// notifies the model's observers.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showStatus();
					// The repaint also redraws the name column, whose text does not change even
					// when a server's state does.
					serversTbl.repaint();
				}
			});
	}

	private void showStatus() {
		for (int row = 0; row < tablemodel.getRowCount(); row++) {
			String name = (String) tablemodel.getValueAt(row, 0);
			// Running takes precedence over not available; a server that is neither shows as
			// stopped.
			String key = model.isRunning(name) ? "GUIView.running"
				: (model.isNA(name) ? "GUIView.notAvailable" : "GUIView.stopped");
			tablemodel.setValueAt(RB.getString(this, key), row, 2);
		}
	}

	/**
	 * The server the Start, Stop and Restart buttons act on.
	 */
	public String getLastServer() {
		return lastServer;
	}

	/**
	 * Selects the server and shows its ports and log file.
	 */
	public void setServer(String serverName) {
		lastServer = serverName;
		detailsPanel.setBorder(BorderFactory.createTitledBorder(serverName));
		webPortLbl.setText(getAttribute(serverName, GUIModel.WEBSERVER_PORT_XPATH));
		sslPortLbl.setText(getAttribute(serverName, GUIModel.SSLSERVICE_PORT_XPATH));
		adminPortLbl.setText(getAttribute(serverName, GUIModel.HTMLAGENT_PORT_XPATH));

		// Reset first, so a server whose jrun.xml names no log file does not keep the previous
		// server's file.
		logFile = null;
		String filename = getAttribute(serverName, GUIModel.LOGGERSERVICE_FILENAME_XPATH);
		// The four properties below supply the values used to expand the log filename's variables;
		// jrun.home and jrun.rootdir both take the JRun home.
		File root = ServerManagement.getServerRootDirectoryFile(serverName);
		if (filename != null) {
			Properties props = new Properties();
			props.setProperty("jrun.home", model.getJRunHome());
			props.setProperty("jrun.rootdir", model.getJRunHome());
			props.setProperty("jrun.server.name", serverName);
			props.setProperty("jrun.server.rootdir", root.getPath());
			logFile = new File(PropertiesUtil.expandDynamicVariables(filename, props, null));
		}
		// The label is left empty when no log file is resolved.
		logFileLbl.setText(logFile == null ? null : logFile.getPath());
		// Called directly here, so a newly selected server enables the server buttons unless an
		// operation is still running.
		enableButtons();
	}

	/**
	 * The controls are disabled while an operation runs.
	 */
	public void setOperationCompleted(boolean completed) {
		operationCompleted = completed;
		// The flag is set at once, but the button update is queued on the event thread, whatever
		// thread calls this.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					enableButtons();
				}
			});
	}

	private void enableButtons() {
		// The server buttons need a selected server and no running operation; the log button
		// depends only on logFile, so it stays usable during an operation.
		boolean on = operationCompleted && lastServer != null;
		startBtn.setEnabled(on);
		stopBtn.setEnabled(on);
		restartBtn.setEnabled(on);
		logBtn.setEnabled(logFile != null);
	}

	/**
	 * Shows an error message.
	 */
	public void viewError(final String message) {
		// Queued on the event thread, so callers on worker threads can report errors through this
		// method.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new ErrorDialog(GUIView.this,
						RB.getString(GUIView.this, "GUIView.errorTitle"), message, null);
				}
			});
	}

	/**
	 * Returns the value at xPath in the server's SERVER-INF/jrun.xml, or null.
	 */
	private String getAttribute(String serverName, String xPath) {
		File root = ServerManagement.getServerRootDirectoryFile(serverName);
		// A server without a root directory yields null for every attribute, which leaves its
		// labels and its port cell empty.
		if (root == null) return null;
		File jrunXML = new File(root, "SERVER-INF" + File.separator + "jrun.xml");
		return GUIController.getAttributeValue(jrunXML.getPath(), xPath);
	}
}
