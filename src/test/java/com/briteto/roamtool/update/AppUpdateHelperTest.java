/*
 * Feeds hand-built Play install-state broadcasts to an AppUpdateHelper and checks which listener
 * calls they turn into. After the broadcasts it checks the helper's activity-result handling. It
 * ends by checking that onDestroy stops any further delivery. Every call is appended to one
 * ordered log, which is compared as a whole, so both missing and extra calls fail the test.
 */
package com.briteto.roamtool.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.install.model.InstallStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateHelperTest {
    /**
     * The ordered log of listener calls, shared by all the anonymous callbacks.
     */
    private final List<String> seen = new ArrayList<>();
    private Activity activity;

    /** Play's install-state broadcasts, as the update library receives them. */
    private void playReports(int status, long done, long total, int errorCode) {
        // Each broadcast carries the activity's own package name together with the status, the
        // byte counts and the error code as intent extras.
        Intent intent = new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", activity.getPackageName())
                .putExtra("install.status", status)
                .putExtra("bytes.downloaded", done)
                .putExtra("total.bytes.to.download", total)
                .putExtra("error.code", errorCode);
        activity.sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so idling here delivers it before the
        // next report is sent.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installStatesAndAFailedFlowReachTheListenerUntilDestroyed() {
        // A single test: the update library keeps its listener registry, and with it the
        // receiver's context, for the whole process.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateHelper helper = new AppUpdateHelper(activity, new AppUpdateHelper.OnUpdateStatusListener() {
            public void onUpdateAvailable(boolean allowFlexible) { seen.add("available " + allowFlexible); }
            public void onDownloading(int progress) { seen.add("downloading " + progress); }
            public void onDownloadCompleted() { seen.add("downloaded"); }
            public void onInstallCompleted() { seen.add("installed"); }
            public void onUpdateFailed(String error) { seen.add(error); }
        });
        // 5,000,000 of 20,000,000 bytes gives 25 percent, which is reported as "downloading 25".
        playReports(InstallStatus.DOWNLOADING, 5_000_000L, 20_000_000L, 0);
        // INSTALLING has no counterpart in the expected log, so the helper must pass it over
        // silently.
        playReports(InstallStatus.INSTALLING, 0, 0, 0);
        playReports(InstallStatus.DOWNLOADED, 0, 0, 0);
        playReports(InstallStatus.INSTALLED, 0, 0, 0);
        playReports(InstallStatus.FAILED, 0, 0, -6);
        // only a declined flow of its own request code is reported
        helper.onActivityResult(1001, Activity.RESULT_OK, null);
        helper.onActivityResult(7, Activity.RESULT_CANCELED, null);
        helper.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("downloading 25", "downloaded", "installed",
                "Install failed, error code: -6", "User canceled or update failed"), seen);

        seen.clear();
        helper.onDestroy();
        // After onDestroy the same DOWNLOADED report that produced "downloaded" earlier must reach
        // no one.
        playReports(InstallStatus.DOWNLOADED, 0, 0, 0);
        assertTrue(seen.isEmpty());
    }
}
