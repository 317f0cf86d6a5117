/*
 * Reads a log file on its own thread, re-ending every line with the platform separator, then
 * appends the whole text to the dialog and scrolls to the bottom; any failure shows a message
 * dialog naming the file.
 */
package solberel.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JOptionPane;

import solberel.util.RB;

class LoadThread extends Thread{
    private GUILogDialog dlg;
    private File logFile;

    public LoadThread(GUILogDialog dlg,File logFile){
        this.dlg=dlg;
        this.logFile=logFile;
    }

    public void run(){
		try{
            StringBuffer strbuf=new StringBuffer();
             // The whole file is read into memory and appended in one step.
             BufferedReader frw=new BufferedReader(new FileReader(logFile));
             try {
               String s;
               while((s=frw.readLine())!=null) {
                 strbuf.append(s+GUILogDialog.NEWLINE);
               }
             } finally {
               // Closing in finally releases the file even when a read fails.
               frw.close();
             }
            dlg.append(strbuf.toString());
            dlg.scrollToBottom();
        } catch ( Exception e ) {
				JOptionPane.showMessageDialog(dlg,RB.getString(this,
				"GUILogDialog.logFileReadError",logFile.getAbsolutePath() ));
        }
    }
}
