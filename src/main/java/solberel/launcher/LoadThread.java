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
             // The whole file is read into memory and appended in one step; if the stream is not
             // closed on an error, it stays open.
             BufferedReader frw=new BufferedReader(new FileReader(logFile));
             String s;
             while((s=frw.readLine())!=null) {
               strbuf.append(s+GUILogDialog.NEWLINE);
             }
            frw.close();
            dlg.append(strbuf.toString());
            dlg.scrollToBottom();
        } catch ( Exception e ) {
				// Any read failure shows a message box naming the file path; the text area keeps
				// whatever it held.
				JOptionPane.showMessageDialog(dlg,RB.getString(this,
				"GUILogDialog.logFileReadError",logFile.getAbsolutePath() ));
        }
    }
}
