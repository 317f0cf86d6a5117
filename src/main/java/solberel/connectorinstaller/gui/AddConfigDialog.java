/*
 * Collects the server host, server name, web server type, configuration directory and extensions,
 * then builds a WebServerInfo and a JRunInfo from them and passes both to the installer that
 * WebServerInstaller.createObject picks for that type. The OK button, which is also the Enter key,
 * runs install. Cancel, closing the window and a successful install all end in dispose.
 */
package solberel.connectorinstaller.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import solberel.connectorinstaller.JRunInfo;
import solberel.connectorinstaller.WebServerInfo;
import solberel.connectorinstaller.WebServerInstaller;
import solberel.util.RB;

/**
 * Asks for a web server configuration, installs the connector into it and adds it to the
 * list of the frame. Closing the dialog ends the busy state of the frame.
 */
public class AddConfigDialog extends JDialog
{
    /**
     * Same order as the combo items added in the constructor, because install maps the selected
     * index back through this array; reordering one alone would install the wrong type.
     */
    private static final String[] WEB_SERVERS = { WebServerInfo.APACHE, WebServerInfo.NES };

    private final ConfigFrame frame;
    private JTextField hostField = new JTextField("localhost", 25);
    private JTextField serverField = new JTextField("default", 25);
    private JComboBox webServerBox = new JComboBox();
    private JTextField dirField = new JTextField(25);
    private JTextField mappingsField = new JTextField(".jsp .jws", 25);

    public AddConfigDialog(ConfigFrame owner)
    {
        super(owner, RB.getString(AddConfigDialog.class, "AddDialog.Title"), true);
        frame = owner;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        for (int i = 0; i < WEB_SERVERS.length; i++) {
            // The combo shows translated names, not the type constants.
            webServerBox.addItem(RB.getString(WebServerInfo.class, "WebServerInfo." + WEB_SERVERS[i]));
        }

        JPanel fields = new JPanel(new GridBagLayout());
        addField(fields, 0, "AddDialog.Host", hostField);
        addField(fields, 1, "AddDialog.Server", serverField);
        addField(fields, 2, "AddDialog.WebServer", webServerBox);
        addField(fields, 3, "AddDialog.ConfigDir", dirField);
        addField(fields, 4, "AddDialog.Mappings", mappingsField);

        JButton okButton = new JButton(RB.getString(this, "AddDialog.OkButton"));
        JButton cancelButton = new JButton(RB.getString(this, "AddDialog.CancelButton"));
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    install();
                }
            });
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    dispose();
                }
            });
        pack();
    }

    /**
     * gridx is left at RELATIVE, so the label takes the first column and the field the next one in
     * the same row. Only the field gets fill and weight, so it alone widens with the dialog.
     */
    private void addField(JPanel panel, int row, String key, Component field)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 10, 5, 10);
        panel.add(new JLabel(RB.getString(this, key)), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(field, gbc);
    }

    /**
     * Installs the connector; on success adds the entry to the frame and closes, otherwise
     * shows the error and stays open.
     */
    private void install()
    {
        // Extensions are split on whitespace, so ".jsp .jws" gives [".jsp", ".jws"]; an empty
        // field gives an empty vector.
        Vector mappings = new Vector();
        StringTokenizer st = new StringTokenizer(mappingsField.getText());
        while (st.hasMoreTokens()) {
            mappings.addElement(st.nextToken());
        }
        WebServerInfo wsInfo = new WebServerInfo(WEB_SERVERS[webServerBox.getSelectedIndex()],
                                                 dirField.getText().trim(), mappings);
        String host = hostField.getText().trim();
        String server = serverField.getText().trim();
        try {
            // An unknown type makes createObject throw. setJRunInfo has to run before
            // installConnector. Any failure reaches the catch, where the warning is shown and the
            // dialog stays open with its input.
            WebServerInstaller installer = WebServerInstaller.createObject(wsInfo);
            installer.setJRunInfo(new JRunInfo(host, server));
            installer.installConnector();
            // The frame gets the entry only after installConnector returned without throwing.
            frame.addConfig(wsInfo, host, server, true);
            dispose();
        }
        catch (Exception e) {
            CIGuiUtil.showWarningMessage(this, e);
        }
    }

    /**
     * DISPOSE_ON_CLOSE, Cancel and a successful install all come through here, so each of them
     * clears the frame's busy flag.
     */
    public void dispose()
    {
        super.dispose();
        frame.setBusy(false);
    }
}
