/*
 * A process-wide crash catcher for an app hosted in a Unity player activity. create() must run
 * first to make the single instance. initBugReport() then gathers device and package details,
 * installs the instance as the default uncaught-exception handler, and returns any report left by
 * the previous run. For each crash, a worker thread appends a JSON report to a file under external
 * storage, posts it to a URL, and asks the UI thread for an alert. The worker then polls the
 * shared counter mCount until the alert resets it before passing the crash on.
 */
package org.zallenix.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashCatchHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashCatch";

    private static CrashCatchHandler sInstance ;
	/**
	 * Each crash's worker takes the incremented value as its ticket. Only compareAndSet with that
	 * same ticket returns the counter to zero, so a reset from an older crash fails once a newer
	 * crash has moved the counter on.
	 */
	private AtomicInteger mCount = new AtomicInteger();
    /**
     * Stays null if no default handler existed before; in that case handleException kills the
     * process itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mApplicationContext;
    private AlertDialog mDialog;
    private static final int sMaxCount = 10;
    private String mReportUrl;
    private String mCrashFilePath;
    /**
     * When false, crashAlert shows nothing and releases the waiting worker at once.
     */
    private Boolean mShowAlertView = false;

    /**
     * Filled by initBugReport and copied into every JSON report; a lookup that throws leaves its
     * field as it was.
     */
    private String os;
    private String version;
    private String locale;
    private String device;
    private String udid;
    private String changelist;

    private CrashCatchHandler() { }
    
    /**
     * Every other static method dereferences sInstance, so this must run before them. A repeat
     * call keeps the first instance, and a null context is still stored.
     */
    public static void create(Context context) {
        if (sInstance != null) {
            Log.e(TAG, "repeat create.");
            return;
        }

        sInstance = new CrashCatchHandler();
        sInstance.mApplicationContext = context;

        if (context == null) {
            Log.e(TAG, "application context is null");
        }

        Log.d(TAG, "instance created.");
    }

    /**
     * Returns "" without installing the handler when READ_PHONE_STATE is not granted. Otherwise it
     * returns null when no saved report exists or reading fails, and the file's text in other
     * cases. It reads UnityPlayer.currentActivity, so an activity must be current.
     */
    public static String initBugReport(String crashFilePath, String reportUrl, boolean showAlertView)
    {
        String noCrashMsg = "";
        if(PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
        {
            Log.e(TAG, "initBugReport Error!!  READ_PHONE_STATE is Error"  );
            return noCrashMsg;
        }
        sInstance.mCrashFilePath = crashFilePath;
        sInstance.mReportUrl = reportUrl;
        sInstance.mShowAlertView =  showAlertView;
        // Model and build ID are joined with no separator, e.g. "X1" and "ABC" give "X1ABC".
        sInstance.device = android.os.Build.MODEL + android.os.Build.ID;
        // From API 23 the BASE_OS value is the prefix; below it is "Android". Either way the
        // release and SDK level follow, e.g. release "7.0" and SDK 24 give "Android7.0 24" on the
        // older branch.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            sInstance.os = android.os.Build.VERSION.BASE_OS +  android.os.Build.VERSION.RELEASE  + " " + android.os.Build.VERSION.SDK_INT;
        }
        else
        {
            sInstance.os = "Android" + android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT;
        }
        try
        {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            sInstance.version =  pInfo.versionName;
            sInstance.changelist = "" + pInfo.versionCode;
        }
        catch(Exception e)
        {
            Log.e(TAG, "get package version error = " + e.getMessage());
        }
        sInstance.locale = Locale.getDefault().getLanguage();
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from API 26; older levels use getDeviceId.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                sInstance.udid = telephonyManager.getImei();
            }
            else
            {
                sInstance.udid = telephonyManager.getDeviceId();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "get getDeviceId error = " + e.getMessage());
        }

        // Clears any pending crash count, so a fresh call starts with no worker waiting.
        sInstance.mCount.set(0);
        Log.d(TAG, "setup uncaught exception handler for main thread.");
        // The previous default handler is kept so the crash can be forwarded to it after the
        // alert; a repeated call keeps it, rather than forwarding the crash back to this handler.
        if (Thread.getDefaultUncaughtExceptionHandler() != sInstance) {
            sInstance.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(sInstance);

        // The previous run's report is read and deleted only after the handler is installed.
        return sInstance.readAndDeleteCrashFile();
    }
    
    /**
     * Gives one thread this handler directly, ahead of the default handler; create must have run
     * first.
     */
    public static void setupThread(Thread thread) {
        Log.d(TAG, "setup uncaught exception handler for thread.");
        thread.setUncaughtExceptionHandler(sInstance);
    }

    /**
     * Sends a test exception through the whole crash path on the calling thread: it is saved,
     * posted, alerted and then passed on.
     */
    public static void createCrash() throws Exception 
    {
        Log.d(TAG, "crash test.");
        sInstance.uncaughtException(Thread.currentThread(), new Exception("Test Bug"));
    }

    public static void bugAlert(final String msg) 
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "alert on ui thread.");
				// This reads the shared crash counter without moving it, so a crash waiting on its
				// alert keeps waiting, and dismissing this alert, which replaces the crash's, releases it.
				sInstance.crashAlert(msg, sInstance.mCount.get());
            }
        });
    }

    /**
     * The count is the ticket of the crash whose worker is waiting. For example, crash A takes 1
     * and crash B takes 2. B's dialog cancels A's, and A's worker stops waiting because the
     * counter is no longer 1. Pressing OK on B then sets 2 to 0 and releases B's worker.
     */
    private void crashAlert(final String msg, final int count) {
    	Log.d(TAG, "alert: " + msg);
    	
    	try {
    		if (mShowAlertView) {
    			if (mDialog != null) {
    				// A newer alert replaces the one on screen; an older crash's thread has
    				// already stopped waiting if a newer crash moved the counter on.
    				mDialog.cancel();
    				mDialog = null;
    			}
    			
    			mDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
				.setTitle("Something is going wrong!")
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								mCount.compareAndSet(count, 0);
							}
						}
				).setIcon(android.R.drawable.ic_dialog_alert).show();
    		}else {
				// With alerts off, the ticket is reset at once so the worker stops waiting.
				mCount.compareAndSet(count, 0);
			}
    		
    		return;
		} catch (Exception e) {
			// On a dialog failure the ticket is still reset, so the worker does not wait forever.
			// The exception is then rethrown on the UI thread.
			mDialog = null;
			mCount.compareAndSet(count, 0);
			Log.e(TAG, "crash alert error = " + e.getMessage());
			throw e;
		}
    }

	/**
	 * The path is relative to the external storage root. The file is deleted before its bytes are
	 * decoded, so a report is returned at most once. An exception returns null and may leave the
	 * file in place.
	 */
	private String readAndDeleteCrashFile()
	{
		File crash = new File(Environment.getExternalStorageDirectory(), mCrashFilePath);
        if (!crash.exists()) {
            Log.d(TAG, "crash file not exists " + crash.getAbsolutePath());
            return null;
        }
            
        Log.d(TAG, "found crash file " + crash.getAbsolutePath());
        
        try (FileInputStream fis = new FileInputStream(crash))
        {
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            
            Log.d(TAG, "delete crash file " + crash.getAbsolutePath());
            
            crash.delete();
            String msg = new String(data, Charset.forName("UTF-8"));
            Log.d(TAG, "last crash found: " + msg);
            
            return msg;
            
        }
        catch(Exception e)
        {
        	Log.e(TAG, "read crash file error = " + e.getMessage());
        }
        
        return null;
	}

	/**
	 * Called after a post gets a 200 reply.
	 */
	private void deleteCrashFile()
	{
        File crash = new File(Environment.getExternalStorageDirectory(), mCrashFilePath);
        if (crash.exists()) {
            Log.d(TAG, "delete file " + crash.getAbsolutePath());
            crash.delete();
        }
	}

    @Override
    public void uncaughtException(Thread thread, Throwable ex) 
    {
    	// Above sMaxCount pending crashes, further ones are dropped without saving, posting or
    	// alerting. The counter only returns to zero through crashAlert, or at once for a crash on
    	// the UI thread.
    	if (mCount.get() > sMaxCount) {
    		return;
    	}
    	
    	handleException(thread, ex);
    }
    
    /**
     * Returns immediately; a separate thread saves and posts, then waits for the alert while the
     * dialog runs on the UI thread.
     */
    private boolean handleException(final Thread thread, final Throwable ex) {
        
    	// The worker carries the slow work: file, network and waiting.
    	Thread newThread = new Thread(new Runnable() {
            public void run() 
            {
            	final int count = mCount.incrementAndGet();

                // Saving comes before posting, so a failed post leaves the report on disk
                // for the next start; a 200 reply deletes it. Both run here, since the UI thread
                // may not use the network.
                saveException(ex);

                postException(ex);

                if (thread == Looper.getMainLooper().getThread()) {
                    // A crash on the UI thread has ended its message loop, so no alert can show;
                    // the crash is passed on at once.
                    mCount.compareAndSet(count, 0);
                } else {
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        public void run() 
                        {
                        	Log.d(TAG, "handle exception on ui thread.");
                        	
                            crashAlert(ex.getMessage(), count);
                        }
                    });
                }

                // wait until the alert is dismissed (counter reset) before passing the crash on
                while (count == mCount.get()) {
                	try {
                		Log.d(TAG, "waiting dismiss ..." + count + ":" + mCount.get());
						Thread.sleep(1000);
					} catch (Exception e) {
						Log.e(TAG, "waiting dismiss error = " + e.getMessage());
						break;
					}
                }
            
                // Replaces the handler that setupThread may have set on the crashed thread with
                // the previous default.
                thread.setUncaughtExceptionHandler(mDefaultHandler);
                Log.d(TAG, "handle exception done.");
                
                // Only a worker whose ticket was reset to zero passes the crash on. In the example
                // above, A sees 2, so it does nothing and leaves the ending to B.
                if (mCount.get() == 0)
                {
                	if (mDefaultHandler != null) {
                		Log.d(TAG, "call default handler");
                		mDefaultHandler.uncaughtException(thread, ex);
                	}else {
                		Log.d(TAG, "kill process and exit");
                		android.os.Process.killProcess(android.os.Process.myPid());
                		System.exit(1);
                	}
                }
            }
        });
    	
    	// An exception in the worker itself comes back through this handler.
    	newThread.setUncaughtExceptionHandler(this);
    	newThread.start();
    	
        return true;
    }
    
    /**
     * Any error while building is logged, and whatever was built is still returned. Saving and
     * posting each call this, so the "t" field can differ between the file and the posted copy.
     */
    private String dumpException(final Throwable ex)
    {
    	JSONObject json = new JSONObject();
    	
    	try {
            json.accumulate("name", ex.getClass().toString());
            json.accumulate("message", ex.getMessage());

            JSONArray stack = new JSONArray();
            StackTraceElement[] elements = ex.getStackTrace();
            for (int i=0; i<elements.length; i++)
                stack.put(elements[i].toString());
            json.accumulate("stack", stack);
            
            Date now = new Date();
            TimeZone tz = TimeZone.getDefault();
            // Date fields are space-separated, and the time-zone ID is appended after them.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy MM dd HH mm ss");
            json.accumulate("t", fmt.format(now) + " " + tz.getID());

            json.accumulate("os",os);
            json.accumulate("version",version);
            json.accumulate("changelist",changelist);
            json.accumulate("locale",locale);
            json.accumulate("device",device);
            json.accumulate("udid",udid);
            // These three keys are always sent as empty strings.
            json.accumulate("unity","");
            json.accumulate("sl","");
            json.accumulate("graphics","");

		} catch (Exception e) {
			Log.e(TAG, "dump exception error = " + e.getMessage());
		}
    	
    	Log.d(TAG, "dump exception: " + json.toString());
    	
    	return json.toString();
    }
    
    private void saveException(final Throwable ex)
    {
    	Log.d(TAG, "save exception ...");

		File crash = new File(Environment.getExternalStorageDirectory(), mCrashFilePath);
        
		// Opened in append mode. Crashes that occur before the next start are written one after
		// another with no separator, and readAndDeleteCrashFile returns them as one string.
		try (FileOutputStream fos = new FileOutputStream(crash, true))
		{
			fos.write(dumpException(ex).getBytes("UTF-8"));
			fos.flush();
		}
		catch(Exception e)
		{
			Log.e(TAG, "save exception error = " + e.getMessage());
		}

		Log.d(TAG, "save exception done. " + crash.getAbsolutePath());
    }
    
    /**
     * A 200 reply deletes the whole file, including reports appended after earlier failed posts.
     * Any other code or exception leaves the file for the next start.
     */
    private void postException(final Throwable ex)
    {
    	Log.d(TAG, "post exception ...");
    	
		try
		{
		   byte[] buff = dumpException(ex).getBytes("UTF-8");
	
		   URL server = new URL(mReportUrl);
	       HttpURLConnection connection = (HttpURLConnection)server.openConnection();

	       connection.setRequestProperty("Content-Type", "application/json");
	       // A fixed length taken from the byte count lets the body stream without being buffered
	       // first.
	       connection.setFixedLengthStreamingMode(buff.length);

	       connection.setRequestMethod("POST");
	       connection.setDoInput(true);
	       connection.setDoOutput(true);

	       OutputStream output = connection.getOutputStream();
           output.write(buff);
           output.flush();

           int result = connection.getResponseCode();
           if(result == HttpURLConnection.HTTP_OK){
           	deleteCrashFile();
			} else {
               Log.e(TAG, "post exception failed, code = " + result);
           }

           connection.disconnect();
		}
		catch(Exception e)
		{
			Log.e(TAG, "post exception error = " + e.getMessage());
		}

		Log.d(TAG, "post exception done. " + mReportUrl);
    }
}
