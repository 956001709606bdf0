/*
 * Checks setting a track as the ringtone, notification sound or alarm from the screen's context
 * menu, including both permission steps. The first is the write-settings grant, asked for through
 * a dialog and the system settings screen; the second is the storage permission. Host.select picks
 * the menu entry. Results are read back as the default sound through RingtoneManager and the
 * content resolver. Refusals show up as toasts, as a local error broadcast from
 * SetRingtoneService, or as the screen's pending fields reset to -1.
 */
package quavonix.islamic.radio.ws;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Host host;
    private Audio536214 activity;

    @Before
    public void openScreen() {
        host = new Host();
        activity = host.launch().get();
    }

    private void mayWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED is what
        // makes the screen see it as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        host.settle();
    }

    /**
     * Answers the app's permission request as the user would, and returns its request code.
     */
    private int answerPermissionRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // The grant is made in the shadow before the callback, so a permission check inside
            // the callback agrees with the result passed to it.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.settle();
        return request.requestCode;
    }

    /**
     * The length of the default sound of a type, read back through the media store; -1: none.
     */
    private long defaultSoundLength(int type) throws IOException {
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return -1;
        }
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // Reads the whole sound so that its length can be compared with the expected file
            // size.
            return in.readAllBytes().length;
        }
    }

    @Test
    public void theAssetBecomesTheRingtoneAfterBothPermissions() throws IOException {
        mayWriteSettings(false);
        // Writing settings is not allowed, so the first response is the dialog asking for it.
        host.select(activity, 1, 0);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings screen is opened for a result with request code 50.
        assertEquals(50, settings.requestCode);
        mayWriteSettings(true);
        // The result comes back after the op is allowed, so the screen goes on to the storage
        // request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        // The storage request code equals the first select argument, both here and in the next
        // test (1 and 3).
        assertEquals(1, answerPermissionRequest(true));

        assertEquals(16044, defaultSoundLength(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theRemoteFileBecomesTheNotificationSoundOrTheAlarmAfterTheRationale() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        // With storage already granted, no prompt appears and the sound is set at once.
        host.select(activity, 2, 1);
        assertEquals(24044, defaultSoundLength(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, a dialog explains the request before the permission prompt.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.select(activity, 3, 1);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, answerPermissionRequest(true));
        assertEquals(24044, defaultSoundLength(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void whatCannotBeASoundIsRefusedWithItsReason() {
        shadowOf(host.app).grantPermissions(STORAGE);
        host.select(activity, 3, 2);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.select(activity, 2, 0);
        assertEquals("Storage is not available, so the notification sound cannot be set.", ShadowToast.getTextOfLatestToast());
        // Storage is remounted so the later steps are not refused for the same reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the ringtone entry is left out of the menu; selecting it anyway is
        // refused with a toast, and no service is started.
        assertFalse(Host.contextGroups(activity, 0).contains(1));
        host.select(activity, 1, 0);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());

        java.util.List<String> errors = new java.util.ArrayList<String>();
        android.content.IntentFilter filter = new android.content.IntentFilter("quavonix.islamic.radio.ws.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getAction());
            }
        }, filter);
        ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getItem(1).uri = "http://localhost:8765/missing.wav";
        // The row's uri was changed in place on the shown playlist, so this selection fetches a
        // file that is not there.
        host.select(activity, 2, 1);
        // The failed fetch ends in a single error broadcast.
        assertEquals(1, errors.size());
    }

    @Test
    public void decliningAPermissionLeavesNothingPending() throws IOException {
        mayWriteSettings(false);
        host.select(activity, 2, 0);
        // Declining the settings dialog clears the pending track.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingTrackIndex"));

        mayWriteSettings(true);
        host.select(activity, 2, 0);
        // Settings are allowed but storage is denied: the pending type is cleared, nothing starts,
        // and no notification sound gets set.
        answerPermissionRequest(false);
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingRingtoneType"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(-1, defaultSoundLength(RingtoneManager.TYPE_NOTIFICATION));
    }
}
