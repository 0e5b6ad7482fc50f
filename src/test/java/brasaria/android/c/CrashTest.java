/*
 * Runs the crash reporter end to end under Robolectric. Each test first calls launch, which clears
 * the reporter singleton, installs a recording default handler and starts the app. It then sets
 * off a Java crash, native dump files, a blocked main thread or a refused log post, and polls what
 * the local server recorded. The server's logs and uploads are static lists that keep entries
 * across tests, so the lookups match on text unique to one test. The @After hook puts back the
 * runtime's default handler, so later tests are not sent to the recording lambda or to the
 * reporter.
 */
package brasaria.android.c;

import android.app.Activity;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import brasaria.android.pay.Brasaria_Statics;
import stubserver.LogPaths;
import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Crash and ANR reports to the stand-in log server, and the zip utilities. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest
  {
    /**
     * Gives each test a directory that is deleted afterwards. It holds the dump that lies outside
     * the crash folder and the zip round-trip files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exceptions the reporter passed on to the handler it replaced. Copy-on-write, because
     * crashing threads add to it while the test thread reads it.
     */
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();

    /**
     * Read when the test instance is built, which happens before launch replaces the handler.
     * JUnit builds a new instance per test, so each test restores the handler that was in place
     * when it started.
     */
    private final Thread.UncaughtExceptionHandler runtime = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreRuntimeHandler()
      {
        Thread.setDefaultUncaughtExceptionHandler(runtime);
      }

    /**
     * The app as started in a new process: SDK init installs a new crash reporter (with its own
     * watchdog) over the runtime's handler, which records here.
     */
    private Activity launch() throws Exception
      {
        // The reporter of an earlier test still owns a watchdog thread. That thread is interrupted
        // before the private static singleton is cleared by reflection.
        Brasaria_CrashHandler old = ReflectionHelpers.getStaticField(Brasaria_CrashHandler.class, "instance");
        if (old != null)
            old.AnrWatchDog.interrupt();
        // With the instance null, SDK init builds a new reporter. The recording lambda must be
        // installed before StartApp.launch so the new reporter keeps the lambda as the handler it
        // hands on to.
        ReflectionHelpers.setStaticField(Brasaria_CrashHandler.class, "instance", null);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        return StartApp.launch();
      }

    /**
     * Polls up to 750 times at 20 ms, about 15 s, then asserts the condition. With idle true, each
     * round also runs work posted to the main looper.
     */
    private static void waitFor(Callable<Boolean> done, boolean idle) throws Exception
      {
        for (int i = 0; i < 750 && !done.call(); i++)
          {
            Thread.sleep(20);
            if (idle)
                ShadowLooper.idleMainLooper();
          }
        assertTrue(done.call());
      }

    /** The first log of the newest statistics POST that holds text, as its "val" JSON. */
    private static JSONObject loggedVal(String text) throws Exception
      {
        // Scans newest first, so the latest post containing the text wins over older ones. "val"
        // is a JSON string inside the first entry of "logs", hence the two parses.
        for (int i = LogPaths.logs.size() - 1; i >= 0; i--)
            if (LogPaths.logs.get(i).contains(text))
                return new JSONObject(new JSONObject(LogPaths.logs.get(i)).getJSONArray("logs").getJSONObject(0).getString("val"));
        return null;
      }

    private static LogPaths.Upload upload(String path, String text)
      {
        // Returns the oldest upload to that path whose JSON contains the text, or null if there is
        // none.
        for (LogPaths.Upload u : LogPaths.uploads)
            if (u.path.equals(path) && u.json.contains(text))
                return u;
        return null;
      }

    private static ZipInputStream zip(byte[] bytes)
      {
        return new ZipInputStream(new ByteArrayInputStream(bytes));
      }

    private static String read(ZipInputStream in) throws IOException
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // ZipInputStream returns -1 at the end of the current entry, which ends the loop after
        // that entry's bytes only.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
      }

    private static File write(File file, String text) throws IOException
      {
        // Creates missing parent folders so nested paths such as sub/deeper/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
      }

    /**
     * As the app runs: a crash in the game's thread is posted with the SDK's request JSON, then
     * handed on; the re-send checks, given no activity, leave the reporter's context.
     */
    @Test
    public void gameThreadCrashReachesTheServerAndThePreviousHandler() throws Exception
      {
        launch();
        // Both checks run with a null activity; the assertSame after them shows the reporter is
        // still the default handler.
        Brasaria_CrashHandler.getInstance().CheckCrash(null);
        Brasaria_CrashHandler.getInstance().CheckAnr(null);
        assertSame(Brasaria_CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // The thread is named and given a one-frame stack so the reported detail is predictable.
        Thread game = new Thread(() -> {
            IllegalStateException e = new IllegalStateException("surface lost in level 3");
            e.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.solsatra.android.ANMP.GloftANCN.GameRenderer", "onDrawFrame", "GameRenderer.java", 120) });
            throw e;
        }, "GLThread");
        game.start();
        // The uncaught handler runs on the dying thread before it ends, so handedOn is already
        // filled when join returns. The server post is not, hence the waitFor below.
        game.join(20000);

        assertEquals(1, handedOn.size());
        assertEquals("surface lost in level 3", handedOn.get(0).getMessage());
        waitFor(() -> loggedVal("surface lost in level 3") != null, false);
        JSONObject val = loggedVal("surface lost in level 3");
        assertEquals("brasaria_AndroidGame", val.getString("code"));
        assertTrue(val.getString("detail").contains("java.lang.IllegalStateException: surface lost in level 3"));
        assertEquals("1001", val.getString("triggerService"));
        // Keeps the last matching log, the same one loggedVal chose, and parses the whole request
        // to reach the device and account sections.
        JSONObject request = null;
        for (String log : LogPaths.logs)
            if (log.contains("surface lost in level 3"))
                request = new JSONObject(log);
        JSONObject log = request.getJSONArray("logs").getJSONObject(0);
        assertEquals("110", log.getString("id"));
        assertEquals("sdk-crash", log.getString("key"));
        // Both URLs are taken from the app's config and point at the local server on port 18080.
        assertEquals("http://localhost:18080/statistics/sdk/log", request.getJSONObject("device").getJSONObject("lauchServer").getString("url"));
        assertEquals("http://localhost:18080/ucenter/uMember/userLoginMgr.do", request.getJSONObject("account").getJSONObject("ucenter").getString("url"));
        assertTrue(request.has("signKey"));

        // One report per process: a second crash is only handed on.
        int posts = LogPaths.logs.size();
        Thread again = new Thread(() -> { throw new IllegalStateException("second"); });
        again.start();
        again.join(20000);
        assertEquals(2, handedOn.size());
        Thread.sleep(300);
        assertEquals(posts, LogPaths.logs.size());
      }

    /** A native crash's .tmp/.dmp pair is zipped and uploaded, then deleted; a .tmp naming a file elsewhere is not sent. */
    @Test
    public void nativeCrashDumpIsZippedUploadedAndDeleted() throws Exception
      {
        Activity activity = launch();
        // Each .tmp file is JSON metadata whose "filename" names the dump it belongs to.
        File dir = new File(Brasaria_Statics.GetSDCardPath() + "/brasaria_crash/game");
        File dmp = write(new File(dir, "crash-42.dmp"), "MDMP minidump of crash 42");
        File tmpFile = write(new File(dir, "crash-42.tmp"), new JSONObject().put("filename", dmp.getPath())
                .put("crashmsg", "SIGSEGV in render").put("filetime", "2026-01-02 03:04:05").toString());
        // This file sits in the JUnit temp folder, not in the crash folder, so the .tmp naming it
        // must be skipped.
        File outside = write(tmp.newFile("secret.dmp"), "not a crash");
        File stray = write(new File(dir, "crash-43.tmp"), new JSONObject().put("filename", outside.getPath())
                .put("crashmsg", "SIGABRT elsewhere").put("filetime", "2026-01-02 03:04:06").toString());

        Brasaria_CrashHandler.getInstance().CheckCrash(activity);

        // Waits for the upload and for both the dump and its .tmp to be deleted.
        waitFor(() -> upload("/logmonitor/sdk/upload/crash", "SIGSEGV in render") != null && !dmp.exists() && !tmpFile.exists(), false);
        LogPaths.Upload up = upload("/logmonitor/sdk/upload/crash", "SIGSEGV in render");
        JSONObject log = new JSONObject(up.json).getJSONArray("logs").getJSONObject(0);
        assertEquals("11002", log.getString("id"));
        JSONObject val = new JSONObject(log.getString("val"));
        assertEquals("brasaria_AndroidNative", val.getString("code"));
        assertEquals("2026-01-02 03:04:05", val.getString("time"));
        // The zip takes the dump's base name and holds one entry, the .dmp itself. The built zip
        // is gone from the folder afterwards.
        assertEquals("crash-42.zip", up.fileName);
        ZipInputStream in = zip(up.file);
        assertEquals("crash-42.dmp", in.getNextEntry().getName());
        assertEquals("MDMP minidump of crash 42", read(in));
        assertFalse(new File(dir, "crash-42.zip").exists());

        assertTrue(stray.exists());
        assertTrue(outside.exists());
        assertEquals(null, upload("/logmonitor/sdk/upload/crash", "SIGABRT elsewhere"));
        // The reporter leaves the stray .tmp in place, so the test removes it itself.
        stray.delete();
      }

    /** A main thread blocked past the watchdog's 5 s is uploaded as an ANR with its stack. */
    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception
      {
        launch();
        // Runs the work launch posted to the main looper once. After that the looper is never
        // idled, because waitFor is called with idle false, so the main thread stays blocked past
        // the watchdog's limit.
        ShadowLooper.idleMainLooper();
        // The test's thread is the main thread: it sleeps without running its looper.
        waitFor(() -> upload("/logmonitor/sdk/upload/noresponse", "blockedMainThreadIsReportedAsAnr") != null, false);
        LogPaths.Upload up = upload("/logmonitor/sdk/upload/noresponse", "blockedMainThreadIsReportedAsAnr");
        ShadowLooper.idleMainLooper();
        JSONObject log = new JSONObject(up.json).getJSONArray("logs").getJSONObject(0);
        assertEquals("11004", log.getString("id"));
        assertEquals("sdk-no-response", log.getString("key"));
        JSONObject val = new JSONObject(log.getString("val"));
        assertEquals("brasaria_AndroidANR", val.getString("code"));
        assertTrue(val.getString("message").startsWith("Application Not Responding for at least 5000 ms"));
        ZipInputStream in = zip(up.file);
        ZipEntry entry = in.getNextEntry();
        // The zipped entry is named anr-<digits>.log and holds exactly the detail text posted in
        // "val".
        assertTrue(entry.getName().matches("anr-\\d+\\.log"));
        assertEquals(val.getString("detail"), read(in));
        // The .log file is removed after the upload, with the main looper idled while waiting. No
        // .zip may be left next to it.
        String base = Brasaria_CrashHandler.getInstance().getAnrPath() + entry.getName().replace(".log", "");
        waitFor(() -> !new File(base + ".log").exists(), true);
        assertFalse(new File(base + ".zip").exists());
      }

    /** With an https statistics URL the dump upload opens with a TLS handshake, not a plain POST. */
    @Test
    public void httpsStatisticsUrlUploadsOverTls() throws Exception
      {
        Activity activity = launch();
        // The private static config is read and changed by reflection; finally restores the http
        // URL for later tests.
        Properties cfg = ReflectionHelpers.getStaticField(Brasaria_Statics.class, "mCfg");
        String url = cfg.getProperty("initStatisticsUrl");
        // Port 0 picks a free port. The 15 s accept timeout fails the test if the reporter never
        // connects.
        try (ServerSocket server = new ServerSocket(0))
          {
            server.setSoTimeout(15000);
            cfg.setProperty("initStatisticsUrl", "https://localhost:" + server.getLocalPort() + "/statistics/sdk/log");
            // A reporter not yet initialised reads the config when it checks for dumps.
            ReflectionHelpers.setField(Brasaria_CrashHandler.getInstance(), "mInitFlag", 0);
            // This dump goes straight into brasaria_crash rather than its game subfolder.
            File dir = new File(Brasaria_Statics.GetSDCardPath() + "/brasaria_crash");
            File dmp = write(new File(dir, "crash-7.dmp"), "MDMP minidump of crash 7");
            write(new File(dir, "crash-7.tmp"), new JSONObject().put("filename", dmp.getPath())
                    .put("crashmsg", "SIGBUS in loader").put("filetime", "2026-01-02 03:04:05").toString());
            Brasaria_CrashHandler.getInstance().CheckCrash(activity);
            try (Socket upload = server.accept())
              {
                // A TLS client starts with a handshake record whose type byte is 0x16; a plain
                // HTTP POST would start with 'P'.
                assertEquals(0x16, upload.getInputStream().read());
              }
          }
        finally
          {
            cfg.setProperty("initStatisticsUrl", url);
          }
      }

    /** A log the server did not take is kept on the device, and the re-send posts and removes it. */
    @Test
    public void unsentLogIsKeptAndResent() throws Exception
      {
        launch();
        File kept = new File(Environment.getExternalStorageDirectory(), "DCIM/data/o_our/carshLogFile");
        // While down is true the log server refuses posts. finally resets it so a failed wait
        // cannot leave the server refusing for other tests.
        LogPaths.down = true;
        try
          {
            Brasaria_CrashHandler.sendNavtiveCrashLogs("abort() in audio mixer", "libgame.so");
            waitFor(() -> kept.listFiles() != null && kept.listFiles().length == 1, false);
          }
        finally
          {
            LogPaths.down = false;
          }
        File file = kept.listFiles()[0];
        String data = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(data.contains("abort() in audio mixer"));
        // Null shows that nothing with this text reached the server while it was down.
        assertEquals(null, loggedVal("abort() in audio mixer"));

        // What reSendLogs does for each kept file (60 s after init).
        Brasaria_CrashHandler handler = Brasaria_CrashHandler.getInstance();
        // Called directly with the kept file and true. The assertions right after it show the post
        // has completed and the file has been removed by the time sendLogs returns.
        handler.sendLogs(data, handler.mCrashCallBack, true, file);
        assertEquals("brasaria_AndroidNative", loggedVal("abort() in audio mixer").getString("code"));
        assertFalse(file.exists());
      }

    /** A folder with sub-folders (one empty) round-trips; an entry escaping the target is refused. */
    @Test
    public void zipRoundTripsFoldersAndRefusesEscapes() throws Exception
      {
        File src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "top");
        write(new File(src, "sub/deeper/b.txt"), "deep");
        new File(src, "sub/empty").mkdirs();
        // The out folder does not exist yet, so ZipFiles must create the archive's parent.
        File archive = new File(tmp.getRoot(), "out/pack.zip");
        Brasaria_ZipUtil.ZipFiles(archive, null, src);
        File target = new File(tmp.getRoot(), "x");
        // The asserts below show where entries land: under the archive's base name, then the
        // source folder's name, for example pack/src/a.txt.
        Brasaria_ZipUtil.unzip(archive.getPath(), target.getPath(), true);
        assertEquals("top", new String(Files.readAllBytes(new File(target, "pack/src/a.txt").toPath()), "UTF-8"));
        assertEquals("deep", new String(Files.readAllBytes(new File(target, "pack/src/sub/deeper/b.txt").toPath()), "UTF-8"));
        // The empty folder must survive as a directory entry, not be dropped for having no files.
        assertTrue(new File(target, "pack/src/sub/empty").isDirectory());

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil)))
          {
            // "../escaped.txt" resolves to the temp root, the parent of target x. unzip must throw
            // an IOException with a message and write nothing there.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes("UTF-8"));
            out.closeEntry();
          }
        try
          {
            Brasaria_ZipUtil.unzip(evil.getPath(), target.getPath(), false);
            fail("escaping entry extracted");
          }
        catch (IOException expected)
          {
            assertNotNull(expected.getMessage());
          }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
      }
  }
