/*
 * Shows either a short message or the contents of a log file in a non-modal dialog closed by its
 * OK button. The two public constructors pass null for the other source to one private
 * constructor, which builds and shows the window and then fills it: setText for a message, or
 * loadFile, which hands reading to a LoadThread that appends the text and scrolls to the bottom.
 */
package solberel.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import solberel.util.RB;

public class GUILogDialog extends JDialog {
	/**
	 * Platform line separator, also used by LoadThread to end each line it reads.
	 */
	public static String NEWLINE=System.getProperty("line.separator");
	private JTextArea txtArea=new JTextArea();
	private JScrollPane scroll=new JScrollPane(txtArea);
    private JButton okBtn=new JButton(
		RB.getString(GUILogDialog.class, "GUILogDialog.okButton"));

	private String title;

	public GUILogDialog(Frame fr, String title,File log) {
		this(fr, title, null, log);
	}

	public GUILogDialog(Frame fr, String title,String message) {
		this(fr, title, message, null);
	}

    private GUILogDialog(Frame fr,String title,String message, File log){
        super(fr,title,false);
		this.title = title;
        txtArea.setColumns(80);
        txtArea.setBorder(BorderFactory.createEmptyBorder());
        txtArea.setWrapStyleWord(true);
        txtArea.setEditable(false);
        txtArea.setLineWrap(true);
        txtArea.setOpaque(true);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		
		JPanel mainPanel = new JPanel();
		// A message gets a 10-pixel margin; a log view fills the window edge to edge.
		if (log != null) {
			mainPanel.setBorder(BorderFactory.createEmptyBorder());
		} else {
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		}
		mainPanel.setLayout(new BorderLayout());

        JPanel btnPanel=new JPanel();
        btnPanel.setBackground(GUIView.getJRunDarkColor());
        btnPanel.add(okBtn);

        mainPanel.add("Center",scroll);
        mainPanel.add("South",btnPanel);
		setContentPane(mainPanel);
        addUIListeners();
        pack();
        centerWindow(this);
        this.setVisible(true);
        // A log takes precedence over a message; if both are null the area stays empty.
        if (log != null) {
            loadFile(log);
        } else if (message != null) {
            setText(message);
        }
		// Packs again because setText or loadFile has set the row count to 5 or 25, so the dialog
		// is resized to fit.
		pack();
    }

    /* Closes the dialog when the OK button is pressed. */
	public void addUIListeners() {
		okBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					GUILogDialog.this.dispose();
				}
			});

	}

	/**
	 * Loads only a particular message
	 */
	public void setText(String str) {
        txtArea.setRows(5);
		// Matches the panel background so a message reads like a label; loadFile switches back to
		// white.
		txtArea.setBackground(getContentPane().getBackground());
  		txtArea.setText(NEWLINE+str);
    }
        
    /**
	 * Loads only a particular file
	 */
    public void loadFile(File logFile){
        txtArea.setText("");
        txtArea.setBackground(Color.white);
        txtArea.setRows(25);
		// The title given at construction is kept in a field, so repeated loads each add just one
		// path to it.
		setTitle(title + " - " + logFile.getAbsolutePath());
        LoadThread loader=new LoadThread(this,logFile);
        loader.start();
    }

	public static void centerWindow(Window win) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int xpos = (d.width - win.getSize().width)/2;
		int ypos = (d.height - win.getSize().height)/2;
		win.setLocation(xpos, ypos);
	}

    public void append(String str){
        txtArea.append(str);
    }
	
    public void scrollToBottom(){
        // Setting the value to the maximum moves the view to the last lines.
        int scrollBarMax = scroll.getVerticalScrollBar().getMaximum();
        scroll.getVerticalScrollBar().setValue(scrollBarMax);
        repaint();
    }

	
}
