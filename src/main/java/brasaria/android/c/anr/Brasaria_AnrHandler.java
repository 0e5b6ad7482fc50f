/*
 * Detects an app-not-responding event, pulls its reason and the matching thread traces, and saves
 * and reports them. doObFileServer starts a thread that watches the system traces file, and the
 * first close-after-write event runs getANRMessage once and drops the watcher. getANRMessage polls
 * the ActivityManager for a NOT_RESPONDING process, stores its reason in mAnrMessage and calls
 * getTracesBuffer. getTracesBuffer copies one process's block from the traces file, saves it
 * through saveAnrFile and passes the path to sendAnrLogs. sendAnrLogs writes a JSON summary beside
 * that log and then calls the crash handler's CheckAnr.
 */
package brasaria.android.c.anr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

import brasaria.android.c.Brasaria_CrashHandler;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

public class Brasaria_AnrHandler {
	
	/**
	 * Holds the reason of the last detected ANR, or "ANR_EXCEPTION" after a poll timeout;
	 * saveLocalAnrfile reads it into the JSON summary.
	 */
	private String mAnrMessage;
	FileObserver mObserver = null;
	/**
	 * Set only after startWatching succeeds and cleared once an event is handled, so one watch
	 * triggers getANRMessage at most once.
	 */
	boolean mObserverFlag;
	private static Brasaria_AnrHandler instance;
	private Brasaria_AnrHandler()
	{
		
	}
	
	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls get
	 * the same object.
	 */
	public synchronized static Brasaria_AnrHandler getInstance()
	{
		if(instance == null)
		{
			instance = new Brasaria_AnrHandler();
		}
		
		return instance;
	}
	
	public void doObFileServer()
    {
    	Thread th = new Thread(new Runnable()
        {
                public void run()
                {
                        // The field keeps a reference so the observer stays alive while watching.
                        mObserver = new FileObserver("/data/anr/traces.txt", FileObserver.CLOSE_WRITE)
                        {
                                
                                @Override
                                public void onEvent(int event, String str)
                                {       
                                        str = "/data/anr/" +str;
                                        Log.i("CrashHandler", "NewMainOnly doObFileServer str="+str);
                                        // getANRMessage runs on the observer's event thread and
                                        // can block it for seconds of polling, plus the 3 s wait
                                        // in sendAnrLogs, before watching stops.
                                        if(mObserverFlag)
                                        {
                                        	getANRMessage();
                                        	mObserver.stopWatching();
                                        	mObserver = null;
                                        	mObserverFlag = false;
                                        }
                                        
                                        if(str.contains("trace"))
                                        {
                                        	
                                        }
                                }
                        };
                        try 
                        {
                                mObserver.startWatching();
                                mObserverFlag = true;
                        } 
                        catch (Exception e)
                        {
                        	// If starting fails the flag stays false, so no event is handled.
                        	mObserver.stopWatching();
                        }
                }
        });
        th.start();
    }
	
	public String getAnrMessage()
	{
		return mAnrMessage;
	}
	
	/**
	 * This polls every 500 ms, giving up after 11 checks (about 5.5 s). It needs
	 * Brasaria_Entry_Model.mActivity to be set. The first NOT_RESPONDING entry wins. Traces are
	 * saved and reported either way, and on timeout mAnrMessage becomes "ANR_EXCEPTION" and "" is
	 * returned.
	 */
	final String getANRMessage() {
	        ActivityManager am = (ActivityManager)Brasaria_Entry_Model.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
	        int i = 0;
	        while(true) 
	        {
	        	List<ActivityManager.ProcessErrorStateInfo> err = am.getProcessesInErrorState();
	     
	        	if(err != null){
	        		for(ActivityManager.ProcessErrorStateInfo info : err)
	                {
	                    if(info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING)
	                    {
	                    	
	                    	// mAnrMessage is set before getTracesBuffer because the JSON summary
	                    	// written further down reads it.
	                    	mAnrMessage =  getAnrTypeMessage(info.longMsg);
	                    	String strANRMessage = mAnrMessage;
	                    	getTracesBuffer();
	                    	return strANRMessage;
	                    }
	                }
	        	}
	       
	            try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            Log.i("CrashHandler", "NewMainOnly getANRMessage="+i);
	            if(i>=10)
	            {
	            	mAnrMessage = "ANR_EXCEPTION";
	            	getTracesBuffer();
	            	return "";
	            }
	            i++;
		}
	}

	/**
	 * Returns the text after "Reason:" on the first line that has it, so "ANR in com.x\nReason:
	 * Input dispatching timed out" gives "Input dispatching timed out". With no such line, temp
	 * holds the last line and indexOf gives -1, so the text from index 6 on comes back. A null
	 * message or a shorter last line throws, is logged, and "" is returned.
	 */
	private String getAnrTypeMessage(String longMsg) {
		String str = "";
		try
		{
			String [] aLine = longMsg.split("\n");
			String temp = "";
			
			
			for(int i = 0;i < aLine.length;i++)
			{
				temp = aLine[i];
				if(temp.contains("Reason:"))
				{
					break;
				}
			}
			
			str = temp.substring(temp.indexOf("Reason:")+7).trim();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logs.e("CrashHandler", " getAnrTypeMessage error e = "+e);
		}
		
		Logs.i("CrashHandler", " getAnrTypeMessage str = "+str);
		return str;
		
	}

	/**
	 * Copies the trace block of the first process header whose pid matches getGamePid, or of any
	 * header while that pid is empty, up to a line containing "end" and that pid. Header lines
	 * themselves are not copied. The text is saved and reported even when it is empty or cut short
	 * by a read error.
	 */
	private String getTracesBuffer() {
		StringBuffer sb = new StringBuffer();
        InputStream instream = null;
        try
        {
                File f = new File("/data/anr/traces.txt");
                Logs.i("CrashHandler", " getTracesBuffer filelen = "+f.length());
                instream = new FileInputStream(f);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                boolean pidflag = false;
                String strPid = "";
                
                String strgamepid = getGamePid();
                
                
                while (line != null)
                {
                        line = buffreader.readLine();
                        if(line == null)
                        {
                        	break;
                        }
                        
                        // A header such as "----- pid 1234 at ... -----" sets strPid to 1234;
                        // pidflag is never cleared, so copying continues past later headers until
                        // the end line.
                        if(line.contains("pid") && line.contains("at"))
                        {
                        	strPid = getAnrPid(line);
                        	Logs.i("CrashHandler", " getTracesBuffer strPid = "+strPid);
                        	if(strPid.equals(strgamepid) || Brasaria_Statics.IsNull(strgamepid))
                        	{
                        		pidflag = true;
                        	}
                        	continue;
                        }
                        
                        // Before any header strPid is "", which every line contains, so any
                        // earlier line with "end" stops the read.
                        if(line.contains("end") && line.contains(strPid))
                        {
                        	break;
                        }
                        
                        if(pidflag)
                        {
                        	sb.append(line + "\n");
                        }
                }
                buffreader.close();
                inputreader.close();
                instream.close();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	Logs.e("CrashHandler", " getTracesBuffer error e = "+e);
        }
        finally
        {
        	try {
        		if (instream != null)
        			instream.close();
        	} catch (Exception e) {
        	}
        }
        
        String str = sb.toString();
        String  strPath = saveAnrFile(str);
        sendAnrLogs(strPath);
        return str;
	}
	
	private String getAnrPid(String line)
	{
		// Takes the text between "pid" and the first "at", so "----- pid 1234 at ..." gives
		// "1234". A line with "at" before "pid" throws, and the catch in getTracesBuffer ends the
		// read.
		return line.substring(line.indexOf("pid") + 3, line.indexOf("at")).trim();
	}
	
	/**
	 * Saves the watchdog's ANR detail as an anr-<millis>.log and returns its path without ".log".
	 */
	public String dump(Activity activity, String detail)
	{
		return saveAnrFile(detail);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String saveAnrFile(String content) {
		String filePath = "";
		if (content != null) {
			try {
				String fileAnrName = "anr-" + System.currentTimeMillis() + ".log";

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String strSdcardPath = Brasaria_CrashHandler.getInstance().getAnrPath();
					File dir = new File(strSdcardPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(strSdcardPath+fileAnrName);
					if (!file.exists()) {
						file.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(content.getBytes());
					} finally {
						fos.close();
					}
					filePath = file.getAbsolutePath();
					filePath = filePath.substring(0,filePath.length()-4);
					Log.i("CrashHandler", "ANRFilePath = "+filePath+", file len="+file.length());
				}
			} catch (Exception e) {
				Log.e("CrashHandler","an error occured while writing file e=" + e);
			}
		}
		return filePath;
	}
	
	public String getGamePid()
	{
		// Always returns "", which makes getTracesBuffer accept the first process block in the
		// traces file.
		String str = "";
		Log.i("CrashHandler", "getGamePid  str= "+str);
		return str;
	}
	
	/**
	 * The JSON summary is written before CheckAnr runs, and the sleep then blocks the calling
	 * thread for 3 s.
	 */
	private void sendAnrLogs(String str)
	{
		saveLocalAnrfile(str);
		Brasaria_CrashHandler.getInstance().CheckAnr(Brasaria_Entry_Model.mActivity);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the reason, the Brasaria_ANRError detail and the log path base as JSON in that base
	 * plus ".txt", so anr-123.log gets anr-123.txt beside it. Failures are only logged.
	 */
	private void saveLocalAnrfile(String str)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("anrmessage", getAnrMessage());
			json.put("anrdetail", Brasaria_ANRError.getAnrErrorMsg());
			json.put("anrfile", str);
			String strjson = json.toString();
			
			String filePath = str + ".txt";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String strSdcardPath = Brasaria_CrashHandler.getInstance().getAnrPath();
				File dir = new File(strSdcardPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(filePath);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(strjson.getBytes());
				} finally {
					fos.close();
				}
				Log.i("CrashHandler", "ANR local FilePath = "+filePath+", file len="+file.length());
			}
		}
		catch(Exception e)
		{
			Log.e("CrashHandler", "saveLocalAnrfile e= "+e);
		}
	}
}
