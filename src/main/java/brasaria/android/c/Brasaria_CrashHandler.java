/*
 * Installs itself as the process-wide uncaught-exception handler and starts an ANR watchdog. It
 * turns Java crashes, native crash records and ANR reports into JSON log entries and posts them to
 * a statistics server taken from configuration. init reads the configuration, derives mHost,
 * chains the previously installed handler and starts a delayed resend thread. A Java crash travels
 * through CreateCrashLogs, createRequestData and sendLogs as a plain request; a failed send is
 * saved under external storage and resent by reSendLogs on a later init. Native crash and ANR
 * records are JSON index files (.tmp and .txt) found by CheckCrash and CheckAnr; the files they
 * name are zipped and posted as multipart uploads by sendUploadFileRequest. All state lives on the
 * single instance from getInstance, and mContext, mSUrl and mHost must be set, by init or the
 * Check methods, before any send.
 */
package brasaria.android.c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import brasaria.android.c.anr.Brasaria_ANRError;
import brasaria.android.c.anr.Brasaria_ANRWatchDog;
import brasaria.android.c.anr.Brasaria_AnrHandler;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

/**
 * Singleton with a private constructor: every path, including the static native entry points and
 * the background threads, reaches state through getInstance.
 */
public class Brasaria_CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";
    /**
     * Chunk size in bytes, used when reading saved crash files in reSendLogs and when streaming
     * the zip in sendUploadFileRequest.
     */
    private static final int BUFFER = 1024;

    /**
     * Handler that was installed before init. uncaughtException always passes the exception on to
     * it after reporting, so the platform's normal crash handling still follows.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private static Brasaria_CrashHandler instance;
    /**
     * Null until init, CheckCrash or CheckAnr supplies a context. While it is null,
     * handleException skips reporting, and the static native entry points and sendNoResponseLogs
     * do nothing.
     */
    private Context mContext;

    /**
     * These four identifiers are copied from configuration. The first three go into each log entry
     * as triggerService, triggerChannel and triggerLocale; mDeviceGroupId and mLocaleId also go
     * into the device sdkInfo block.
     */
    public String mServiceId;
    public String mChannelId;
    public String mLocaleId;
    public String mDeviceGroupId;
    /**
     * Set after the first Java crash is reported, so later uncaught exceptions in the same process
     * are passed straight to mDefaultHandler.
     */
    private boolean isSended;
    /**
     * Statistics endpoint. It is used whole for sendHttpRequest, and only its scheme is reused,
     * joined with mHost, for the upload paths.
     */
    private String mSUrl;
    /**
     * Only reported to the server inside account.ucenter.url. This class never connects to it.
     */
    private String mAUrl;
    private String mHost;
    /**
     * Directory scanned recursively for native-crash .tmp index files. CrashDataParse also uses it
     * as the bound for the files those indexes may name.
     */
    private static String File_Path;
    /**
     * Directory scanned recursively for ANR .txt index files, and the bound checked by
     * AnrDataParse.
     */
    private static String Anr_Path;
    /**
     * Appended to scheme plus host. sendUploadFileRequest uses this path for type 0 and
     * upAnrFile_Path for any other type.
     */
    private static String upFile_Path = "/logmonitor/sdk/upload/crash";
    private static String upAnrFile_Path = "/logmonitor/sdk/upload/noresponse";
    /**
     * Stays 0 until init finishes its one-time setup. While it is 0, CheckCrash and CheckAnr load
     * the configuration themselves; once it is 1, a repeated init only replaces mContext.
     */
    private int mInitFlag = 0;
    /**
     * Filled only by init. Entries built after a CheckCrash or CheckAnr without init carry
     * whatever this field holds, null by default.
     */
    private String mCpuABI;
    /**
     * Created in init with a 5000 ms timeout; its listener reports through sendNoResponseLogs.
     */
    Brasaria_ANRWatchDog AnrWatchDog;
    private Brasaria_CrashHandler() {
    }
    @SuppressLint("SimpleDateFormat")
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Receives every sendLogs outcome. On success of a resend (bserver true) it deletes the saved
     * file. On failure of a fresh report (bserver false) it writes the entry to the carshLogFile
     * directory that reSendLogs reads. A failed resend leaves its file in place for the next run.
     */
    CrashCallBack mCrashCallBack = new CrashCallBack() {

        @Override
        public void CallBack(boolean isSuccess, String data, boolean bserver, File serverfile) {
            if (isSuccess) {
                if (bserver && serverfile != null){
                    serverfile.delete();
                }
            }else{
                if (!bserver && data != null){
                    try {
                        long timestamp = System.currentTimeMillis();
                        String time = formatter.format(new Date());
                        // For example "crash-<date time>-<millis>.log". The millisecond suffix
                        // keeps two failures within the same second in separate files.
                        String fileName = "crash-" + time + "-" + timestamp + ".log";
                        // When external storage is not mounted, nothing is written and the report
                        // is lost.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                         "/DCIM/data/o_our/" + "carshLogFile"  + File.separator;
                            File dir = new File(path);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // The finally block closes the stream even when the write throws. That
                            // exception reaches the catch below and is only logged.
                            FileOutputStream fos = new FileOutputStream(path + fileName);
                            try {
                                fos.write(data.getBytes());
                            } finally {
                                fos.close();
                            }
                            Log.i(TAG, "CrashFilePath = " + path + fileName);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "an error occured while writing file...", e);
                    }
                }
            }

        }
    };

    /**
     * Synchronized, so concurrent first calls from the crash, watchdog and upload threads still
     * create one instance.
     */
    public static synchronized Brasaria_CrashHandler getInstance() {
        if (instance == null){
            instance = new Brasaria_CrashHandler();
        }
        return instance;
    }

    public void init(Context ctx) {

        mContext = ctx;
        // One-time setup. It runs only while mInitFlag is 0.
        if (mInitFlag == 0){
            isSended = false;
            File_Path = Brasaria_Statics.GetSDCardPath() + "/brasaria_crash/";
            Log.i(TAG, "CrashFilePath == " + File_Path);
            Anr_Path = Brasaria_Statics.GetSDCardPath() + "/DCIM/data/o_our/" + "/anrLogFile/";
            mCpuABI = Brasaria_CrashInfo.getInstance(mContext).GetCpuABI();
            Log.i(TAG, "mCpuABI == " + mCpuABI);
            // The current default handler is saved before this object replaces it;
            // uncaughtException relies on that order to chain to it.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            // When the game activity is registered, configuration comes from Brasaria_Statics;
            // otherwise it is read through Brasaria_CrashInfo with the given context.
            if(Brasaria_Entry_Model.mActivity != null){
                mSUrl = Brasaria_Statics.get_cfg_value("initStatisticsUrl");
                Log.i(TAG, "mSUrl == " + mSUrl);
                mAUrl = Brasaria_Statics.get_cfg_value("initUserUrl") +
                        "/uMember/userLoginMgr.do";
                Log.i(TAG, "mAUrl == " + mAUrl);
                mServiceId = Brasaria_Statics.get_cfg_value("serviceId");
                mChannelId = Brasaria_Statics.get_cfg_value("channelId");
                mLocaleId = Brasaria_Statics.get_cfg_value("localeId");
                mDeviceGroupId = Brasaria_Statics.get_cfg_value("deviceGroupId");
            }else{
                mSUrl = Brasaria_CrashInfo.getInstance(mContext).get_cfg_value("initStatisticsUrl");
                Log.i(TAG, "mSUrl == " + mSUrl);
                mAUrl = Brasaria_CrashInfo.getInstance(mContext).get_cfg_value("initUserUrl") +
                        "/uMember/userLoginMgr.do";
                Log.i(TAG, "mAUrl == " + mAUrl);
                mServiceId = Brasaria_CrashInfo.getInstance(mContext).get_cfg_value("serviceId");
                mChannelId = Brasaria_CrashInfo.getInstance(mContext).get_cfg_value("channelId");
                mLocaleId = Brasaria_CrashInfo.getInstance(mContext).get_cfg_value("localeId");
                mDeviceGroupId = Brasaria_CrashInfo.getInstance(mContext).get_cfg_value("deviceGroupId");
            }

            // host part of the statistics url, without its scheme
            if (mSUrl != null){
                // indexOf returns -1 when "://" is absent, so the substring then starts at index 2
                // of the url.
                String suburl = mSUrl.substring(mSUrl.indexOf("://") + 3);
                int index = suburl.indexOf("/");
                // Covers both no slash (-1) and a slash in first position (0). In both cases the
                // whole remainder becomes the host.
                if (index <= 0){
                    index = suburl.length();
                }
                mHost = suburl.substring(0, index);
            }
            // The flag is set before reSendLogs so that its later CheckCrash and CheckAnr calls
            // reuse this configuration instead of reloading it.
            mInitFlag = 1;
            // reSendLogs returns at once; its thread waits 60 seconds before touching any file.
            reSendLogs();
            Brasaria_AnrHandler.getInstance().doObFileServer();
            AnrWatchDog = new Brasaria_ANRWatchDog(5 * 1000);
            // On a detected stall, the error's message and trace are dumped through
            // Brasaria_AnrHandler. The returned path, with ".log" appended by sendNoResponseLogs,
            // is zipped and uploaded as an ANR report.
            AnrWatchDog.setANRListener(new Brasaria_ANRListener() {
                @Override
                public void onAppNotResponding(Brasaria_ANRError error) {
                    Brasaria_TrackedErr errLog = new Brasaria_TrackedErr(error);
                    String message = errLog.getMessage();
                    String detail = errLog.getStackTrace();
                    String filepath = Brasaria_AnrHandler.getInstance().dump(Brasaria_Entry_Model.mActivity, detail);
                    sendNoResponseLogs(message, detail, filepath);
                }
            });

            AnrWatchDog.setIgnoreDebugger(true);
            AnrWatchDog.setReportMainThreadOnly().start();
        }

    }

    /**
     * handleException always returns false, so when a previous handler exists it always receives
     * the exception, after the report and its 3-second pause.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
	        }
    }


    /**
     * Static entry for native crash text. filepath is passed on as the log's detail text, not
     * uploaded as a file, and the entry is sent as codeType 0. The caller is held for 3000 ms so
     * that the sending thread started by sendCrashLogs has time to run.
     */
    public static void sendNavtiveCrashLogs(String crashmsg, String filepath){
        if(Brasaria_CrashHandler.getInstance().mContext != null){
            Brasaria_CrashHandler.getInstance().sendCrashLogs(crashmsg, filepath, 0);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The native record is sent as codeType 2 (id 11002, key sdk-crash-android). filepath serves
     * both as the detail text and as the file to zip; filetime becomes the entry's time. The
     * caller returns at once while a new thread uploads with type 0.
     */
    public static void sendNavtiveFileCrashLogs(String crashmsg, final String filepath,String filetime){
        if(Brasaria_CrashHandler.getInstance().mContext != null){
            final String str = Brasaria_CrashHandler.getInstance().CreateCrashLogs(crashmsg, filepath, filetime, 2);
            Log.i(TAG, "sendNavtiveFileCrashLogs filename ="+ filepath + ", logCrashTime ="+ filetime);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String reqJsonData = Brasaria_CrashHandler.getInstance().createRequestData(str);
                    Brasaria_CrashHandler.getInstance().sendUploadFileRequest(reqJsonData, filepath, 0);
                }
            }).start();
        }
    }

    /**
     * Although an instance method, it works through getInstance, which is the same object. Without
     * init it reloads configuration on every call, because it never sets mInitFlag. It then parses
     * every .txt file found under Anr_Path.
     */
    public void CheckAnr(Context ctx){
        if (ctx != null)
            Brasaria_CrashHandler.getInstance().mContext = ctx;
        Log.i(TAG, " CheckAnr mInitFlag = " + Brasaria_CrashHandler.getInstance().mInitFlag);
        if (Brasaria_CrashHandler.getInstance().mInitFlag == 0){
            Brasaria_CrashHandler.getInstance().mSUrl = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("initStatisticsUrl");
            Log.i(TAG, "CheckAnr mSUrl == " +  Brasaria_CrashHandler.getInstance().mSUrl);
            Brasaria_CrashHandler.getInstance().mAUrl = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("initUserUrl") +
                    "/uMember/userLoginMgr.do";
            Log.i(TAG, "CheckAnr mAUrl == " + Brasaria_CrashHandler.getInstance().mAUrl);
            Brasaria_CrashHandler.getInstance().mServiceId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("serviceId");
            Brasaria_CrashHandler.getInstance().mChannelId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("channelId");
            Brasaria_CrashHandler.getInstance().mLocaleId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("localeId");
            Brasaria_CrashHandler.getInstance().mDeviceGroupId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("deviceGroupId");
            if (Brasaria_CrashHandler.getInstance().mSUrl != null){
                String suburl = Brasaria_CrashHandler.getInstance().mSUrl.substring(Brasaria_CrashHandler.getInstance().mSUrl.indexOf("://") + 3);
                int index = suburl.indexOf("/");
                if (index <= 0){
                    index = suburl.length();
                }
                Brasaria_CrashHandler.getInstance().mHost = suburl.substring(0, index);
            }
            Anr_Path = Brasaria_Statics.GetSDCardPath() + "/DCIM/data/o_our/" + "/anrLogFile/";
        }

        // getFiles returns null for a missing or empty directory, and then nothing is parsed.
        File dir = new File(Anr_Path);
        List<File> FileList = Brasaria_CrashHandler.getInstance().getFiles(dir, "txt");
        if (FileList != null) {
            Log.i(TAG, " CheckAnr file size =" + FileList.size());
            int nSize = FileList.size();
            for (int i = 0; i < nSize; ++i) {
                File file = FileList.get(i);
                Brasaria_CrashHandler.getInstance().AnrDataParse(file);
            }
        }

    }

    /**
     * Same flow as CheckAnr, but for .tmp index files under File_Path. Like CheckAnr, it leaves
     * mCpuABI and mInitFlag untouched.
     */
    public void CheckCrash(Context ctx){
        if (ctx != null)
            Brasaria_CrashHandler.getInstance().mContext = ctx;
        Log.i(TAG, " CheckCrash mInitFlag = " + Brasaria_CrashHandler.getInstance().mInitFlag);
        if (Brasaria_CrashHandler.getInstance().mInitFlag == 0){
            Brasaria_CrashHandler.getInstance().mSUrl = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("initStatisticsUrl");
            Log.i(TAG, "CheckCrash mSUrl == " +  Brasaria_CrashHandler.getInstance().mSUrl);
            Brasaria_CrashHandler.getInstance().mAUrl = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("initUserUrl") +
                    "/uMember/userLoginMgr.do";
            Log.i(TAG, "CheckCrash mAUrl == " + Brasaria_CrashHandler.getInstance().mAUrl);
            Brasaria_CrashHandler.getInstance().mServiceId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("serviceId");
            Brasaria_CrashHandler.getInstance().mChannelId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("channelId");
            Brasaria_CrashHandler.getInstance().mLocaleId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("localeId");
            Brasaria_CrashHandler.getInstance().mDeviceGroupId = Brasaria_CrashInfo.getInstance(ctx).get_cfg_value("deviceGroupId");
            if (Brasaria_CrashHandler.getInstance().mSUrl != null){
                String suburl = Brasaria_CrashHandler.getInstance().mSUrl.substring(Brasaria_CrashHandler.getInstance().mSUrl.indexOf("://") + 3);
                int index = suburl.indexOf("/");
                if (index <= 0){
                    index = suburl.length();
                }
                Brasaria_CrashHandler.getInstance().mHost = suburl.substring(0, index);
            }
            File_Path = Brasaria_Statics.GetSDCardPath() + "/brasaria_crash/";
        }

        File dir = new File(File_Path);
        List<File> FileList = Brasaria_CrashHandler.getInstance().getFiles(dir, "tmp");
        if (FileList != null) {
            Log.i(TAG, " CheckCrash file size =" + FileList.size());
            int nSize = FileList.size();
            for (int i = 0; i < nSize; ++i) {
                File file = FileList.get(i);
                Brasaria_CrashHandler.getInstance().CrashDataParse(file);
            }
        }

    }

    public String getAnrPath() {
        return Anr_Path;
    }

    /**
     * Reports only the first non-null exception of the process, and only once a context is set.
     * The 3000 ms sleep gives the thread started by sendCrashLogs time to send before the default
     * handler takes over. The result is always false.
     */
    private boolean handleException(Throwable ex) {

        if (ex != null && !isSended && mContext != null){
            sendCatchInfo(ex);
            isSended = true;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		return false;
	}

	/**
	 * printStackTrace already writes the "Caused by" chain; the loop then appends each cause's own
	 * full trace after it.
	 */
	private void sendCatchInfo(Throwable ex) {

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
        printWriter.close();
        String result = writer.toString();

        Log.i(TAG, "-------------------------------------------------");
        Log.i(TAG, result);
        Log.i(TAG, "-------------------------------------------------");

        // codeType 1 lets CreateCrashLogs classify the trace as SDK or game by searching it for
        // "brasaria.android.".
        sendCrashLogs(ex.getMessage(), result, 1);

	}

    /**
     * Builds a codeType 3 entry (id 11004, key sdk-no-response) and uploads with type 1 on a new
     * thread. For filepath ".../x" it zips ".../x.log" into ".../x.zip", and after HTTP 200 it
     * deletes ".../x.txt" and ".../x.log".
     */
    private void sendNoResponseLogs(final String message, final String detail, final String filepath){
        if(Brasaria_CrashHandler.getInstance().mContext != null){
            final String str = Brasaria_CrashHandler.getInstance().CreateCrashLogs(message, detail, "", 3);
            Log.i(TAG, "sendNoResponseLogs anrMessage ="+ message + ", anrDetail ="+ detail);
            Log.i(TAG, "sendNoResponseLogs anrFilePath =" +filepath);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String reqJsonData = Brasaria_CrashHandler.getInstance().createRequestData(str);
                    Brasaria_CrashHandler.getInstance().sendUploadFileRequest(reqJsonData, filepath + ".log", 1);
                }
            }).start();
        }
    }

    /**
     * The entry is built on the caller's thread; only the network send runs in the background. A
     * failure reaches mCrashCallBack with bserver false and is saved to disk.
     */
    private void sendCrashLogs(String message, String detail, int codeType){

        final String str = CreateCrashLogs(message, detail, "", codeType);
        new Thread(new Runnable() {

            @Override
            public void run() {
                sendLogs(str, mCrashCallBack, false, null);
            }
        }).start();

    }


    /**
     * Builds {"id","key","val"}, where val is sdk_obj serialized as a string rather than nested as
     * an object. Returns "" when any put throws. The user and role fields read mGameInfo whenever
     * userInfo is non-null.
     */
    private String CreateCrashLogs(String message, String detail, String filetime, int codeType){

        String str = "";
        JSONObject sdk_obj= new JSONObject();
        JSONObject crash_obj= new JSONObject();
        try {

            // The time from the record file wins whenever Brasaria_Statics.IsNull does not flag
            // it; otherwise the current time is used.
            if(!Brasaria_Statics.IsNull(filetime)){
                sdk_obj.put("time", filetime);
            }else{
                sdk_obj.put("time",  Brasaria_Statics.getTimeDate());
            }
            if(Brasaria_Entry_Model.getInstance().userInfo != null){
                sdk_obj.put("uid",   nullToEmpty(Brasaria_Entry_Model.getInstance().userInfo.getUserID()));
                sdk_obj.put("logicDeployNodeCode",   nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getGameServerId()));
                sdk_obj.put("roleId",   nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleId()));
                sdk_obj.put("roleName",   nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleName()));
            }else{
                sdk_obj.put("uid",   "");
                sdk_obj.put("logicDeployNodeCode",   "");
                sdk_obj.put("roleId",   "");
                sdk_obj.put("roleName",   "");
            }
            sdk_obj.put("triggerService", mServiceId);
            sdk_obj.put("triggerChannel", mChannelId);
            sdk_obj.put("triggerLocale", mLocaleId);

            // 0 and 2 are native, 1 is a Java crash classified by its trace, and 3 is an ANR. Any
            // other value leaves "code" unset.
            if (codeType == 0 || codeType == 2){
                sdk_obj.put("code",   "brasaria_AndroidNative");
            }else if (codeType == 1){
                if (detail != null && detail.contains("brasaria.android."))
                    sdk_obj.put("code",   "brasaria_AndroidSDK");
                else
                    sdk_obj.put("code",   "brasaria_AndroidGame");
            }else if (codeType == 3){
                sdk_obj.put("code",   "brasaria_AndroidANR");
            }
            sdk_obj.put("message",   message);
            sdk_obj.put("detail",   detail);

            if(codeType == 2){
                sdk_obj.put("packageName", mContext.getPackageName());
                sdk_obj.put("cpuabi", mCpuABI);
                crash_obj.put("id",   "11002");
                crash_obj.put("key",   "sdk-crash-android");
            }else if(codeType == 3){
                sdk_obj.put("packageName", mContext.getPackageName());
                sdk_obj.put("cpuabi", mCpuABI);
                crash_obj.put("id",   "11004");
                crash_obj.put("key",   "sdk-no-response");

            }else{
                // codeType 0 and 1, and any unknown type, share id 110 and key sdk-crash.
                sdk_obj.put("packageName", mContext.getPackageName());
                sdk_obj.put("cpuabi", mCpuABI);
                crash_obj.put("id",   "110");
                crash_obj.put("key",   "sdk-crash");
            }

            crash_obj.put("val", sdk_obj.toString());
            str = crash_obj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;

    }

    /**
     * Parses the entry back into an object and wraps it as the only element of "logs". If
     * CreateCrashLogs returned "", the parse throws and this method also returns "". Around the
     * entry it adds device, account and role blocks and fixed paging and version fields.
     */
    final String createRequestData(String data){

        String str = "";
        JSONObject obj= new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(new JSONObject(data));

            JSONObject acc_obj= new JSONObject();
            JSONObject role_obj= new JSONObject();
            obj.put("device",   getDeviceObject());
            if(Brasaria_Entry_Model.getInstance().userInfo != null){
                acc_obj.put("accountName",   nullToEmpty(Brasaria_Entry_Model.getInstance().userInfo.getUserName()));
                acc_obj.put("uid",   nullToEmpty(Brasaria_Entry_Model.getInstance().userInfo.getUserID()));
                role_obj.put("logicDeployNodeCode",   nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getGameServerId()));
                role_obj.put("roleId",   nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleId()));
                role_obj.put("roleName",   nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleName()));
            }else{
                acc_obj.put("accountName",   "");
                acc_obj.put("uid",   "");
                role_obj.put("logicDeployNodeCode",   "");
                role_obj.put("roleId",   "");
                role_obj.put("roleName",   "");
            }
            JSONObject ucen_obj= new JSONObject();
            ucen_obj.put("url",  mAUrl);
            acc_obj.put("ucenter", ucen_obj);
            obj.put("account", acc_obj);
            obj.put("role", role_obj);
            obj.put("specAttr",  "");
            obj.put("logs", array);
            obj.put("pagesize",  20);
            obj.put("period",  "300");
            obj.put("time",  Brasaria_Statics.getTimeDate());
            obj.put("type",  "0");
            obj.put("version",  "1.0");
            // signKey is the base64 of the JNI keystore value when the entry object has a JNI
            // bridge; otherwise it is the base64 of Brasaria_CrashInfo's signature.
            if (Brasaria_Entry_Model.mActivity != null){
                if (Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).brasaria_jni != null){
                    obj.put("signKey",  Brasaria_Statics.base64encode(Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).brasaria_jni.GetKeystore(Brasaria_Entry_Model.mActivity)));
                }else{
                    obj.put("signKey",  Brasaria_Statics.base64encode(Brasaria_CrashInfo.getInstance(mContext).getSign()));
                }

            }else{
                obj.put("signKey",  Brasaria_Statics.base64encode(Brasaria_CrashInfo.getInstance(mContext).getSign()));
            }

            str = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Logs.e(TAG, "createRequestData Exception e = "+ e);
        }

        return str;

    }

    /**
     * isSuc reports the outcome. On failure, str carries the original entry so it can be saved;
     * bserver tells whether the entry came from a saved file, and file is that saved file.
     */
    public interface CrashCallBack {

        void CallBack(boolean isSuc, String str, boolean bserver, File file);

    }

    /**
     * Runs synchronously on the calling thread, which is why every caller runs it in a background
     * thread. The send counts as a success only when the response text contains both "logConfigs"
     * and "validLogs"; a null response counts as failure.
     */
    final void sendLogs(String data, CrashCallBack crashcallback, boolean bserver, File file) {

        String req = createRequestData(data);
        String res = sendHttpRequest(req);

        if (res != null && res.contains("logConfigs") && res.contains("validLogs")){
            crashcallback.CallBack(true, null, bserver, file);
        }else{
            crashcallback.CallBack(false, data, bserver, file);
        }

    }

    /**
     * imei and mac come from Brasaria_Statics.mMapPhoneInfo when that map exists, else from
     * Brasaria_CrashInfo. A failed put is logged and the partly filled object is still returned.
     */
    private JSONObject getDeviceObject(){

        JSONObject dObj= new JSONObject();
        try {
            JSONObject sObj= new JSONObject();
            dObj.put("deviceUniqueId",  "");
            dObj.put("idfa", "");
			if (Brasaria_Statics.mMapPhoneInfo != null){
                dObj.put("imei", nullToEmpty(Brasaria_Statics.mMapPhoneInfo.get("p_info_imei")));
                dObj.put("mac", nullToEmpty(Brasaria_Statics.mMapPhoneInfo.get("p_info_mac")));
			}else{
                dObj.put("imei", Brasaria_CrashInfo.getInstance(mContext).getPhoneIMEI());
                dObj.put("mac", Brasaria_CrashInfo.getInstance(mContext).getPhoneMAC());
			}
			
            JSONObject lObj = new JSONObject();
            lObj.put("url",  mSUrl);
            dObj.put("lauchServer", lObj);
            dObj.put("openuuid", "");
            sObj.put("platform", mDeviceGroupId);
            sObj.put("locale", mLocaleId);
            dObj.put("sdkInfo", sObj);
        } catch (Exception e) {
            e.printStackTrace();
            Logs.e(TAG, "getDeviceObject Exception e = "+ e);
        }

        return dObj;
    }


    /**
     * Always returns "". The caller learns the outcome only from which files remain on disk.
     */
    final String sendUploadFileRequest(String str, String tmpfilePath, int type){

        String filePath = "";
        Log.i(TAG, "sendUploadFileRequest mreq =" +str);

        try {
            // the statistics url's scheme and host
            String req = mSUrl.substring(0, mSUrl.indexOf("://") + 3) + mHost;
            if(type == 0)
                req += upFile_Path;
            else
                req += upAnrFile_Path;
            URL postUrl = new URL(req);
            HttpURLConnection con = (HttpURLConnection) postUrl.openConnection();
            con.setReadTimeout(30 * 1000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("connection", "keep-alive");
            con.setRequestProperty("Charset", "UTF-8");// 设置编码
            con.setRequestProperty("Content-Type", "multipart/form-data"
                    + ";boundary=" + "itcast");
            // The same header source rule as sendHttpRequest: Brasaria_Statics when phone info and
            // game info are both present, otherwise Brasaria_CrashInfo.
            HashMap<String,String> header;
            if(Brasaria_Statics.mMapPhoneInfo != null && Brasaria_Entry_Model.getInstance().mGameInfo != null){
                header = Brasaria_Statics.getHeader();
            }else{
                header = Brasaria_CrashInfo.getInstance(mContext).getHeader();
            }
            if (header!= null && header.size() > 0) {
                Set<String> set = header.keySet();
                for (String key : set) {
                    con.setRequestProperty(key, header.get(key));
                }
            }
            // Opening the output stream starts the request, so every request property must be set
            // above this line.
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());


            // 第一部分：
            StringBuffer sb1 = new StringBuffer();
            // The first part is the boundary line, the jsonStr disposition, a blank line, the
            // JSON, then CRLF and a boundary without its line break. sb2 starts with "\r\n" to
            // finish that delimiter line.
            sb1.append("--");
            sb1.append("itcast");

            // Closing delimiter, written only after the file part has been streamed.
            String params_end = "\r\n" + "--"
                    + "itcast" + "--" + "\r\n";

            sb1.append("\r\n");
            sb1.append("Content-Disposition: form-data; name=\"" + "jsonStr"
                    + "\"" + "\r\n");
            sb1.append("\r\n");

            sb1.append(str);
            sb1.append("\r\n");
            sb1.append("--");
            sb1.append("itcast");
            dos.write(sb1.toString().getBytes());

            // Drops the last four characters, expecting a four-character extension such as ".dmp"
            // or ".log". For example, ".../abc.dmp" gives ".../abc", and the zip becomes
            // ".../abc.zip".
            String basePath = tmpfilePath.substring(0, tmpfilePath.length() - 4);
            Log.i(TAG, "sendUploadFileRequest zipfilename =" +basePath);
            filePath = basePath + ".zip";
            File file = new File(filePath);

            Brasaria_ZipUtil.compress(new File(tmpfilePath), file);
            // When compression produced no regular file, the request is closed without reading a
            // response and any partial zip is removed.
            if (file != null && file.exists() && file.isFile()) {

                StringBuffer sb2 = new StringBuffer();
                sb2.append("\r\n");
                sb2.append("Content-Disposition: form-data; name=\""
                        + "uploadFile" + "\"; filename=\"" + file.getName() + "\"" + "\r\n");

                sb2.append("Content-Type: application/octet-stream; charset=" + "UTF-8"
                        + "\r\n");
                sb2.append("\r\n");

                dos.write(sb2.toString().getBytes());
                InputStream is = new FileInputStream(file);
                byte[] bytes = new byte[BUFFER];
                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
                is.close();

                // The zip is removed right after streaming and before the response is read, so it
                // never stays on disk whatever the outcome.
                File file2 = new File(filePath);
                if(file2.exists()){
                    file2.delete();
                }

                dos.write(params_end.getBytes());
                dos.flush();
                dos.close();

                // The source files are deleted only after HTTP 200. Otherwise the index file stays
                // too, so the next CheckCrash or CheckAnr scan tries the upload again.
                int res = con.getResponseCode();
                Log.i(TAG, "postZipFile code  == " + res);
                if (res == HttpURLConnection.HTTP_OK) {
                    String ftmp_filePath = "";
                    String dmp_filePath = "";
                    // Type 1 (ANR) removes ".txt" and ".log"; type 0 (native) removes ".tmp" and
                    // ".dmp", matching the extensions scanned by CheckAnr and CheckCrash.
                    if(type == 1){
                        ftmp_filePath = basePath + ".txt";
                        dmp_filePath = basePath + ".log";
                    }else{
                        ftmp_filePath = basePath + ".tmp";
                        dmp_filePath = basePath + ".dmp";
                    }
                    File fTmpFile = new File(ftmp_filePath);
                    if(fTmpFile.exists()){
                        fTmpFile.delete();
                    }
                    File fDmpFile= new File(dmp_filePath);
                    if(fDmpFile.exists()){
                        fDmpFile.delete();
                    }
                }
                con.disconnect();

            } else {

                Logs.i(TAG, "sendUploadFileRequest create zipfile error");
                dos.close();
                con.disconnect();

                if(file.exists()){
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "sendUploadFileRequest e =" +e);
            e.printStackTrace();
            // A failure before the response removes only the zip; the source and index files are
            // kept for a later retry.
            File file2 = new File(filePath);
            if(file2.exists()){
                file2.delete();
            }

        }

        return "";

    }

    /**
     * Sends the request body to mSUrl through Brasaria_Go_Http. Returns null when that throws,
     * which sendLogs then treats as a failure.
     */
    private String sendHttpRequest(String req){

        String res = null;
        try {
            Log.i(TAG, "sendHttpRequest, req == "+ req);
            Brasaria_Go_Http http = new Brasaria_Go_Http(mContext);
            HashMap<String,String> header;
            if(Brasaria_Statics.mMapPhoneInfo != null && Brasaria_Entry_Model.getInstance().mGameInfo != null){
                header = Brasaria_Statics.getHeader();
            }else{
                header = Brasaria_CrashInfo.getInstance(mContext).getHeader();
            }
            res = http.Get_HttpString(mSUrl, req, false, false, header, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "sendHttpRequest, res == "+ res);
        return res;

    }


    /**
     * On its own thread it waits 60 seconds, then resends every entry of the carshLogFile
     * directory (top level only) with bserver true, so each success deletes its file. Afterwards
     * it scans for native and ANR records. Everything runs inside one try, so any exception ends
     * the whole pass, including the two Check calls.
     */
    private void reSendLogs(){

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    Thread.sleep(60000);
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                  "/DCIM/data/o_our/" + "carshLogFile"  + File.separator;
                        File dir = new File(path);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        FileInputStream fis = null;
                        File[] files = dir.listFiles();
                        if (files != null) {
                            int nSize = files.length;
                            for (int i = 0; i < nSize; ++i) {
                                fis = new FileInputStream(files[i]);
                                byte[] buf = new byte[BUFFER];
                                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                                int len;
                                while ((len = fis.read(buf)) != -1) {
                                    sb.write(buf, 0, len);
                                    buf = new byte[BUFFER];
                                }
                                fis.close();
                                sendLogs(sb.toString(), mCrashCallBack, true, files[i]);
                                // Pauses 100 ms between files so that resends go out one at a
                                // time.
                                Thread.sleep(100);
                            }

                        }
                        Brasaria_CrashHandler.getInstance().CheckCrash(Brasaria_Entry_Model.mActivity);
                        Brasaria_CrashHandler.getInstance().CheckAnr(Brasaria_Entry_Model.mActivity);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Keeps JSON fields present as "" instead of leaving them out when a value is null.
     */
    private String nullToEmpty(String str){

        String temp = "";

        if(str != null)
            temp = str;


        return temp;

    }

    /**
     * The index file holds JSON with "filename", "crashmsg" and "filetime". A missing key makes
     * getString throw, and that is only logged. The named file must lie under File_Path, or the
     * record is skipped.
     */
    private void CrashDataParse(File file){

        byte[] data = getFileData(file);
        if (data != null) {
            try {
                Log.i(TAG, " CrashDataParse data =" + new String(data));
                JSONObject jsonobj = new JSONObject(new String(data));
                String filename = jsonobj.getString("filename");
                if (!isInsideDir(filename, File_Path)) {
                    Log.e(TAG, "CrashDataParse filename outside crash dir =" + filename);
                    return;
                }
                sendNavtiveFileCrashLogs(jsonobj.getString("crashmsg"), filename, jsonobj.getString("filetime"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "CrashDataParse e =" + e);
            }
        }

    }

    /**
     * Reads "anrmessage", "anrdetail" and "anrfile". The named file must lie under Anr_Path before
     * it is uploaded.
     */
    private void AnrDataParse(File file){

        byte[] data = getFileData(file);
        if (data != null) {
            try {
                Log.i(TAG, " AnrDataParse data =" + new String(data));
                JSONObject jsonobj = new JSONObject(new String(data));
                String anrfile = jsonobj.getString("anrfile");
                if (!isInsideDir(anrfile, Anr_Path)) {
                    Log.e(TAG, "AnrDataParse anrfile outside anr dir =" + anrfile);
                    return;
                }
                sendNoResponseLogs(jsonobj.getString("anrmessage"), jsonobj.getString("anrdetail"), anrfile);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "AnrDataParse e =" + e);
            }
        }

    }


    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The prefix must be
     * the base plus a separator, so the base directory itself and siblings such as
     * "brasaria_crash2" are rejected. For example, "<base>/../x" resolves outside the base and
     * fails.
     */
    private static boolean isInsideDir(String path, String baseDir) {
        if (path == null || baseDir == null) {
            return false;
        }
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads one byte at a time into memory. Returns null for an empty file or on any exception, so
     * the parse methods skip such files.
     */
    private byte[] getFileData(File file) {

        byte[] data = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            int i = -1;
            while ((i = fis.read()) != -1) {
                bout.write(i);
            }

            if (bout.size() > 0) {
                data = bout.toByteArray();
            }
            Log.i(TAG, "getFileData size = " + bout.size());
            bout.close();
            fis.close();
        } catch (Exception e) {
            Log.i(TAG, "GetDataFromSD is err,e == " + e);
        }
        return data;
    }

    /**
     * Walks subdirectories recursively and compares the text after the last "." case-sensitively,
     * so "a.b.tmp" matches "tmp". A name without a dot is compared whole. Returns null for a
     * missing, non-directory or empty directory; an empty subdirectory's null is skipped.
     */
    private List<File> getFiles(File dir, String type) {

        List<File> list = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null && files.length > 0){
            int nSize = files.length;
            for (int i = 0; i < nSize; ++i) {
                File file = files[i];
                if (file.isFile()){
                    if (type.equals(file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length()))){
                        list.add(file);
                    }
                }else{
                    List<File> sub = getFiles(file, type);
                    if (sub != null)
                        list.addAll(sub);
                }
            }
        }else{
            return null;
        }

        return list;
    }

}
