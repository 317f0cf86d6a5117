/*
 * Swing window that lists web server connector configurations and lets the user add or remove
 * them. When it is built, the list is filled from PropertyFileEditor entries, each shown as a text
 * row in listModel while its WebServerInfo goes into configList at the same index. Add opens
 * AddConfigDialog with this frame as owner. Remove starts RemoveSelectedConfigThread, which
 * removes each selected connector away from the event thread and drops its rows through
 * invokeAndWait. run builds, centres and shows the frame, and main just calls it.
 */
package solberel.connectorinstaller.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import solberel.connectorinstaller.ConnectorInstallerException;
import solberel.connectorinstaller.PropertyFileEditor;
import solberel.connectorinstaller.WebServerInfo;
import solberel.connectorinstaller.WebServerInstaller;
import solberel.connectorinstaller.WebServerState;
import solberel.util.RB;
import solberel.util.ui.BusyJFrame;

public class ConfigFrame extends BusyJFrame
{
    /**
     * Titles and button labels are read once, when the class loads, from the resource bundle under
     * this class's keys.
     */
    private static final String WINDOW_TITLE
        = RB.getString(ConfigFrame.class, "Frame.WindowTitle");
    private static final String CONFIG_PANEL_TITLE
        = RB.getString(ConfigFrame.class, "Frame.ConfigPanelTitle");
    private static final String ADD_BUTTON
        = RB.getString(ConfigFrame.class, "Frame.AddButton");
    private static final String REMOVE_BUTTON
        = RB.getString(ConfigFrame.class, "Frame.RemoveButton");
    private static final String EXIT_BUTTON
        = RB.getString(ConfigFrame.class, "Frame.ExitButton");

    private JButton                  addButton = new JButton(ADD_BUTTON);
    private JButton                  removeButton = new JButton(REMOVE_BUTTON);
    private JButton                  exitButton = new JButton(EXIT_BUTTON);
    /**
     * listModel and configList are parallel: row i of the list describes configList element i, so
     * every add appends to both and every removal drops the same index from both.
     */
    private DefaultListModel         listModel = new DefaultListModel();
    private JList                    list = new JList(listModel);
    private DefaultListSelectionModel  listSelectionModel
        = new DefaultListSelectionModel();
	private ArrayList                           configList
		= new ArrayList(5);

    public ConfigFrame()
    {
        super(WINDOW_TITLE);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setIconImage(CIGuiUtil.getIcon("/resources/jr16_256.gif").getImage());

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(5, 0));

        ImageIcon icon = CIGuiUtil.getIcon("/resources/jrun-title.gif");
        contentPane.add(new JLabel(icon, JLabel.CENTER)
        {
            ImageIcon bgIcon
                = CIGuiUtil.getIcon("/resources/jrun-title-bg.gif");

            // Zero insets let the tiled background reach the label's edges.
            public Insets getInsets() {
                return new Insets(0, 0, 0, 0);
            }

            // Tiles the background image across the whole label, stepping by the image size (a
            // 300-wide label with a 100-wide image draws at x = 0, 100, 200), and only then lets
            // super paint the title icon, so the title sits on top of the tiles.
            public void paintComponent(Graphics g) {
                for (int y = 0; y < getHeight();
                     y += bgIcon.getIconHeight()) {
                    for (int x = 0; x < getWidth();
                         x += bgIcon.getIconWidth()) {
                        g.drawImage(bgIcon.getImage(), x, y, this);
                    }
                }
                super.paintComponent(g);
            }
        }, BorderLayout.NORTH);

        JPanel configPanel = getConfigPanel();
        contentPane.add(configPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = getButtonsPanel();
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);

        addUIListeners();

        // Pressing Enter in the window triggers the exit button.
        getRootPane().setDefaultButton(exitButton);
        pack();
    }

    private JPanel getButtonsPanel()
    {
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(addButton);
        buttonsPanel.add(removeButton);
        buttonsPanel.add(exitButton);
        return buttonsPanel;
    }

    private JPanel getConfigPanel()
    {
        JPanel configPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(configPanel, CONFIG_PANEL_TITLE);

        configPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // getConfigList fills and returns the same JList the field already holds.
        list = getConfigList();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(10, 10, 10, 10);
        configPanel.add(list, gbc);

        return configPanel;
    }

    /**
     * With select set, the row just appended, which is always the last one, becomes the selection
     * and Remove is enabled.
     */
    void addConfig(WebServerInfo wsInfo, String host, String server, boolean select)
		throws ConnectorInstallerException
	{
		addConfig(wsInfo, host, server);
        if (select) {
            list.setSelectedIndex(listModel.getSize() - 1);
            removeButton.setEnabled(true);
        }
	}

    /**
     * Builds the row text "[ host:server ] display : dir"; a null host or server prints as empty,
     * so a null host with server "default" gives "[ :default ] ...". pack then resizes the window
     * to fit the longer row.
     */
    void addConfig(WebServerInfo wsInfo, String host, String server)
		throws ConnectorInstallerException
	{
		String wsDir = wsInfo.formatWebServerDir();
		
		if (host == null) host = "";
		if (server == null) server = "";

		listModel.addElement("[ "+host+":"+server+" ] "
			+ wsInfo.getWebServerDisplay() + " : "+wsDir);
		configList.add(wsInfo);
		pack();
    }

    /**
     * Each nextFullEntry result is an array of WebServerInfo, host and server, and reading stops
     * when it returns null. Any exception ends the loop and shows a warning, but rows added before
     * it stay. Remove starts disabled because nothing is selected yet.
     */
    private JList getConfigList()
    {
    	removeButton.setEnabled(false);

		try {
			PropertyFileEditor propEditor = new PropertyFileEditor();
			Object[] entry = null;

			while ((entry = propEditor.nextFullEntry()) != null) {
				addConfig((WebServerInfo)entry[0], (String)entry[1], (String)entry[2]);
			}
		} catch (Exception e) {
			CIGuiUtil.showWarningMessage(this, e);
		}

        // Several rows, even in separate runs, can be selected and removed together.
        listSelectionModel.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setSelectionModel(listSelectionModel);
        list.setBorder(new EtchedBorder());

        return list;
    }

    private void addUIListeners()
    {
        addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
					// Clearing the selection first makes the selection listener disable Remove
					// while the dialog is up.
					listSelectionModel.clearSelection();					
					setBusy(true);
					AddConfigDialog dlg = new AddConfigDialog(ConfigFrame.this);
					dlg.setLocationRelativeTo(ConfigFrame.this);
					dlg.setVisible(true);
                }
            });

        removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
					// No second removal starts until the selection changes again.
					removeButton.setEnabled(false);
					RemoveSelectedConfigThread removeTh = new RemoveSelectedConfigThread(ConfigFrame.this);
					removeTh.start();
                }
            });

        exitButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
					// Exits with status 1 at once, without closing the window first.
					System.exit(1);
                }
            });

        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Events sent while a selection is still being dragged are skipped; only the
                    // final one sets Remove's state.
                    if (e.getValueIsAdjusting()) return;
                    removeButton.setEnabled(!list.isSelectionEmpty());
                }
            });
    }

    public static void run() throws Exception
    {
        PrintStream syserr = null;
        PrintStream prs = null;
        File tempFile = null;

        // Only where the file separator is '/' is standard error sent to a temporary file while
        // the look and feel is set and the frame is built.
        if (File.separatorChar == '/') {
            syserr = System.err;
            tempFile = File.createTempFile("syserr", "log");
            prs = new PrintStream(new FileOutputStream(tempFile));
            System.setErr(prs);
        }

        try {
			// If the system look and feel cannot be set, the exception is dropped and the current
			// one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            CIGuiUtil.setUIProperties();
        } catch (Exception e) { /* silenced */ }

        ConfigFrame frame;
        try {
            frame = new ConfigFrame();
        }
        finally {
            // Sits in finally, so standard error is restored and the temporary file deleted even
            // when the constructor throws.
            if (File.separatorChar == '/') {
                System.setErr(syserr);
                prs.close();
                tempFile.delete();
            }
        }

        CIGuiUtil.centerWindow(frame);
        frame.setVisible(true);
    }

    public static void main(String[] args) throws Exception
    {
        run();
    }

	/**
	 * Runs the removals off the event thread, and touches the list models only through
	 * invokeAndWait or invokeLater.
	 */
	private static class RemoveSelectedConfigThread extends Thread
	{
		private final ConfigFrame  frame;

		private RemoveSelectedConfigThread(ConfigFrame frame)
		{
			this.frame = frame;
		}

		public void run()
		{
			int[] indices = frame.list.getSelectedIndices();

			// With nothing selected it warns and returns before the frame is made busy.
			if (indices.length == 0) {
				CIGuiUtil.showWarningMessage(frame, RB.getString(frame, "CIGui.SelectionEmpty"));
				return;
			}

			frame.setBusy(true);

			WebServerInfo wsInfo = null;
			WebServerState wsState = null;
			
			// Walks the selection from the highest index down, so each removal leaves the lower
			// indices still valid: for rows 1 and 3, row 3 goes first, whereas removing row 1
			// first would shift the old row 3 to index 2.
			for (int i=indices.length-1; i>=0; i--) {
				wsInfo = (WebServerInfo)frame.configList.get(indices[i]);

				try {
					WebServerInstaller installer = WebServerInstaller.createObject(wsInfo);

					installer.removeConnector(false);
					// wsState is set only after removeConnector returns, so after the loop it
					// holds the state from the last connector removed without error, or null if
					// none was.
					wsState = installer.getStateWS();

					// The list and its model belong to the event thread.
					final int index = indices[i];
					// invokeAndWait blocks until both rows are gone, so the next pass reads
					// configList after this index has been dropped.
					SwingUtilities.invokeAndWait(new Runnable() {
							public void run()
							{
								frame.listModel.remove(index);
								frame.configList.remove(index);
							}
						});
					frame.setBusy(false);
				}
				catch (Exception e) {
					frame.setBusy(false);
					CIGuiUtil.showWarningMessage(frame, e);
				}
			}

			// A message for a single removal appears only if that removal succeeded and the state
			// is unknown, stopped or started; any other state shows nothing. When several rows
			// were selected, the multi-server message shows even if some of them failed.
			if (indices.length == 1 && wsState != null) {
				if (wsState.isUnknown() || wsState.isStopped()) {
					CIGuiUtil.showMessage(frame, RB.getString(this, "Remove.OneWebServer"));
				}
				else {
					if (wsState.isStarted()) {
						CIGuiUtil.showMessage(frame, RB.getString(this, "Remove.OneRunningWebServer"));
					}
				}
			}
			else if (indices.length > 1) {
				CIGuiUtil.showMessage(frame, RB.getString(this, "Remove.MultiWebServers"));
			}

			// Once all removals are done, the event thread disables Remove again and packs the
			// window to fit the shorter list.
			SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						frame.removeButton.setEnabled(false);
						frame.pack();
					}
				});
		}
	}
}
