/*
 * Drives the Audio448831 screen through Robolectric with its AudioService and AudioCacheService
 * controllers, handing work to the services until a wanted state holds. Each test starts from a
 * setup that opens the screen and waits for three rows. Each test ends in closeAll, which destroys
 * the screen and services and resets DataSource so that state set by one test does not reach the
 * next. Playlist manager broadcasts are recorded by action, so tests can check the order in which
 * the list was loaded, expanded and saved.
 */
package com.galbetra.FrasesDeLluvia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.galbetra.FrasesDeLluvia.TestSupport.app;
import static com.galbetra.FrasesDeLluvia.TestSupport.idle;
import static com.galbetra.FrasesDeLluvia.TestSupport.longPressAndPick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio448831 screen, opened as the main screen opens it, with the services it binds and
 * starts: each job of the screen as a user does it, on its two asset tracks and the one its .m3u
 * entry names, which its playlist manager expands.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448831Test {

    /**
     * Prefix of the playlist manager's broadcast actions; managerSaid strips it so an entry reads
     * as PLAYLIST_SAVED.
     */
    private static final String PM = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.";
    /**
     * Opens the screen by the class name that the main screen's first entry holds, as the main
     * screen does.
     */
    private final Intent open = new Intent().setClassName(app(), Dashboard.SCREENS[0]);
    /**
     * Collects every manager broadcast in arrival order, across reopens, until a test clears it.
     */
    private final List<Intent> manager = TestSupport.record(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_NOT_LOADED",
            PM + "PLAYLIST_EXPANDED", PM + "PLAYLIST_SAVED");

    /**
     * Every service controller, so closeAll can destroy all of them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio448831> screen;
    private RecyclerView rows;

    @Before
    public void openFromTheMainScreen() throws Exception {
        // every track lasts five seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The audio controller is kept apart so tests can ask the player whether it plays, pauses
        // or stops and where it is.
        services.add(audio = TestSupport.bindable(AudioService.class, "com.galbetra.FrasesDeLluvia.audio.action.START"));
        services.add(TestSupport.bindable(AudioCacheService.class));
        open();
    }

    /** Opens the screen and runs the services it starts, as a device does, until its list shows. */
    private void open() throws Exception {
        // setup runs create, start and resume, so the screen is live before the wait below.
        screen = Robolectric.buildActivity(Audio448831.class, open).setup();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // The rows appear only after the services have run, so open waits for all three instead of
        // reading them at once.
        run(() -> rows.getChildCount() == 3);
    }

    private void reopen() throws Exception {
        // The old screen is destroyed first, so the next open is a new visit that reads saved
        // state and creates its dialogs anew.
        screen.pause().stop().destroy();
        open();
    }

    private void run(Callable<Boolean> until) throws Exception {
        TestSupport.handOnUntil(services, until);
    }

    private List<String> managerSaid() {
        List<String> said = new ArrayList<>();
        for (Intent intent : manager) {
            said.add(intent.getAction().substring(PM.length()));
        }
        return said;
    }

    @After
    public void closeAll() {
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        // Clears the file descriptor transform set by the track info test.
        DataSource.reset();
    }

    @Test
    public void theManagerExpandsTheListRefreshShowsItsProgressAndTheSavedListServesTheNextVisit() throws Exception {
        String[] titles = {"Tono de 440 Hz", "Tono de 523 Hz", "Tono de 659 Hz"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        run(() -> manager.size() == 3); // the save follows the expanded list on the manager's thread
        // A first visit finds no saved list, so the manager expands the .m3u entry and then saves
        // the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid());
        assertNotNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.share));

        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        // While the refresh runs, its action view stays expanded as the progress; it collapses
        // once the work is done.
        assertTrue(refresh.isActionViewExpanded());
        run(() -> !refresh.isActionViewExpanded() && manager.size() == 5);
        // A refresh adds one expansion and one save, entries four and five, without changing the
        // row count.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid().subList(3, 5));
        assertEquals(3, rows.getChildCount());

        manager.clear();
        reopen();
        // After clearing, only a save and then a load arrive, with no expansion: the new visit
        // takes the saved list.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), managerSaid());
        assertEquals("Tono de 659 Hz", ((TextView) rows.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsPausePlayMoveAndSeek() throws Exception {
        Audio448831 activity = screen.get();
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        TextView time = (TextView) activity.findViewById(R.id.time_current);
        // Row 1 is the second track, Tono de 523 Hz; each control tap is followed by handOn and
        // idle so the service acts and the screen hears back.
        rows.getChildAt(1).performClick();
        TestSupport.handOn(services);
        idle();
        assertEquals("Tono de 523 Hz", title.getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // While a track plays, the play button is gone and pause shows instead.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        TestSupport.handOn(services);
        idle();
        assertTrue(audio.get().isPaused());
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        TestSupport.handOn(services);
        idle();
        assertTrue(audio.get().isPlaying());
        // next and prev move by one row, from 523 Hz to 659 Hz and back.
        activity.findViewById(R.id.next).performClick();
        TestSupport.handOn(services);
        idle();
        assertEquals("Tono de 659 Hz", title.getText().toString());
        activity.findViewById(R.id.prev).performClick();
        TestSupport.handOn(services);
        idle();
        assertEquals("Tono de 523 Hz", title.getText().toString());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser true makes the change a seek: 3000 ms moves the player to 3000 and the time to
        // 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, audio.get().getCurrentPosition());
        assertEquals("0:03", time.getText().toString());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndAreKeptForTheNextVisit() throws Exception {
        // Each tap on an indicator toggles or advances its mode and says so in a toast.
        screen.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Orden aleatorio activado", ShadowToast.getTextOfLatestToast());
        screen.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Se repite la pista actual", ShadowToast.getTextOfLatestToast());

        // After a new visit, repeat advances from one track to all tracks and shuffle turns off,
        // which shows that both modes were kept.
        reopen();
        screen.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Se repiten todas las pistas", ShadowToast.getTextOfLatestToast());
        screen.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Orden aleatorio desactivado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheRowsTrackOrFromTheMenuTheAppNameWhenNothingPlays() {
        // A row's Compartir shares that row's title even though nothing plays.
        longPressAndPick(rows.getChildAt(2), "Compartir");
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Estoy escuchando Tono de 659 Hz", send.getStringExtra(Intent.EXTRA_TEXT));

        // The menu's share, with nothing playing, falls back to the app's name.
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("Estoy escuchando " + app().getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsMetadataOrOnlyTheItemsOwnWhenItCannotBeRead() throws Exception {
        // the retriever stand-in knows an asset by its place in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String folder = "Audio448831/playlist_2/";
        // Keys are built exactly as the transform builds them, from the asset's start offset, so
        // the metadata and the failure attach to the intended tracks.
        DataSource tone523 = DataSource.toDataSource("asset@" + app().getAssets().openFd(folder + "tono_523.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tone523, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orquesta Lluvia");
        // No album is set, so the album row is hidden rather than shown empty.
        ShadowMediaMetadataRetriever.addMetadata(tone523, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading tono_659 throws, so its lookup yields no metadata and its dialog keeps only
        // title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "asset@" + app().getAssets().openFd(folder + "tono_659.wav").getStartOffset()), new IllegalArgumentException());

        longPressAndPick(rows.getChildAt(1), "Información de la pista");
        // Dialog 2 is the track info dialog; the lookup finishes in the background, so the test
        // waits for it.
        TestSupport.waitFor(() -> shadowOf(screen.get()).getDialogById(2) != null);
        AlertDialog info = (AlertDialog) shadowOf(screen.get()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tono de 523 Hz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Orquesta Lluvia", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Un segundo de la nota do.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Robolectric prepares a managed dialog only when it first creates it: the next look-up
        // is made on a new visit of the screen
        reopen();
        // Row 2 is the track the .m3u entry names, as its description says.
        longPressAndPick(rows.getChildAt(2), "Información de la pista");
        TestSupport.waitFor(() -> shadowOf(screen.get()).getDialogById(2) != null);
        AlertDialog unreadable = (AlertDialog) shadowOf(screen.get()).getDialogById(2);
        assertEquals("Tono de 659 Hz", ((TextView) unreadable.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, unreadable.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Un segundo de la nota mi, de la lista nota_mi.m3u.", ((TextView) unreadable.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsAlarmTakesThePermissionStepsAndRefusalsSetNothing() throws Exception {
        Robolectric.setupContentProvider(TestSupport.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Audio448831 activity = screen.get();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED makes write settings look denied, so choosing the item first shows a dialog
        // whose buttons decide whether the settings screen opens.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        longPressAndPick(rows.getChildAt(0), "Usar como sonido de alarma");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining starts no activity and sets nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        longPressAndPick(rows.getChildAt(0), "Usar como sonido de alarma");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once that result comes back with the op allowed, the screen moves on to the storage
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Both permissions are held but no external storage is mounted, so the screen refuses with
        // a toast.
        assertEquals("No se puede poner como sonido de alarma: no hay almacenamiento externo",
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and both permissions held, the third try goes straight to the
        // service.
        longPressAndPick(rows.getChildAt(0), "Usar como sonido de alarma");
        // Recorded before handOn, since the service only does its work and broadcasts when handed
        // on.
        List<Intent> done = TestSupport.record(SetRingtoneService.BROADCAST_RINGTONE_SET);
        TestSupport.handOn(services);
        TestSupport.waitFor(() -> !done.isEmpty());
        // The alarm default now points at the media row the copy was inserted as.
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM).toString());
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tono_440.wav");
        // The copy in the alarms folder has the asset's length, so the whole file was written.
        assertEquals(app().getAssets().openFd("Audio448831/playlist_2/tono_440.wav").getLength(), Files.size(alarm.toPath()));
    }

    @Test
    public void theRowMenusPlaybackItemsActOnTheirRowAndAssetsOfferNoDownload() throws Exception {
        List<String> items = longPressAndPick(rows.getChildAt(2), "Reproducir");
        // Reproducir on row 2 plays that row; asset rows offer no download item.
        assertFalse(items.contains("Descargar"));
        TestSupport.handOn(services);
        idle();
        assertEquals("Tono de 659 Hz", audio.get().getCurrentItem().title);

        // Two seconds of play before pausing, so the paused position is at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        longPressAndPick(rows.getChildAt(2), "Pausa");
        TestSupport.handOn(services);
        idle();
        assertTrue(audio.get().isPaused());
        assertTrue(audio.get().getCurrentPosition() >= 2000);
        longPressAndPick(rows.getChildAt(2), "Volver a empezar");
        // Volver a empezar returns to 0 at once, with no handOn needed.
        assertEquals(0, audio.get().getCurrentPosition());
        longPressAndPick(rows.getChildAt(2), "Detener");
        TestSupport.handOn(services);
        idle();
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void recreationKeepsThePlayingTrackItsPlaceAndItsRowMark() throws Exception {
        rows.getChildAt(0).performClick();
        TestSupport.handOn(services);
        idle();
        // Two seconds in before recreating, so the restored seek bar must show at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        screen.recreate();
        Audio448831 activity = screen.get();
        RecyclerView newRows = (RecyclerView) activity.findViewById(R.id.recycler);
        run(() -> newRows.getChildCount() == 3);
        assertEquals("Tono de 440 Hz", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        // Only the playing row carries a state drawable after recreation.
        assertNotNull(((ImageView) newRows.getChildAt(0).findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) newRows.getChildAt(1).findViewById(R.id.row_state)).getDrawable());

        // recreated while a lookup runs, before the list is back: the device's dialog restore, which
        // Robolectric's recreate leaves out, prepares the progress anew, which ends as for an unreadable track
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        longPressAndPick(newRows.getChildAt(1), "Información de la pista");
        screen.recreate();
        screen.get().showDialog(3); // the progress
        idle();
        // The progress dialog is gone after idle rather than left open.
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }
}
