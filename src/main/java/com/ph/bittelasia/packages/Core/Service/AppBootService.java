/*
 * Watches the foreground app on a timer and broadcasts whether a requested package is the one on
 * screen. A start command supplies the package name and an optional stop flag. The name is first
 * checked against the installed applications, which also rewrites a text listing of launchable
 * apps, and an unknown name produces a NO_PACKAGE broadcast instead of a schedule. Every 10
 * seconds the timer task sorts the top task's package into stalkList (non-system apps and this
 * app) or nonStalkList (other system apps). It then broadcasts an open/close status with Wi-Fi
 * signal strength and network availability, or a BACK_KEY broadcast when stalkList is empty.
 * onCreate must build both lists before the first tick, and the shared isStop flag, set from a
 * start command or onDestroy, makes the next tick cancel its own timer.
 */
package com.ph.bittelasia.packages.Core.Service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ph.bittelasia.packages.Core.Control.AppReporting;
import com.ph.bittelasia.packages.Core.Control.AppTextFileConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class AppBootService extends BittelAsiaService {
    private View mChatHeadView;
    /**
     * Both lists are filled and emptied only inside the timer task: stalkList takes non-system
     * packages plus this app's own package, and nonStalkList takes every other system package.
     */
    private ArrayList<String> stalkList,nonStalkList;
    private Timer timer;
    private TimerTask timerTask;
    private WindowManager mWindowManager;
    /**
     * TAG_CLOSE and TAG_OPEN are the two values sent as the "status" extra of the
     * SUCCESSFULLY_LOADED broadcast.
     */
    public static final String TAG_CLOSE = "close";
    public static final String TAG_OPEN = "open";
    public static final String TAG_PACKAGE_FILENAME = "installed_packages.txt";
    /**
     * The same key is read from the start intent and written into the SUCCESSFULLY_LOADED and
     * NO_PACKAGE broadcasts.
     */
    public static final String TAG_PACKAGE_TO_MONITOR = "package_to_monitor";
    private String packageName;
    /**
     * Recomputed on every tick that finds a stalkList entry, and written only from the timer
     * thread.
     */
    private String status;
    /**
     * Read by the timer task on each tick; when it is true, the task cancels the schedule from
     * inside itself.
     */
    private boolean isStop;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Appending "" turns a missing extra into the text "null", so packageName is never
            // null. isPackageInstalled then looks for an installed package named "null".
            packageName = intent.getStringExtra(TAG_PACKAGE_TO_MONITOR)+"";
            // A missing extra gives false, so the schedule starts unless the sender asks to stop.
            isStop = intent.getBooleanExtra("stop_service",false);
            /**
             * Check whether a specific package is installed in the device
             */
            if (isPackageInstalled(packageName)){
                // Each start command cancels the earlier timer and replaces the timer and timerTask
                // fields, so one schedule runs at a time and onDestroy cancels it.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                // run() executes on the Timer's own background thread, not the main thread, so the
                // broadcasts below are sent from there.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!isStop){
                            try{
                                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
                                // getRunningTasks(1) returns at most the top task, so the inner
                                // loop below handles one entry at most.
                                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

                                String tag = "bittel_service";
                                Log.i(tag,"*************************************************************");
                                // A task is classified only when its base package equals the name
                                // of a running process, so a task whose process name differs from
                                // its package is skipped.
                                for(int i = 0; i < runningProcesses.size(); i++){
                                    for (ActivityManager.RunningTaskInfo id : taskInfo) {
                                        try {
                                            PackageManager pm = getPackageManager();
                                            ApplicationInfo ai = pm.getApplicationInfo( id.baseActivity.getPackageName(), 0);
                                            if (id.baseActivity.getPackageName().equals(runningProcesses.get(i).processName)) {
                                                // Example: the monitored package on top, not a
                                                // system app, goes into stalkList, and a system
                                                // launcher on top goes into nonStalkList. This app's
                                                // own package always goes into stalkList, even when
                                                // it is flagged as system.
                                                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !getPackageName().equals(id.baseActivity.getPackageName()))
                                                    nonStalkList.add(id.baseActivity.getPackageName());
                                                else
                                                    stalkList.add(id.baseActivity.getPackageName());
                                            }
                                        }
                                        catch (Exception e){
                                            // A failed lookup is printed and the remaining entries
                                            // are still checked; an example is the
                                            // NameNotFoundException that getApplicationInfo throws
                                            // for a package that is gone.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (stalkList.size() > 0){
                                    // Status starts as close and flips to open only when an entry
                                    // equals packageName. With stalkList holding the monitored
                                    // package the result is open; with another user app on top it
                                    // stays close.
                                    status = TAG_CLOSE;

                                    for (int i = 0 ; i < stalkList.size(); i++){
                                        if (stalkList.get(i).equals(packageName)){
                                            status = TAG_OPEN;
                                        }
                                    }

                                    // Signal strength and connectivity are fetched only when a
                                    // status broadcast is about to go out.
                                    int result = AppReporting.getWiFiSignalStrength(AppBootService.this,tag);
                                    boolean hasInternet = AppReporting.isNetworkAvailable(AppBootService.this,tag);

                                    Intent intent = new Intent("android.intent.action.SUCCESSFULLY_LOADED");
                                    intent.putExtra("status",status);
                                    intent.putExtra("signalStrength",result);
                                    intent.putExtra("hasInternet",hasInternet);
                                    intent.putExtra(TAG_PACKAGE_TO_MONITOR,packageName);
                                    sendBroadcast(intent);


                                    // Clearing after the broadcast lets the next tick start from
                                    // an empty list.
                                    stalkList.clear();
                                }
                                else {
                                    // nonStalkList is cleared only on this branch, so its entries
                                    // are logged and dropped only on ticks where stalkList is
                                    // empty.
                                    if (nonStalkList.size() > 0)
                                        for (String name: nonStalkList)
                                            Log.e(tag,"This is not an error: "+name);

                                    // An empty stalkList means the top task was another system
                                    // app, or no task matched a process, so BACK_KEY is sent
                                    // instead of a status.
                                    sendBroadcast(new Intent("android.intent.action.BACK_KEY"));

                                    nonStalkList.clear();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Cancelling both the timer and this task ends the schedule from its
                            // own thread, so no further ticks run.
                            timer.cancel();
                            cancel();
                        }
                    }
                };
                // The first run comes after 100 ms, then every 10,000 ms. At a fixed rate, a run
                // that starts late is followed by quicker ones to keep the average period.
                timer.scheduleAtFixedRate(timerTask,100,10000);
            }
            else {
                // No schedule is created here, and a timer from an earlier start command keeps
                // running.
                Intent intent_ = new Intent("android.intent.action.NO_PACKAGE");
                intent_.putExtra(TAG_PACKAGE_TO_MONITOR,packageName);
                sendBroadcast(intent_);
            }

            Log.i("bittel_service","@onStartCommand");
        }catch (Exception e){
            // Any exception in this method is passed to AppReporting.bugReport, and the start
            // command still returns normally.
            AppReporting.bugReport(this,e,"bittel_service","@onStartCommand");
        }

        // The result of the BittelAsiaService superclass is returned unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through start commands.
        return null;
    }

    @SuppressLint({"InflateParams", "RtlHardcoded", "ClickableViewAccessibility"})
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The lists are created here because onCreate runs before the first onStartCommand,
            // and the timer task uses both without null checks.
            stalkList = new ArrayList<>();
            nonStalkList = new ArrayList<>();
        }
        catch (Exception e){
            AppReporting.bugReport(this,e,"bittel_service","@onCreate");
        }
    }

    @Override
    public void onDestroy() {
        try{
            // Nothing is canceled when no start command found the package. isStop is set as well
            // as canceling both objects, so a task run that reads the flag afterwards also stops.
            if (timer != null && timerTask != null){
                isStop = true;
                timer.cancel();
                timerTask.cancel();
            }

            if (mChatHeadView != null)
                mWindowManager.removeView(mChatHeadView);

            Log.i("bittel_service","@onDestroy");
        }catch (Exception e){
            AppReporting.bugReport(this,e,"bittel_service","@onDestroy");
        }

        super.onDestroy();
    }

    /**
     * Returns true when an installed application has exactly the given non-empty package name. As
     * a side effect it writes a label-and-package listing of every launchable app to
     * TAG_PACKAGE_FILENAME through AppTextFileConnection.
     */
    public boolean isPackageInstalled(String packagename) {
        boolean isFound = false;

        try {
            PackageManager pm = getPackageManager();

            StringBuilder sb = new StringBuilder();
            sb.append("Installed Packages\n");


            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                // The length check means an empty name is never found. The scan continues after a
                // match because the listing still needs every app.
                if (packageInfo.packageName.equals(packagename) && packagename.length() > 0)
                    isFound = true;

                // Only apps with a launch intent enter the listing, but the match above checks
                // every installed app, including ones without a launcher entry.
                if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    sb.append("\n").append(pm.getApplicationLabel(packageInfo).toString());
                    sb.append("\t\t\t\t").append(packageInfo.packageName);
                }
            }

            // The listing is written on every call, found or not; the final true is passed as
            // given to AppTextFileConnection.writeFromFileDir.
            AppTextFileConnection.writeFromFileDir(this,TAG_PACKAGE_FILENAME,sb.toString(),true);
        }
        catch (Exception e){
            // On an exception the method returns whatever isFound held by then, so a failure
            // before the loop gives false.
            AppReporting.bugReport(this,e,"bittel_service","@isPackageInstalled");
        }

        // return result
        return isFound;
    }
}
