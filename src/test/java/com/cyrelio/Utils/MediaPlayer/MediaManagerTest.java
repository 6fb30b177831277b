/*
 * Drives MediaManager against Robolectric's shadow recorder and shadow players, and checks both
 * what it does to them and the callbacks it sends its listener. The shadow's create listener
 * captures each MediaPlayer the manager creates, so tests can index players in creation order.
 * Every callback is appended to one event list, and the tests assert its order. Playback runs on
 * the main looper's simulated clock. The shared clip lasts 1000 ms with no preparation delay, so
 * advancing the looper past that makes a clip complete.
 */
package com.cyrelio.Utils.MediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
	/**
	 * Listener callbacks as short strings, in the order they arrive; failure entries carry the
	 * manager's message after the colon, so tests can compare whole texts.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Filled by the create listener that hostMedia installs, so index 0 is the first player the
	 * manager made in the current test, index 1 the second, and so on.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * The one media info returned for every data source: 1000 ms long and prepared at once. An
	 * error scheduled on it applies to players that read it afterwards, since the same instance is
	 * shared.
	 */
	private final MediaInfo clip = new MediaInfo(1000, 0);
	/**
	 * Last buffer handed to onRecFinished; the playback steps replay exactly these bytes.
	 */
	private byte[] recorded;

	private final MediaManageListener listener = new MediaManageListener() {
		public void onRecFinished(byte[] rec_data) {
			recorded = rec_data;
			events.add("recorded");
		}
		public void onRecFailed(String error) {
			events.add("rec failed: " + error);
		}
		public void onPlayCompleted() {
			events.add("completed");
		}
		public void onPlayFailed(String error) {
			events.add("play failed: " + error);
		}
		public void onPlayStarted() {
			events.add("started");
		}
		public void onPlayPaused() {
			events.add("paused");
		}
		public void onPlayStopped() {
			events.add("stopped");
		}
		public void onOutOfMemoryOccurred(String error) {
			events.add("out of memory: " + error);
		}
	};

	private final MediaManager manager = new MediaManager(RuntimeEnvironment.getApplication(), listener);

	@Before
	public void hostMedia() {
		// Every data source maps to the same clip, whatever file path the manager passes to its
		// player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> clip);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** The recorder the manager started, as the host's microphone sees it. */
	private ShadowMediaRecorder recorder() {
		// Precondition: startRecord must already have run, because the manager's private recorder
		// field is read reflectively as it stands.
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(manager, "recorder"));
	}

	private static void play(Duration d) {
		// Advances the main looper's clock by d and runs what the shadow players scheduled in that
		// span, such as a completion or an injected error.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	@Test
	public void recordsPlaysPausesAndStops() throws Exception {
		assertTrue(manager.startRecord());
		ShadowMediaRecorder mic = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, mic.getOutputFormat());
		// Written to the recorder's output path in place of real audio; stopRecord is expected to
		// hand back exactly these bytes through onRecFinished.
		byte[] voice = "#!AMR\n voice".getBytes();
		Files.write(new File(mic.getOutputPath()).toPath(), voice);
		assertTrue(manager.stopRecord());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
		assertArrayEquals(voice, recorded);

		// Left channel at full volume, right channel muted; the next player the manager creates is
		// expected to receive these values.
		manager.setVolume(1, 0);
		assertTrue(manager.playMediaBuffer(recorded));
		ShadowMediaPlayer player = players.get(0);
		// The player's data source, read reflectively from the shadow's DataSource, is a file path
		// whose content must equal the buffer, so the manager plays a buffer by way of a file.
		assertArrayEquals(voice, Files.readAllBytes(new File((String) ReflectionHelpers.getField(player.getDataSource(), "dataSource")).toPath()));
		assertEquals(1f, player.getLeftVolume(), 0);
		assertEquals(0f, player.getRightVolume(), 0);
		assertTrue(manager.isPlaying());
		manager.pausePlaying();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertFalse(manager.isPlaying());

		// Each playMediaBuffer creates a new player, so the pause above stays on player 0 and the
		// stop is checked on player 1.
		assertTrue(manager.playMediaBuffer(recorded));
		manager.stopPlaying();
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(1).getState());
		assertTrue(manager.playMediaBuffer(recorded));
		// 1100 ms passes the clip's 1000 ms, so the third player completes and isPlaying turns
		// false.
		play(Duration.ofMillis(1100));
		assertFalse(manager.isPlaying());
		assertEquals(List.of("recorded", "started", "paused", "started", "stopped", "started", "completed"), events);
	}

	@Test
	public void reportsFailures() throws Exception {
		// A manager with no context refuses to record and reports why; one built with no arguments
		// has no listener, so its refusal to play adds nothing to the events.
		MediaManager noContext = new MediaManager(null, listener);
		assertFalse(noContext.startRecord());
		assertFalse(new MediaManager().playMediaBuffer(new byte[] {1}));
		// Empty and null buffers are refused without any callback, which is why only two events,
		// both recording failures, are counted below.
		assertFalse(manager.playMediaBuffer(new byte[0]));
		assertFalse(manager.playMediaBuffer(null));
		assertFalse("stop before any start", manager.stopRecord());
		assertEquals(2, events.size());
		assertEquals("rec failed: Context not set", events.get(0));
		assertTrue(events.get(1).startsWith("rec failed"));
		events.clear();

		assertTrue(manager.startRecord());
		MediaRecorder rec = ReflectionHelpers.getField(manager, "recorder");
		// Fires the recorder's error listener with the unknown-error code (1) and extra 7, as the
		// host would mid-recording.
		recorder().getErrorListener().onError(rec, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 7);
		// After that error, stopRecord has nothing to hand over and reports a second failure, "No
		// data".
		assertFalse("nothing recorded", manager.stopRecord());
		assertEquals(List.of("rec failed: Error occurred while recording. Error code is 1. Extra code is 7.",
				"rec failed: No data"), events);
		events.clear();

		// Pause and stop with nothing playing still report; with no volume set a clip plays at
		// full volume; a new clip stops and releases the one playing.
		manager.pausePlaying();
		manager.stopPlaying();
		assertTrue(manager.playMediaBuffer(new byte[] {1, 2}));
		assertEquals(1f, players.get(0).getLeftVolume(), 0);
		assertEquals(1f, players.get(0).getRightVolume(), 0);
		// Starting a second clip releases player 0, which its shadow shows as END.
		assertTrue(manager.playMediaBuffer(new byte[] {3}));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// The next player reads this clip and hits a server-died error (code 100) 200 ms in, which
		// 300 ms of looper time reaches; the expected list has "completed" after the failure.
		clip.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 5);
		assertTrue(manager.playMediaBuffer(new byte[] {4}));
		play(Duration.ofMillis(300));
		assertEquals(List.of("paused", "stopped", "started", "started", "started",
				"play failed: Error occurred while playing. Error code : 100. Extra code : 5.", "completed"), events);
	}
}
