/*
 * Shows a non-modal dialog with an error description followed by a Throwable's stack trace, closed
 * by an OK button that disposes it. The constructor lays out, packs, centres and shows the window
 * before loadError fills the text, so the window size comes from the text area's 15 rows by 120
 * columns, not from the trace.
 */
package solberel.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import solberel.util.RB;

public class ErrorDialog extends JDialog {
    private JTextArea txtArea=new JTextArea(15,120);
    private JScrollPane scroll=new JScrollPane(txtArea);

    /**
     * The label is read with the GUILogDialog key, so both dialogs share one string.
     */
    private JButton okBtn=new JButton(RB.getString(GUILogDialog.class,
                                                   "GUILogDialog.okButton"));
    private String errorDesc;

    public ErrorDialog(Frame fr,String title,String errorDesc,Throwable t){
        super(fr,title,false);
        this.errorDesc=errorDesc;
        txtArea.setBorder(BorderFactory.createLoweredBevelBorder());
        txtArea.setWrapStyleWord(true);
        txtArea.setEditable(false);
        txtArea.setLineWrap(true);
        txtArea.setOpaque(false);
        getContentPane().setLayout(new BorderLayout());
        JPanel btnPanel=new JPanel();
        btnPanel.setBackground(GUIView.getJRunDarkColor());
        btnPanel.add(okBtn);
        getContentPane().add("Center",scroll);
		getContentPane().add("South",btnPanel);
        addUIListeners();
        pack();
        centerWindow(this);
        this.setVisible(true);
        loadError(t);
    }

    /* Closes the dialog when the OK button is pressed. */
	public void addUIListeners() {
		okBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					ErrorDialog.this.dispose();
				}
			});

	}

    /**
     * If t is null, printStackTrace throws NullPointerException, which the empty catch swallows,
     * leaving only the description.
     */
    private void loadError(Throwable t){
        txtArea.setText(errorDesc+GUIView.NEWLINE);
        try{
            StringWriter strbuf=new StringWriter();
            PrintWriter prw = new PrintWriter(strbuf);
            t.printStackTrace(prw);
            String str = strbuf.toString();
            strbuf.close();
            prw.close();
            // StringTokenizer treats each separator character as a delimiter and returns no empty
            // tokens, so blank lines in the trace are dropped and each kept line is re-ended with
            // the separator.
            StringTokenizer st=new StringTokenizer(str,GUIView.NEWLINE);
            while(st.hasMoreTokens())
                txtArea.append(st.nextToken() + GUIView.NEWLINE);
            // Resets to the top so the description and the first frames are visible.
            scroll.getVerticalScrollBar().setValue(0);
            repaint();
        }catch(Exception e){
        }
    }

	public static void centerWindow(Window win) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Half the spare width: a 1920-pixel screen and an 800-pixel window give x = 560, and a
		// window wider than the screen gets a negative x.
		int xpos = (d.width - win.getSize().width)/2;
		int ypos = (d.height - win.getSize().height)/2;
		win.setLocation(xpos, ypos);
	}
}
