/*
 * Shows LoaderActivity's boot callbacks as lines in a single TextView that makes up the whole
 * screen: the package being loaded, the count of failed internet checks, whether launch happened,
 * and a missing package, which is also passed to onMonitorLog.
 */
package com.ph.bittelasia.packages;

import android.os.Bundle;
import android.widget.TextView;

import com.ph.bittelasia.packages.Core.Model.AppPackageLoadSetting;
import com.ph.bittelasia.packages.Core.View.Activity.LoaderActivity;

/**
 * The app's start: LoaderActivity does the boot, this shows its callbacks in one TextView.
 */
public class MainActivity extends LoaderActivity {
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
    }

    /**
     * Callbacks can come from other threads, so the append is run on the UI thread; each line ends
     * with a newline, which the tests compare exactly, as in "Loading
     * com.example.player\nLaunched\n".
     */
    private void show(final String line) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.append(line + "\n");
            }
        });
    }

    @Override
    public void onPackageLoadSetting(AppPackageLoadSetting setting) {
        show("Loading " + setting.getPackage_name());
    }

    @Override
    public void getCounter(int counter) {
        show("Failed internet checks: " + counter);
    }

    @Override
    public void isLaunched(boolean isLaunched) {
        show(isLaunched ? "Launched" : "Not launched");
    }

    @Override
    public void onNoPackageInstalled(String packageName) {
        String message = packageName + " is not installed";
        show(message);
        // With true the message goes into the log file as an error entry; the tests look for
        // "/E/<package> is not installed" there.
        onMonitorLog(message, true);
    }
}
