package com.galbetra.FrasesDeLluvia;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galbetra.FrasesDeLluvia.TestSupport.app;
import static com.galbetra.FrasesDeLluvia.TestSupport.idle;
import static com.galbetra.FrasesDeLluvia.TestSupport.record;
import static com.galbetra.FrasesDeLluvia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** Audio448831's list, built straight from its arrays as that screen builds it. */
    static Playlist list31() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
        expander.path = "Audio448831/playlist_2";
        Playlist.PlaylistExpander tracks = expander.withResources(app(), R.array.Audio448831_track_files,
                R.array.Audio448831_track_titles, R.array.Audio448831_track_descriptions, R.array.Audio448831_track_types);
        tracks.id = "com.galbetra.FrasesDeLluvia.Audio448831";
        return tracks.build();
    }

    private ServiceController<AudioService> controller;
    private AudioService service;
    private List<Intent> got;

    @Before
    public void bind() {
        // every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        got = record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR);
        Intent start = new Intent("com.galbetra.FrasesDeLluvia.audio.action.START", null, app(), AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app(), AudioService.class);
        controller.withIntent(intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex)).startCommand(0, 1);
        idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : got) {
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
        return states;
    }

    private void trackEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesResumesMovesAndStops() {
        service.setPlaylist(list31());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tono de 523 Hz", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        send(service.getNextAction(), -1);
        assertEquals("Tono de 659 Hz", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals(0, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void anEndedTrackIsFollowedByTheRepeatMode() {
        Playlist list = list31();
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertTrue(service.isStopped());
        assertEquals(2, list.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertTrue(service.isPlaying());
        assertEquals(0, list.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        got.clear();
        trackEnds();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, list.currentIndex());
    }

    @Test
    public void aMissingAssetEndsInAnError() {
        Playlist list = list31();
        list.folder = "Audio448831/missing";
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        Intent error = got.get(got.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("No se puede reproducir Tono de 440 Hz", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void playingAListByIdHasItsManagerLoadItFirst() throws Exception {
        Playlist saved = list31();
        AudioService.notifyPlaylistExpanded(saved);   // no list with this id is known yet
        new Playlist.Loader(saved).save(app(), "Audio448831_playlist.json");
        Intent load = Audio448831_PlaylistManager.createLoadIntent(app(), "Audio448831_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio448831_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app(), 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);

        Intent sent = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(Audio448831_PlaylistManager.class, sent).create().startCommand(0, 1);
        waitFor(() -> service.isPlaying());
        assertEquals("Tono de 523 Hz", service.getNowPlayingText());

        // the manager registered the list it loaded, so another PLAY needs no load
        AudioService other = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        idle();
        assertTrue(other.isPlaying());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
