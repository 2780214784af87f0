/*
 * Checks that the ringtone-setting jobs started from the main screen store a chosen tone as the
 * ringtone, notification or alarm sound, and that they refuse with a toast when they cannot. Each
 * test starts from an activity launched by Host with storage permission granted and external
 * storage mounted. A Broadcasts recorder listens for the service's RINGTONE_SET and ERROR actions,
 * so each test can count what the service reported. canWriteSettings flips the WRITE_SETTINGS
 * app-op, which is how the permission dialog path is reached and then satisfied.
 */
package com.valnetra.dizi.hercai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    private static final String SET = "com.example.dizi.hercai.SetRingtoneService.";
    private Host host;
    /**
     * Collects broadcasts with either of the two SET actions in arrival order; last(...) gives
     * null when none with that action arrived.
     */
    private TestSupport.Broadcasts seen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.launch(null);
        seen = new TestSupport.Broadcasts(SET + "RINGTONE_SET", SET + "ERROR");
        // Storage permission and a mounted volume are the baseline that lets a set succeed;
        // refusalsSayWhy unmounts storage to reach the storage refusal.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package, which is what
     * Settings.System.canWrite reads; MODE_ERRORED makes it report false.
     */
    private void canWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsEachKindOfSound() throws Exception {
        canWriteSettings(true);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            // The first argument i+1 is paired with types[i], columns[i] and folders[i], so the
            // three arrays must keep the order ringtone, notification, alarm.
            host.select(i + 1, 0);
            // caught.get(i) works only because each earlier pass added exactly one broadcast.
            assertEquals(SET + "RINGTONE_SET", seen.caught.get(i).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (Cursor row = host.app.getContentResolver().query(sound, new String[] {
                    MediaStore.MediaColumns.RELATIVE_PATH, columns[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // The stored sound must sit under the standard folder for its kind, and the
                // matching IS_ flag column must be 1.
                assertTrue(row.getString(0).startsWith(folders[i]));
                assertEquals(1, row.getInt(1));
            }
            try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
                // The stored sound must be a full copy of the bundled tone; available() on the
                // content stream is compared with the asset's length.
                assertEquals(host.app.getAssets().openFd("tone_a440.ogg").getLength(), copy.available());
            }
        }
    }

    @Test
    public void asksForWriteSettingsThenGoesOn() throws Exception {
        canWriteSettings(false);
        // Confirms the app-op change took effect before the dialog path is tested.
        assertTrue(!Settings.System.canWrite(host.app));
        host.select(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog must open the system write-settings screen for result, aimed at the
        // app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent settings = shadowOf(host.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.example.dizi.hercai", settings.getDataString());
        canWriteSettings(true);
        // The permission is granted before the result is delivered, so the pending set can finish
        // when it arrives.
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals(SET + "RINGTONE_SET", seen.last("RINGTONE_SET").getAction());

        // Second half: declining the dialog must drop the pending job.
        canWriteSettings(false);
        host.select(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        canWriteSettings(true);
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        // Only the broadcast from the first half is present, so a result arriving after a refusal
        // sets nothing and sends no ERROR either.
        assertEquals(1, seen.caught.size());
    }

    @Test
    public void refusalsSayWhy() throws Exception {
        canWriteSettings(true);
        // The toast names the sound kind, here the notification sound for a first argument of 2,
        // matching the first test's order.
        host.select(2, 2);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.select(3, 0);
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type of NONE is the device state that triggers the ringtone-on-wifi refusal.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.select(1, 0);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three refusals may have set a sound.
        assertNull(seen.last("RINGTONE_SET"));
    }
}
