/*
 * Drives the Audio448832 screen through Robolectric with live AudioService and AudioCacheService
 * controllers and local HTTP servers for url and stream rows. Playlists written beforehand by
 * saveList make a visit load them instead of the default list. Helpers scroll rows into view,
 * long-press them, pick context menu items by label, and read the track info dialog back as a list
 * of visible texts. Every screen, service and server created is kept in a list so that destroy can
 * tear all of them down after each test.
 */
package com.galbetra.FrasesDeLluvia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static com.galbetra.FrasesDeLluvia.TestSupport.app;
import static com.galbetra.FrasesDeLluvia.TestSupport.handOn;
import static com.galbetra.FrasesDeLluvia.TestSupport.record;
import static com.galbetra.FrasesDeLluvia.TestSupport.serve;
import static com.galbetra.FrasesDeLluvia.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio448832 screen, opened as the main screen opens it, with its services running as on a device. */
@RunWith(RobolectricTestRunner.class)
public class Audio448832Test {

    /**
     * Used both to open the screen by class name and as the owner of the playlists saveList
     * writes.
     */
    private static final String SCREEN = "com.galbetra.FrasesDeLluvia.Audio448832";
    private static final String PM = "com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.";

    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Every opened screen, in order; close removes one so destroy does not finish it twice.
     */
    private final List<ActivityController<Audio448832>> screens = new ArrayList<>();
    /**
     * Stopped after each test with no delay so their ports are freed.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void device() {
        // Every track lasts 90000 ms, which the total time shows as 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        services.add(TestSupport.bindable(AudioService.class, "com.galbetra.FrasesDeLluvia.audio.action.START"));
        services.add(TestSupport.bindable(AudioCacheService.class));
        // services.get(0) is the player and get(1) the cache only because of the order they were
        // added above.
        player = (AudioService) services.get(0).get();
        cache = (AudioCacheService) services.get(1).get();
    }

    /** LocalBroadcastManager outlives a test: the screens and services go with it. */
    @After
    public void destroy() {
        for (ActivityController<Audio448832> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private Audio448832 open() throws Exception {
        ActivityController<Audio448832> screen = Robolectric.buildActivity(Audio448832.class,
                new Intent().setClassName(app(), SCREEN)).setup();
        screens.add(screen);
        // Waits until the list has at least one row, since rows appear only after the services
        // have run.
        run(() -> list(screen.get()).getChildCount() > 0);
        return screen.get();
    }

    private void close(Audio448832 screen) {
        for (ActivityController<Audio448832> controller : screens) {
            // Matched by identity to the activity the test holds.
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                screens.remove(controller);
                // Returning right after remove keeps the for-each loop from touching the changed
                // list, which would throw ConcurrentModificationException.
                return;
            }
        }
    }

    /** Runs the started services as a device does until the condition holds. */
    private void run(Callable<Boolean> until) throws Exception {
        TestSupport.handOnUntil(services, until);
    }

    /** The screen's list file, which its manager's LOAD hands in as PLAYLIST_LOADED. */
    private static void saveList(String[] files, String[] types) throws Exception {
        // Row i gets the title Pista i and the description Descripción i, so a list of three files
        // shows Pista 0 to Pista 2.
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Pista " + i;
            descriptions[i] = "Descripción " + i;
        }
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(SCREEN, "Mi lista");
        list.path = "Audio448832/playlist_4";
        new Playlist.Loader(list.addTracks(files, titles, descriptions, types).build()).save(app(), "Audio448832_playlist.json");
    }

    private HttpServer serveTrack(String path) throws Exception {
        // Every served track carries the bytes of tono_494.wav, which is what downloaded copies
        // are compared with.
        HttpServer server = serve(path, "audio/wav", asset("tono_494.wav"));
        servers.add(server);
        return server;
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = app().getAssets().open("Audio448832/playlist_4/" + name)) {
            // available is taken as the whole asset length; the assert on read's count fails the
            // test if fewer bytes arrive.
            byte[] all = new byte[in.available()];
            assertEquals(all.length, in.read(all));
            return all;
        }
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row at the position, scrolled into view. */
    private static View row(Activity screen, int position) {
        // A RecyclerView has views only for laid-out positions, so the row is scrolled to and laid
        // out before findViewByPosition, which returns null for a position with no view.
        list(screen).scrollToPosition(position);
        TestSupport.idle();
        return list(screen).getLayoutManager().findViewByPosition(position);
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Counts the adapter's items, not the laid-out children, so rows below the screen are
        // scrolled in and read too.
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window, so any id the activity shows is found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void click(Activity screen, int id) {
        // performClick is true only when a click listener ran, so a view with none fails the test.
        assertTrue(screen.findViewById(id).performClick());
    }

    private static MenuItem menuItem(Activity screen, int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    /** Long-presses the row: its context menu's items. */
    private static ListView rowMenu(Activity screen, int position) {
        assertTrue(row(screen, position).performLongClick());
        // The long press's context menu shows as the latest AlertDialog, whose list view holds the
        // items.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The labels of the row's context menu after the screen's own five. */
    private static List<String> rowItems(Activity screen, int position) {
        ListView items = rowMenu(screen, position);
        List<String> labels = new ArrayList<>();
        // Starts at index 5, skipping the first five items every row menu has.
        for (int i = 5; i < items.getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        // Dismissed so the next long press finds its own dialog as the latest.
        ShadowDialog.getLatestDialog().dismiss();
        return labels;
    }

    /** Long-presses the row and taps the item with the label in its context menu. */
    private static void longPressAndPick(Activity screen, int position, int label) {
        TestSupport.longPressAndPick(row(screen, position), screen.getString(label));
    }

    private static void pass(long millis) {
        // Advances the main looper's clock and runs what was scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String shared(Activity screen) {
        // Takes the next started activity, so each share is read once.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog's visible rows, as "heading: text". */
    private static List<String> trackInfo(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        shown.add(text(dialog.getWindow().getDecorView(), R.id.title_text));
        int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int id : texts) {
            TextView text = (TextView) dialog.findViewById(id);
            // Hidden rows are skipped: a track with no album or stream figures gives title,
            // artist, year and description.
            if (text.getVisibility() == View.VISIBLE) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void listShowsTheExpandedTracksAndRefreshShowsItsProgressUntilExpandedAgain() throws Exception {
        // Recorded before open so the first visit's broadcasts are caught.
        List<Intent> manager = record(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_NOT_LOADED", PM + "PLAYLIST_EXPANDED");
        Audio448832 screen = open();
        assertEquals(Arrays.asList("Tono de 392 Hz", "Tono de 494 Hz", "Tono de 587 Hz", "Tono de 698 Hz"), titles(screen));
        assertEquals("Un segundo de la nota si.", text(row(screen, 1), R.id.row_description));
        // With no saved list, the manager reports PLAYLIST_NOT_LOADED and then expands the default
        // one.
        assertEquals(PM + "PLAYLIST_NOT_LOADED", manager.get(0).getAction());
        assertEquals(PM + "PLAYLIST_EXPANDED", manager.get(1).getAction());

        MenuItem refresh = menuItem(screen, R.id.refresh);
        // The refresh's action view stays expanded as the progress until the refresh is done.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        run(() -> !refresh.isActionViewExpanded());
        // The refresh adds exactly one broadcast, and the four rows remain.
        assertEquals(3, manager.size());
        assertEquals(4, titles(screen).size());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowThePlayer() throws Exception {
        Audio448832 screen = open();
        assertTrue(row(screen, 0).performClick());
        run(player::isPlaying);
        assertEquals("Tono de 392 Hz", text(screen, R.id.track_title));
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the playing row, row 0, shows a state drawable.
        assertNotNull(((ImageView) row(screen, 0).findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) row(screen, 1).findViewById(R.id.row_state)).getDrawable());
        pass(2500);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // After 2500 ms the bar is past 2000 and the time shows whole seconds, 0:02.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        run(player::isPaused);
        // A paused row's state drawable is the pause icon.
        assertEquals(R.drawable.ic_pause_black_24dp,
                shadowOf(((ImageView) row(screen, 0).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        View time = screen.findViewById(R.id.time_current);
        // The paused time blinks, hidden after 500 ms and shown again after the next 500.
        pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.play);
        run(player::isPlaying);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next);
        // next moves to row 1 and prev back to row 0, each waited for until playing again.
        run(() -> "Tono de 494 Hz".equals(text(screen, R.id.track_title)) && player.isPlaying());
        click(screen, R.id.prev);
        run(() -> "Tono de 392 Hz".equals(text(screen, R.id.track_title)) && player.isPlaying());
        // A seek by the user to 45000 ms moves the player there and the time to 0:45.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        TestSupport.idle();
        assertEquals(45000, player.getCurrentPosition());
        assertEquals("0:45", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesShowTheirToastsTintAndOutliveTheScreen() throws Exception {
        Audio448832 screen = open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The tint with both modes off; each active mode is compared against it.
        Object inactive = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Orden aleatorio activado", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, shuffle.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals("Se repite la pista actual", ShadowToast.getTextOfLatestToast());
        // Repeat one swaps the icon to ic_repeat_one and tints it.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(inactive, repeat.getColorFilter());
        // Repeat cycles one, all, off, and off restores the untinted look.
        click(screen, R.id.indicator_repeat);
        assertEquals("Se repiten todas las pistas", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repetición desactivada", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, repeat.getColorFilter());

        // The options menu sets a mode directly, here all tracks, without cycling.
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Closing and reopening shows that the player keeps both modes and that the new screen
        // checks and tints them.
        close(screen);
        Audio448832 again = open();
        assertTrue(menuItem(again, R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(again, R.id.shuffle_mode_on).isChecked());
        assertNotEquals(inactive, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Turning shuffle off from the menu returns its indicator to the inactive tint.
        again.onOptionsItemSelected(menuItem(again, R.id.shuffle_mode_off));
        assertEquals(inactive, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheRowChosen() throws Exception {
        Audio448832 screen = open();
        // With nothing playing, the menu's share names the app.
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, R.id.share)));
        assertEquals("Estoy escuchando Frases de Lluvia", shared(screen));
        assertTrue(row(screen, 1).performClick());
        run(player::isPlaying);
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, R.id.share)));
        assertEquals("Estoy escuchando Tono de 494 Hz", shared(screen));
        // A row's own share item names that row, row 3, not the playing row 1.
        longPressAndPick(screen, 3, R.string.audio_context_menu_share);
        assertEquals("Estoy escuchando Tono de 698 Hz", shared(screen));
    }

    @Test
    public void trackInfoShowsTheRowsThatHaveAValueOrTheStreamFigures() throws Exception {
        String track = url(serveTrack("/lluvia.wav"), "/lluvia.wav");
        // Only the figures 12, 40, 500, 33 and 128 and the name Tormenta from this body appear in
        // the expected stream text below.
        HttpServer radio = serve("/radio/7.html", "text/html", "<html><body>12,1,40,500,33,128,Tormenta</body></html>".getBytes());
        // A page without those figures, so row 3's dialog keeps only title and description.
        HttpServer page = serve("/web/7.html", "text/html", "<html><body>Bienvenidos</body></html>".getBytes());
        servers.addAll(Arrays.asList(radio, page));
        // Metadata for the url row is keyed by its URL; no album is given, so that row stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nube");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Row 0 is an asset, row 1 the served track, and rows 2 and 3 streams at the two pages.
        saveList(new String[] {"tono_392.wav", track, url(radio, "/radio"), url(page, "/web")},
                new String[] {"asset", "url", "stream", "stream"});
        Audio448832 screen = open();
        longPressAndPick(screen, 1, R.string.audio_context_menu_track_info);
        // Waits until the support AlertDialog, the track info one, is the latest dialog; the
        // lookup finishes in the background.
        run(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(Arrays.asList("Pista 1", "Nube", "2019", "Descripción 1"), trackInfo(screen));

        // Robolectric prepares a managed dialog only when it creates it: a new screen for each row
        close(screen);
        Audio448832 again = open();
        longPressAndPick(again, 2, R.string.audio_context_menu_track_info);
        run(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The expected text joins its parts with the platform line separator.
        String n = System.getProperty("line.separator");
        // The title row gains a blank line and the name Tormenta, and a further row lists the
        // figures, one per line.
        assertEquals(Arrays.asList("Pista 2" + n + n + "Tormenta", "En línea" + n + "Oyentes: 12 (33 distintos)" + n
                + "Máximo alcanzado: 40" + n + "Capacidad: 500 oyentes" + n + "Calidad: 128 kbps", "Descripción 2"), trackInfo(again));

        close(again);
        Audio448832 third = open();
        longPressAndPick(third, 3, R.string.audio_context_menu_track_info);
        run(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // Only title and description remain for the page without figures.
        assertEquals(Arrays.asList("Pista 3", "Descripción 3"), trackInfo(third));
    }

    @Test
    public void setAsNotificationAsksForBothPermissionsThenMakesTheTrackTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(TestSupport.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        AppOpsManager ops = app().getSystemService(AppOpsManager.class);
        // OP_WRITE_SETTINGS set to MODE_ERRORED makes write settings look denied, so the first
        // step goes to the settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        saveList(new String[] {"tono_392.wav", "http://127.0.0.1:9/radio"}, new String[] {"asset", "stream"});
        // Recorded before any work so the one RINGTONE_SET is caught.
        List<Intent> set = record("com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_SET");
        Audio448832 screen = open();

        longPressAndPick(screen, 0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Accepting the dialog starts the write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result, with the op now allowed, leads to the storage permission request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granted storage lets the service copy the file; the test runs the services until it
        // broadcasts.
        run(() -> !set.isEmpty());

        ContentValues added = TestSupport.MediaStoreStandIn.added;
        // The path the media provider was given is where the copy was written.
        File copy = new File(added.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        assertArrayEquals(asset("tono_392.wav"), Files.readAllBytes(copy.toPath()));
        // The inserted row is marked as a notification sound only, not a ringtone.
        assertTrue(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION).toString());

        longPressAndPick(screen, 1, R.string.audio_context_menu_ringtone);
        // A stream row cannot become a ringtone, and a toast refuses it.
        assertEquals("Una emisión en directo no se puede poner como tono de llamada", ShadowToast.getTextOfLatestToast());
        handOn(services);
        // Handing on the services still leaves one RINGTONE_SET, so nothing was sent for the
        // stream.
        assertEquals(1, set.size());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndDownloadsCancelsAndDeletesThatRow() throws Exception {
        // Passed to the slow server and counted down after the cancel, so the server is not left
        // waiting once the test moves on.
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer slow = TestSupport.serveSlowly("/lenta.wav", "audio/wav", rest);
        servers.add(slow);
        String fast = url(serveTrack("/lluvia.wav"), "/lluvia.wav");
        String lenta = url(slow, "/lenta.wav");
        // Row 0 is an asset, row 1 the fast url and row 2 the slow one.
        saveList(new String[] {"tono_392.wav", fast, lenta}, new String[] {"asset", "url", "url"});
        Audio448832 screen = open();

        longPressAndPick(screen, 0, R.string.audio_context_menu_play);
        run(player::isPlaying);
        longPressAndPick(screen, 0, R.string.audio_context_menu_pause);
        run(player::isPaused);
        longPressAndPick(screen, 0, R.string.audio_context_menu_play);
        run(player::isPlaying);
        pass(3000);
        longPressAndPick(screen, 0, R.string.audio_context_menu_start_over);
        // After 3 s of play, starting over puts the position under 1000 ms.
        assertTrue(player.getCurrentPosition() < 1000);
        longPressAndPick(screen, 0, R.string.audio_context_menu_stop);
        run(player::isStopped);

        longPressAndPick(screen, 2, R.string.audio_context_menu_download);
        // Waits until the cache reports the slow track downloading before cancelling it.
        run(() -> cache.getItem(lenta).state == CacheItem.LoadState.DOWNLOADING);
        longPressAndPick(screen, 2, R.string.audio_context_menu_cancel_download);
        run(() -> cache.getItem(lenta).state == CacheItem.LoadState.CANCELLED);
        rest.countDown();

        longPressAndPick(screen, 1, R.string.audio_context_menu_download_and_play);
        // Download and play: the cache fetches the fast track and the player plays that URL.
        run(() -> player.isPlaying() && player.getCurrentItem().url.equals(fast));
        File file = new File(cache.getPath(fast));
        // The cached file matches the served asset byte for byte.
        assertArrayEquals(asset("tono_494.wav"), Files.readAllBytes(file.toPath()));
        longPressAndPick(screen, 1, R.string.audio_context_menu_delete_download);
        // Deleting the download removes the cached file.
        run(() -> !file.exists());
        // The cancelled download left no file.
        assertFalse(new File(cache.getPath(lenta)).exists());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogTheStatusTextAndTheScrollPosition() throws Exception {
        // Twenty rows of the same asset, so the list is long enough to scroll to row 12.
        String[] files = new String[20];
        String[] types = new String[20];
        Arrays.fill(files, "tono_392.wav");
        Arrays.fill(types, "asset");
        saveList(files, types);
        Audio448832 screen = open();
        assertTrue(row(screen, 0).performClick());
        run(player::isPlaying);
        ((LinearLayoutManager) list(screen).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        // Row 12 is scrolled to the top before its track info is asked for.
        TestSupport.idle();
        longPressAndPick(screen, 12, R.string.audio_context_menu_track_info);
        run(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The dialog's texts before recreation, to compare with those after it.
        List<String> info = trackInfo(screen);

        ActivityController<Audio448832> controller = screens.get(0);
        controller.recreate();
        Audio448832 again = controller.get();
        run(() -> list(again).getChildCount() > 0);
        // Recreation keeps the open track info dialog with the same texts, the playing track's
        // title, and row 12 within view.
        assertEquals(info, trackInfo(again));
        assertEquals("Pista 0", text(again, R.id.track_title));
        LinearLayoutManager rows = (LinearLayoutManager) list(again).getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() <= 12 && 12 <= rows.findLastVisibleItemPosition());

        // recreated again while the lookup runs, before the list is back: the device's dialog restore, which
        // Robolectric's recreate leaves out, prepares the progress anew, and the row's own text shows
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        longPressAndPick(again, 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        controller.get().showDialog(Audio448832.DLG_GETTING_TRACK_INFO);
        TestSupport.idle();
        // The dialog that follows carries only row 0's title and description.
        assertEquals(Arrays.asList("Pista 0", "Descripción 0"), trackInfo(controller.get()));
    }

    @Test
    public void rowMenusAddTheDownloadAndPlaybackItemsThatApplyToTheRow() throws Exception {
        saveList(new String[] {"tono_392.wav", "http://127.0.0.1:9/a.wav", "http://127.0.0.1:9/radio"},
                new String[] {"asset", "url", "stream"});
        Audio448832 screen = open();
        assertTrue(row(screen, 0).performClick());
        run(player::isPlaying);
        // The playing asset row adds the four playback items and no download items.
        assertEquals(Arrays.asList("Reproducir", "Pausa", "Detener", "Volver a empezar"), rowItems(screen, 0));
        // A url row that is not playing adds the four download items and only Reproducir.
        assertEquals(Arrays.asList("Descargar y reproducir", "Descargar", "Cancelar la descarga", "Borrar la descarga",
                "Reproducir"), rowItems(screen, 1));
        // A stream row adds only Reproducir.
        assertEquals(Arrays.asList("Reproducir"), rowItems(screen, 2));
    }

    @Test
    public void aUrlTrackIsFetchedToBecomeTheAlarmAndAFailedFetchIsReported() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(TestSupport.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String track = url(serveTrack("/lluvia.wav"), "/lluvia.wav");
        // Row 0 is served; row 1 names a URL that nothing answers.
        saveList(new String[] {track, "http://127.0.0.1:9/nada.wav"}, new String[] {"url", "url"});
        String service = "com.galbetra.FrasesDeLluvia.SetRingtoneService.";
        // Both outcomes are recorded in order, so each try's result is at the matching index.
        List<Intent> done = record(service + "RINGTONE_SET", service + "ERROR");
        Audio448832 screen = open();

        longPressAndPick(screen, 0, R.string.audio_context_menu_alarm_sound);
        // The url track is fetched, not streamed, before it can become the alarm.
        run(() -> done.size() == 1);
        assertEquals(service + "RINGTONE_SET", done.get(0).getAction());
        // The copy takes the URL's last path segment, lluvia.wav, as its name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "lluvia.wav");
        assertArrayEquals(asset("tono_494.wav"), Files.readAllBytes(copy.toPath()));
        assertTrue(TestSupport.MediaStoreStandIn.added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));

        longPressAndPick(screen, 1, R.string.audio_context_menu_alarm_sound);
        run(() -> done.size() == 2);
        // A fetch that fails ends in the service's ERROR broadcast rather than a second
        // RINGTONE_SET.
        assertEquals(service + "ERROR", done.get(1).getAction());
    }
}
