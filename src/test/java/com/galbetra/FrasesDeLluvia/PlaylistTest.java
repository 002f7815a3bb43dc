package com.galbetra.FrasesDeLluvia;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.galbetra.FrasesDeLluvia.AudioServiceTest.list31;
import static com.galbetra.FrasesDeLluvia.TestSupport.app;
import static com.galbetra.FrasesDeLluvia.TestSupport.record;
import static com.galbetra.FrasesDeLluvia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String PM31 = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.";
    private static final String PM32 = "com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.";
    private static final String EXTRA = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.";
    private static final String FILE32 = "Audio448832_playlist.json";

    /** The EXPAND request of Audio448832.expandPlaylist, with the list it hands the manager first. */
    private static Intent expand32() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app());
        builder.path = "Audio448832/playlist_4";
        builder.id = "com.galbetra.FrasesDeLluvia.Audio448832";
        Audio448832_PlaylistManager.setCurrentPlaylist(builder.build());
        return new Intent(PM32 + "action.EXPAND", null, app(), Audio448832_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio448832_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio448832_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448832_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448832_track_types)
                .putExtra(EXTRA + "FILENAME", FILE32)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent load(String prefix, Class<?> manager, String file, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, app(), manager)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsTheArraysWithTheM3uTracksAndSavesThem() throws Exception {
        List<Intent> got = record(PM32 + "broadcast.PLAYLIST_EXPANDED", PM32 + "broadcast.PLAYLIST_SAVED");
        Robolectric.buildService(Audio448832_PlaylistManager.class, expand32()).create().startCommand(0, 1);
        waitFor(() -> got.size() == 2);

        Playlist list = Audio448832_PlaylistManager.getCurrentPlaylist();
        assertEquals(list.id, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            files.add(list.uriAt(i));
        }
        assertEquals(Arrays.asList("tono_392.wav", "tono_494.wav", "tono_587.wav", "tono_698.wav"), files);
        assertEquals("Tono de 698 Hz", list.itemAt(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio448832_PlaylistManager.readStatus(app()));
        assertTrue(app().getFileStreamPath(FILE32).exists());
    }

    @Test
    public void loadReadsTheSavedListBackOrSaysWhyNot() throws Exception {
        Playlist saved = list31();
        saved.id = "saved";
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.Loader(saved).save(app(), FILE32);
        Thread.sleep(20);
        List<Intent> got = record(PM32 + "broadcast.PLAYLIST_LOADED", PM32 + "broadcast.PLAYLIST_NOT_LOADED",
                PM32 + "broadcast.ERROR");
        Class<Audio448832_PlaylistManager> pm = Audio448832_PlaylistManager.class;
        ServiceController<Audio448832_PlaylistManager> manager = Robolectric.buildService(pm).create();
        manager.withIntent(load(PM32, pm, FILE32, 86400000L)).startCommand(0, 1);
        manager.withIntent(load(PM32, pm, "missing.json", 86400000L)).startCommand(0, 2);
        manager.withIntent(load(PM32, pm, FILE32, 10L)).startCommand(0, 3);
        manager.withIntent(load(PM32, pm, "", 0L)).startCommand(0, 4);
        waitFor(() -> got.size() == 4);

        assertEquals(PM32 + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
        Playlist loaded = Audio448832_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSame(saved));
        assertEquals("Audio448831/playlist_2", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Arrays.asList("NOT_FOUND", "STALE", "ERROR_LOADING"),
                Arrays.asList(status(got.get(1)), status(got.get(2)), status(got.get(3))));
        assertEquals(PM32 + "broadcast.ERROR", got.get(3).getAction());
    }

    @Test
    public void saveWritesTheCurrentListOrFailsWithoutOne() throws Exception {
        List<Intent> got = record(PM31 + "broadcast.PLAYLIST_SAVED", PM31 + "broadcast.ERROR");
        ServiceController<Audio448831_PlaylistManager> manager =
                Robolectric.buildService(Audio448831_PlaylistManager.class).create();
        Intent save = new Intent(PM31 + "action.SAVE", null, app(), Audio448831_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio448831_playlist.json");
        Audio448831_PlaylistManager.setCurrentPlaylist(list31());
        manager.withIntent(save).startCommand(0, 1);
        waitFor(() -> got.size() == 1);
        assertTrue(app().getFileStreamPath("Audio448831_playlist.json").exists());

        Audio448831_PlaylistManager.setCurrentPlaylist(null);
        manager.withIntent(save).startCommand(0, 2);
        waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList(PM31 + "broadcast.PLAYLIST_SAVED", PM31 + "broadcast.ERROR"),
                Arrays.asList(got.get(0).getAction(), got.get(1).getAction()));
        assertEquals("ERROR_SAVING", status(got.get(1)));
    }

    @Test
    public void cancelStopsTheLoadAndExpandWaitingForTheWorker() throws Exception {
        List<Intent> got = record(PM32 + "broadcast.ERROR");
        Class<Audio448832_PlaylistManager> pm = Audio448832_PlaylistManager.class;
        ServiceController<Audio448832_PlaylistManager> manager = Robolectric.buildService(pm).create();
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        manager.withIntent(load(PM32, pm, FILE32, 0L)).startCommand(0, 1);
        manager.withIntent(expand32()).startCommand(0, 2);
        manager.withIntent(new Intent(PM32 + "action.CANCEL", null, app(), pm)).startCommand(0, 3);
        shadowOf(worker).unPause();
        waitFor(() -> got.size() >= 2);
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"),
                Arrays.asList(status(got.get(0)), status(got.get(1))));
    }

    @Test
    public void manualMovesWrapOnlyWhenRepeating() {
        Playlist list = list31();
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.currentIndex());
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.currentIndex());
    }

    @Test
    public void aShuffledListPlaysEveryTrackOnceFromTheCurrentOneInAnOrderOthersCanAdopt() {
        Playlist list = list31();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        Playlist copy = list31();
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.setCurrentIndex(1);
        assertTrue(copy.adoptShuffleOrder(list));

        List<Integer> played = new ArrayList<Integer>(Arrays.asList(1));
        while (list.advance(Playlist.AdvanceMode.MANUAL)) {
            played.add(list.currentIndex());
            assertTrue(copy.advance(Playlist.AdvanceMode.MANUAL));
            assertEquals(list.currentIndex(), copy.currentIndex());
        }
        assertEquals(3, played.size());
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(played));

        Playlist other = list31();
        other.id = "another list";
        assertFalse(other.adoptShuffleOrder(list));
    }
}
