/*
 * Shared JUnit tests that every playlist screen runs through ScreenRule; each subclass supplies
 * the screen class, its title, row titles, asset folder, first asset and descriptions array. Each
 * test launches the screen and drives it the way a user would, through views, the options menu and
 * row context menus. It then waits with screen.until before asserting, so main-looper and service
 * work has settled first. Track info uses managed dialog 2, with dialog 3 as its progress dialog
 * while data is fetched. The remote and live rows are served under StreamServerRule.BASE.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What every screen does, through the screen as the app joins it; each screen's test gives
 * what differs.
 */
public abstract class ScreenTest<A extends AndromoActivity> {
    /**
     * Group ids of the row context menu entries; contextMenu picks an entry only by getGroupId, so
     * these values must match the groups the screen assigns.
     */
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;

    /**
     * Built while this superclass initialises, before any subclass field is set, so screenClass()
     * must return a constant rather than read a subclass field.
     */
    @Rule
    public final ScreenRule<A> screen = new ScreenRule<>(screenClass());

    abstract Class<A> screenClass();

    /**
     * Compared with the activity's getTitle() once the screen has launched.
     */
    abstract String title();

    /**
     * Titles of the rows: two assets, a remote file, a live stream, then any expanded tracks.
     */
    abstract String[] rowTitles();

    /**
     * Assets folder of the playlist.
     */
    abstract String folder();

    /**
     * Resolved as folder() + "/" + firstAsset() against the app's assets; it is also the display
     * name expected when row 0 is saved as a sound.
     */
    abstract String firstAsset();

    /**
     * Four rows are fixed (two assets, a remote file, a live stream), so more titles means tracks
     * were expanded; for example six titles gives true, and the refresh test then expects a
     * refresh menu item.
     */
    boolean expandable() {
        return rowTitles().length > 4;
    }

    /**
     * Looked up again on every call because controller.recreate() replaces the activity, so a
     * reference kept from before a rotation would be stale.
     */
    A activity() {
        return screen.controller.get();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * After the click, screen.until is given a condition that already holds, so the work it runs
     * before its first check gets done before the caller asserts.
     */
    void click(int id) throws InterruptedException {
        activity().findViewById(id).performClick();
        screen.until(() -> true);
    }

    void menu(int id) throws InterruptedException {
        shadowOf(activity()).clickMenuItem(id);
        screen.until(() -> true);
    }

    /**
     * Long-presses a row and picks the entry of that group from its context menu.
     */
    void contextMenu(int position, int group) throws InterruptedException {
        // A fresh menu is filled by the row itself, just as a long-press would fill it, without
        // simulating the gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        screen.row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // If several items share the group, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no context entry " + group, chosen);
        // Calls the activity's handler directly and does not wait; callers wait or assert on
        // toasts and dialogs themselves.
        activity().onContextItemSelected(chosen);
    }

    void play(int position) throws InterruptedException {
        screen.row(position).performClick();
        // Waiting on both the playing state and the shown title keeps a later step from seeing the
        // track that was playing before.
        screen.until(() -> screen.audioService.isPlaying() && rowTitles()[position].equals(text(R.id.track_title)));
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        // A fresh launch shows every row in order, the "No track" placeholder, play but not pause,
        // and no ad layout.
        screen.launch();
        assertEquals(title(), activity().getTitle().toString());
        assertEquals(rowTitles().length, screen.rows());
        for (int i = 0; i < rowTitles().length; i++) {
            assertEquals(rowTitles()[i], ((TextView) screen.row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(View.GONE, activity().findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        screen.launch();
        play(1);
        assertTrue(visible(R.id.pause));
        // Row 1's track is expected to last three seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(screen.row(1).isActivated());

        click(R.id.pause);
        screen.until(() -> screen.audioService.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        screen.until(() -> screen.audioService.isPlaying());

        // In the default mode next goes from row 1 to row 2 and prev goes back, so the order
        // follows the rows.
        click(R.id.next);
        screen.until(() -> rowTitles()[2].equals(text(R.id.track_title)));
        click(R.id.prev);
        screen.until(() -> rowTitles()[1].equals(text(R.id.track_title)));

        SeekBar seekBar = activity().findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. A position
        // of 1500 ms shows as "0:01", so the time is shown in whole seconds rounded down.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        screen.until(() -> true);
        assertEquals(1500, screen.audioService.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        screen.until(() -> screen.audioService.isStopped());
        // After a stop the title is empty, unlike the "No track" placeholder shown at launch.
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    private SharedPreferences modes() {
        // The file name is fixed, so every screen under test reads and writes the same mode
        // preferences.
        return screen.host.app.getSharedPreferences("com.evviTro.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean checked(int submenu, int item) {
        Menu menu = shadowOf(activity()).getOptionsMenu();
        // onPrepareOptionsMenu is run again first, so the check marks reflect the current modes
        // rather than those from when the menu was built.
        activity().onPrepareOptionsMenu(menu);
        return menu.findItem(submenu).getSubMenu().findItem(item).isChecked();
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowed() throws Exception {
        screen.launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Modes are kept as enum names: "SHUFFLE", "SEQUENTIAL" and "ALL_TRACKS".
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        // One tap on the repeat indicator gives repeat of the current song; the menu then switches
        // it to all tracks.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        play(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screen.audioService.getPlaylistMode());

        // the playlist that a new start builds or loads with the kept mode plays shuffled, each track once
        for (int start = 1; playOrderAfterRestart().equals(Arrays.asList(rowTitles())); start++) {
            // Each evaluation of the loop condition restarts the screen and plays the whole list;
            // the loop repeats only while the played order equals the row order, which a shuffle
            // can produce by chance. Ten restarts in a row that all play in list order reach start
            // 10 and fail.
            assertTrue("the list order after every start", start < 10);
        }
        // The check marks after the restarts show that the kept modes were loaded again.
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        // Turning shuffle off through the menu both writes the preference and reaches the running
        // service.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screen.audioService.getPlaylistMode());
    }

    /**
     * Restarts the screen, plays row 0, then presses next once per remaining row, each time
     * waiting for the title to change. The played list has as many entries as there are rows and
     * equals them as a set, so each track played exactly once.
     */
    private List<String> playOrderAfterRestart() throws InterruptedException {
        screen.restart();
        play(0);
        List<String> played = new ArrayList<>();
        played.add(text(R.id.track_title));
        while (played.size() < rowTitles().length) {
            String last = played.get(played.size() - 1);
            click(R.id.next);
            screen.until(() -> !last.equals(text(R.id.track_title)));
            played.add(text(R.id.track_title));
        }
        assertEquals(new HashSet<>(Arrays.asList(rowTitles())), new HashSet<>(played));
        return played;
    }

    Dialog trackInfo(int position) throws InterruptedException {
        // Android prepares a managed dialog on every show, Robolectric only on the first.
        activity().removeDialog(2);
        // Opening track info first shows progress dialog 3 while the data is fetched.
        contextMenu(position, GROUP_TRACK_INFO);
        // Dialog 2 showing while dialog 3 is gone means the fetch has finished and its result has
        // been shown.
        screen.until(() -> {
            Dialog dialog = shadowOf(activity()).getDialogById(2);
            return dialog != null && dialog.isShowing() && shadowOf(activity()).getDialogById(3) == null;
        });
        return shadowOf(activity()).getDialogById(2);
    }

    /**
     * Reads a TextView inside a dialog; used for the title, description and status views of the
     * track info dialog.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfo() throws Exception {
        screen.launch();
        // The tags are keyed by the first asset's path, so only row 0 shows them.
        screen.tags(folder() + "/" + firstAsset(), "Tag Title", "Tag Artist");
        Dialog dialog = trackInfo(0);
        String separator = System.getProperty("line.separator");
        // The expected title is the row title, a blank line, then the tag title and the tag
        // artist, each separated by the platform line separator.
        assertEquals(rowTitles()[0] + separator + separator + "Tag Title" + separator + "Tag Artist", text(dialog, R.id.title_text));
        // The description is entry 0 of the screen's descriptions array, matching row 0.
        assertEquals(activity().getResources().getStringArray(descriptionsArray())[0], text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Keyed by the remote row's full URL, which is the address the app asks for metadata.
        ShadowMediaMetadataRetriever.addMetadata(StreamServerRule.BASE + "remote.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");
        dialog = trackInfo(2);
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).endsWith(separator + "Remote Tag"));

        // a listener on the live stream shows in its server's figures
        InputStream listener = new URL(StreamServerRule.BASE + "live").openStream();
        try {
            // Reading a byte shows that the server has accepted the connection, so the listener is
            // counted before row 3's info is fetched.
            assertTrue(listener.read() >= 0);
            dialog = trackInfo(3);
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Status: online" + separator + "Current listeners: 1 (1 unique)" + separator + "Peak listeners: 1"));
            // 32 kbps is StreamServerRule's default bitrate.
            assertTrue(status, status.endsWith("Bitrate: 32 kbps"));
            assertTrue(text(dialog, R.id.title_text).endsWith(separator + "live"));
        } finally {
            // Closed in finally so the listener's connection ends even when an assertion fails.
            listener.close();
        }
    }

    /**
     * Resource id of the string array whose first entry is row 0's description.
     */
    abstract int descriptionsArray();

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        screen.launch();
        // the fetch waits until the user has cancelled
        List<Runnable> fetches = new ArrayList<>();
        // Background tasks are collected instead of run, so the fetch for the info cannot finish
        // before the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        contextMenu(0, GROUP_TRACK_INFO);
        Dialog progress = shadowOf(activity()).getDialogById(3);
        assertTrue(progress.isShowing());
        progress.cancel();
        screen.until(() -> true);
        // The held fetch runs only after the cancel. Neither dialog exists afterwards, which shows
        // that a cancelled fetch shows no result.
        fetches.forEach(Runnable::run);
        screen.until(() -> true);
        assertNull(shadowOf(activity()).getDialogById(2));
        assertNull(shadowOf(activity()).getDialogById(3));
    }

    private AlertDialog latestAlert() {
        // ClassCastException if the latest dialog is not the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private ContentResolver mediaStore() {
        return screen.host.app.getContentResolver();
    }

    private ByteArrayOutputStream soundFile(int id) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Captures whatever the app writes to this media URI. In the test below the inserts get
        // ids in order: notification 1, alarm 2, ringtone 3.
        shadowOf(mediaStore()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), file);
        return file;
    }

    private ContentValues soundValues(int index) {
        // Values of the index-th insert, in call order.
        return shadowOf(mediaStore()).getInsertStatements().get(index).getContentValues();
    }

    // The media store keeps what the host's storage would hold
    @Test
    public void setsTheTrackAsRingtoneNotificationAndAlarm() throws Exception {
        // Storage is mounted, writing system settings is denied, and storage has a rationale to
        // show. Setting a sound therefore passes two prompts in order: system settings first, then
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream notification = soundFile(1);
        ByteArrayOutputStream alarm = soundFile(2);
        AppOpsManager appOps = screen.host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.launch();

        contextMenu(0, GROUP_NOTIFICATION);
        AlertDialog dialog = latestAlert();
        assertEquals("The app needs permission to change system settings to set the sound. Open the settings now?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.until(() -> true);
        // The settings screen is started for a result, so the flow carries on only once that
        // result is delivered.
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // the user allows it
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The mode is changed to allowed before the result is delivered, so the activity finds the
        // permission granted when it checks again.
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);

        dialog = latestAlert();
        assertEquals("The app needs access to storage to save the sound. Allow it?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.until(() -> true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant and the result callback are both done here by hand, using the request code
        // recorded for the last request so that the activity matches it.
        activity().onRequestPermissionsResult(shadowOf(activity()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Saving runs on a service worker thread, so the test waits for the service's broadcast.
        screen.host.await("com.evviTro.SetRingtoneService.RINGTONE_SET");
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Byte count equal to the asset's length means the whole file was copied.
        assertEquals(screen.host.app.getAssets().openFd(folder() + "/" + firstAsset()).getLength(), notification.size());
        assertEquals(firstAsset(), soundValues(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Notifications/", soundValues(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(soundValues(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        // allowed now: the sound is set at once
        screen.host.broadcasts.clear();
        contextMenu(2, GROUP_ALARM);
        screen.host.await("com.evviTro.SetRingtoneService.RINGTONE_SET");
        // The remote row is downloaded from the server, so the bytes saved equal the size of the
        // served file.
        assertEquals(new File("stubs/stream/remote.mp3").length(), alarm.size());
        assertTrue(soundValues(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_ALARM));
        screen.host.broadcasts.clear();
        contextMenu(1, GROUP_RINGTONE);
        screen.host.await("com.evviTro.SetRingtoneService.RINGTONE_SET");
        // The ringtone gets id 3 as the third insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3), RingtoneManager.getActualDefaultRingtoneUri(screen.host.app, RingtoneManager.TYPE_RINGTONE));

        contextMenu(3, GROUP_RINGTONE);
        // A live stream is refused with a toast, so nothing is awaited.
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // Takes the next started activity, so each call sees the share started after the previous
        // call.
        Intent share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        screen.launch();
        menu(R.id.share);
        // With nothing playing the share text ends in a link; for the playing track it is the
        // title alone, and for the remote row it adds the file's URL.
        assertTrue(sharedText().startsWith("Listening to evviTro Audio https://"));
        play(1);
        menu(R.id.share);
        assertEquals("Listening to " + rowTitles()[1], sharedText());
        contextMenu(2, GROUP_SHARE);
        assertEquals("Listening to " + rowTitles()[2] + " " + StreamServerRule.BASE + "remote.mp3", sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        screen.launch();
        MenuItem refresh = shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh);
        // A screen with no expanded tracks has no refresh item at all.
        if (!expandable()) {
            assertNull(refresh);
            return;
        }
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        // The action view stays expanded while the playlist reloads; the wait ends when it
        // collapses.
        assertTrue(refresh.isActionViewExpanded());
        screen.until(() -> !refresh.isActionViewExpanded());
        assertEquals(rowTitles().length, screen.rows());
    }

    @Test
    @Config(qualifiers = "w470dp-h300dp-land")
    public void stateSurvivesRotation() throws Exception {
        // The AutoPlayTrack extra makes the screen play row 1 at launch.
        screen.launch(screenClass(), new Intent(screen.host.app, screenClass()).putExtra("AutoPlayTrack", 1));
        // One tap gives repeat of the current song, which is asserted after the rotation.
        click(R.id.indicator_repeat);
        screen.until(() -> screen.audioService.isPlaying() && rowTitles()[1].equals(text(R.id.track_title)));
        LinearLayoutManager layout = (LinearLayoutManager) screen.list().getLayoutManager();
        layout.scrollToPositionWithOffset(3, 0);
        screen.row(3);
        trackInfo(0);

        // Recreates the activity as a rotation would; the service and host keep their state.
        screen.controller.recreate();
        screen.until(() -> screen.rows() > 0);
        // the host shows a screen's managed dialogs again after a rotation
        activity().showDialog(2);
        Dialog dialog = shadowOf(activity()).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).startsWith(rowTitles()[0]));
        assertEquals(rowTitles()[1], text(R.id.track_title));
        // the track that the launch asked for played once, and goes on
        assertEquals(1, screen.host.started.stream().filter(i -> "com.evviTro.audio.action.PLAY".equals(i.getAction())).count());
        screen.row(0);
        // The scroll position survives the rotation, so row 3 is still in view.
        assertTrue(((LinearLayoutManager) screen.list().getLayoutManager()).findLastVisibleItemPosition() >= 3);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());
    }
}
