/*
 * Runs every player screen through the jobs a user does with it, once per screen class. Each test
 * builds the activity named by the parameter and lets AppHost run the app's services in process
 * after each action. The helpers click views, pick options or long-press menu entries, and then
 * call host.runServices so that service work and broadcasts land before any assertion. Sharing,
 * track info and ringtone flows are checked through the dialogs, toasts and started intents that
 * Robolectric's shadows record. The recreation tests confirm that dialogs, lookups and track state
 * come back after the screen is rebuilt.
 */
package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** The jobs of each player screen, opened as the launcher opens it, with the app's services run in process. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Prefix for the app's action, extra, broadcast and permission names, and for the screen class
     * names.
     */
    private static final String P = "com.pritetix.mihrajanatecha3if.";
    /** Rows as the screens list them after expansion. */
    private static final int INTRO = 0, OUTRO = 1, REMOTE = 2, LIVE = 3;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each one-element array is a parameter set holding a screen's simple class name. launch()
        // turns it into the full class name, and the saved playlist's file name is built from it
        // as well.
        return Arrays.asList(new Object[][] {{"Audio171503"}, {"Audio171510"}, {"Audio171513"}, {"Audio171516"}});
    }

    private final String screen;
    /**
     * Created per test in open() and closed in close(), so each test gets its own host.
     */
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        launch();
    }

    @After
    public void close() {
        host.close();
    }

    private void launch() throws Exception {
        // asSubclass throws at once if the name is not an Activity. setup() brings the screen to
        // resumed, and runServices then lets any service it started answer.
        controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.runServices();
    }

    private ViewGroup rows() {
        // The recycler's first child holds one view per row, so its child count is the number of
        // rows shown.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.runServices();
    }

    /** Picks an entry of a row's long-press menu, as the screen builds it. */
    private boolean rowMenu(int row, int group) throws Exception {
        // A real ContextMenuBuilder is filled by the screen's own onCreateContextMenu for that
        // row. The entry is then found by group id. A false result means no entry in the menu has
        // that group.
        Menu menu = frameworkMenu("ContextMenuBuilder");
        ((PlaylistAdapter.ContextMenuCreator) activity).onCreateContextMenu((ContextMenu) menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.runServices();
                return true;
            }
        }
        return false;
    }

    /** A menu of the framework's own kind (com.android.internal.view.menu), as the window would build it. */
    private Menu frameworkMenu(String type) throws Exception {
        // The class is internal to the framework, so it is reached by name. Its constructor takes
        // only a Context, and the activity is passed as that Context.
        return (Menu) Class.forName("com.android.internal.view.menu." + type).getConstructor(android.content.Context.class)
                .newInstance(activity);
    }

    @Test
    public void listIsExpandedSavedAndLoadedAgain() throws Exception {
        // Six rows show that the list was expanded on first open. The file in the app's files
        // directory shows that it was also saved.
        assertEquals(6, rows().getChildCount());
        assertEquals("Episode 2", ((TextView) rows().getChildAt(5).findViewById(R.id.row_title)).getText().toString());
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").isFile());

        // The first screen is torn down, the recorded broadcasts are cleared and the media host is
        // stopped. After that, the LOADED broadcast must come from the relaunched screen reading
        // its saved file.
        controller.pause().stop().destroy();
        host.app.clearBroadcastIntents();
        host.media.stop();
        launch();
        assertNotNull(host.lastBroadcast(P + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(6, rows().getChildCount());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        // The action bar must show Up. Choosing home then starts the launcher and finishes this
        // screen.
        assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsPlayPauseMoveSeekAndStop() throws Exception {
        // Only receivers whose filter has the state action are checked for the playback
        // permission. Receivers for other actions are not checked.
        for (ShadowApplication.Wrapper receiver : host.app.getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(P + "broadcast.STATE_CHANGED")) {
                // only senders that hold the app's signature permission reach the screen
                assertEquals(P + "permission.PLAYBACK_BROADCAST", receiver.broadcastPermission);
            }
        }
        // Tapping the Outro row starts it. The seek bar's maximum must then equal
        // AppHost.TRACK_MS, and the pause button must show.
        rows().getChildAt(OUTRO).performClick();
        host.runServices();
        assertEquals("Outro", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // While paused, play shows instead of pause. The current time blinks, so its visibility
        // must differ after 600 ms of looper time.
        click(R.id.pause);
        assertTrue(host.service(AudioService.class).isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue("the time blinks", time.getVisibility() != before);

        // Next from Outro, row 1, reaches the remote row, 2, and prev comes back to row 1.
        click(R.id.next);
        assertEquals("Remote song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Outro", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 61000 ms
        // goes out as a seek broadcast and is shown as 1:01, which is 61 seconds.
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.runServices();
        assertEquals(61000, host.lastBroadcast(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals("1:01", text(R.id.time_current));

        // Stop from the options menu resets the shown time to 0:00.
        menu(R.id.stop);
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleToastAndCheckTheMenu() throws Exception {
        // Shuffle toggles on, then off. Repeat goes from off to one track to all, and a third tap
        // returns it to off. Each step has its own toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // A real MenuBuilder keeps the checked state that onPrepareOptionsMenu sets, so it can be
        // read back. After two repeat taps, repeat all and shuffle off must be the checked items.
        Menu menu = frameworkMenu("MenuBuilder");
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        Menu menu = frameworkMenu("MenuBuilder");
        activity.onCreateOptionsMenu(menu);
        // Selecting refresh puts a spinner in the item's action view until the expansion finishes.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        // Broadcasts are cleared first, so an EXPANDED broadcast found afterwards must come from
        // this refresh. The spinner must then be gone.
        host.app.clearBroadcastIntents();
        host.runServices();
        assertNotNull(host.lastBroadcast(P + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(6, rows().getChildCount());
    }

    @Test
    public void sharesTheTrackNowPlayingAndARow() throws Exception {
        // Sharing while the live row plays must name it and include its stream address. Sharing
        // the Intro row through its group 4 entry must include the title but not the bundled file
        // name.
        rows().getChildAt(LIVE).performClick();
        host.runServices();
        menu(R.id.share);
        String shared = sharedText();
        assertTrue(shared, shared.startsWith("Listening to Live radio"));
        assertTrue(shared, shared.contains("http://127.0.0.1:18765/live"));

        assertTrue(rowMenu(INTRO, 4));
        shared = sharedText();
        assertTrue(shared, shared.contains("Intro"));
        assertFalse(shared, shared.contains("intro.wav"));
    }

    private String sharedText() {
        // The share may arrive wrapped in a chooser. In that case the SEND intent is taken from
        // the chooser's EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Grants or refuses the app's right to change system settings. */
    private void allowWriteSettings(boolean allowed) {
        // Write settings is an app op, so the shadow AppOpsManager's mode for this uid and package
        // decides it. A refusal is set as MODE_ERRORED.
        Shadows.shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private TextView infoView(int id) {
        // Looks in whichever dialog was shown last. The tests below wait until that dialog is an
        // AlertDialog before they read from it.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Group 6 opens track info. host.until keeps running work until the status view is
        // visible, because the lookup finishes later than the menu pick.
        assertTrue(rowMenu(LIVE, 6));
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && infoView(R.id.shoutcast_text) != null
                && infoView(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
        String status = infoView(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(infoView(R.id.title_text).getText().toString().contains("Morning mix"));
    }

    @Test
    public void trackInfoOfABundledFileShowsItsTags() throws Exception {
        // host set-up: the retriever's shadow answers the bundled files with these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // Both tags are attached to the one source name that the descriptor transform gives every
        // bundled file. Album has no tag, so its view must be GONE.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Northwind Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        assertTrue(rowMenu(INTRO, 6));
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && infoView(R.id.artist_text) != null
                && "Northwind Band".contentEquals(infoView(R.id.artist_text).getText()));
        assertEquals("2017", infoView(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoView(R.id.album_text).getVisibility());
        assertEquals("Intro", infoView(R.id.title_text).getText().toString());
    }

    @Test
    public void aFailedLookupClosesTheProgressDialog() throws Exception {
        // With the media host stopped, the lookup of the live row fails. The progress dialog, id
        // 3, must still be removed, and the status view hidden.
        host.media.stop();
        assertTrue(rowMenu(LIVE, 6));
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // the progress dialog (3) is removed; Robolectric's removeDialog drops it without dismissing
        assertNull(Shadows.shadowOf(activity).getDialogById(3));
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void recreationDuringABundledFileLookupLooksItUpAgain() throws Exception {
        // An executor that drops its task keeps the first lookup from ever finishing, so the
        // recreation happens in the middle of a lookup. The default executor is restored before
        // recreate so that the new screen's lookup can run.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { }); // the first lookup is still running
        assertTrue(rowMenu(INTRO, 6));
        ShadowPausedAsyncTask.overrideExecutor(null);

        controller.recreate();
        activity = controller.get();
        // the framework shows the saved progress dialog again; Robolectric's dialogs are not saved
        activity.showDialog(3);
        // An info dialog titled Intro proves that the recreated screen started a new lookup.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && infoView(R.id.title_text) != null
                && "Intro".contentEquals(infoView(R.id.title_text).getText()));
    }

    @Test
    public void setsANotificationSoundAfterThePermissionSteps() throws Exception {
        // With the op refused, confirming the group 2 dialog sends the user to the system
        // write-settings screen for a result. Once the op is allowed and that result arrives,
        // storage permission is requested. Granting it lets the service set the notification sound
        // to a media store uri and broadcast RINGTONE_SET.
        allowWriteSettings(false);
        assertTrue(rowMenu(OUTRO, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runServices();
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        Shadows.shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        host.app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(Shadows.shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runServices();

        assertNotNull(host.lastBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
        String sound = Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        assertTrue(sound, sound.startsWith("content://media/"));
    }

    @Test
    public void refusesALiveStreamAndARingtoneWithoutTelephony() throws Exception {
        allowWriteSettings(true);
        host.app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live row is refused with a toast. Next, telephony is removed, both as a
        // feature and as a phone type, and the group 1 ringtone pick is also refused with a toast.
        // No RINGTONE_SET broadcast must be sent.
        assertTrue(rowMenu(LIVE, 3));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        Shadows.shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        Shadows.shadowOf((android.telephony.TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        RoboMenuItem ringtone = new RoboMenuItem(OUTRO);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device can't ring: no telephony", ShadowToast.getTextOfLatestToast());
        assertNull(host.lastBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        // The screen is recreated while Outro plays and the live row's info dialog is showing.
        // Afterwards the track title, the dialog and its status text must all be back.
        rows().getChildAt(OUTRO).performClick();
        host.runServices();
        assertTrue(rowMenu(LIVE, 6));
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && infoView(R.id.shoutcast_text) != null
                && ShadowDialog.getLatestDialog().isShowing());

        controller.recreate();
        activity = controller.get();
        host.runServices();
        assertEquals("Outro", text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
    }
}
