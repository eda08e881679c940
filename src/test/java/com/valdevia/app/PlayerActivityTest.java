/*
 * Robolectric tests that run PlayerActivity against real loopback sockets while ExoPlayer's own
 * threads load the media. serveWav builds a WAV file on the fly, and silentUrl gives a port that
 * connects but never replies. runUntil advances the main looper's fake clock in steps until a
 * condition holds, so timeouts and retries measured on that clock can be reached. Each test opens
 * the activity with a url extra, reads its private player by reflection, and checks how it
 * finished through result(). tearDown destroys the activity and closes the sockets after each
 * test.
 */
package com.valdevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  private ActivityController<PlayerActivity> controller;
  private HttpServer server;
  private ServerSocket socket;
  /**
   * Read on the server's thread, hence volatile; it starts completed so responses go out at once,
   * and a test swaps in an open future to hold the file back.
   */
  private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);

  @After
  public void tearDown() throws Exception {
    // Tests that already destroyed the activity skip a second destroy.
    if (!controller.get().isDestroyed()) controller.destroy();
    if (server != null) server.stop(0);
    if (socket != null) socket.close();
  }

  private PlayerActivity open(String url) throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
    controller = Robolectric.buildActivity(PlayerActivity.class, intent.putExtra("url", url)).setup();
    return controller.get();
  }

  /** Serves N seconds of 8 kHz 16-bit mono silence as a WAV file, once the gate is open. */
  private String serveWav(int seconds) throws Exception {
    server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
    server.createContext("/", exchange -> {
      gate.join();
      // At 8000 samples per second and 2 bytes per sample, one second is 16000 bytes; seconds = 60
      // gives 960000.
      int n = 16000 * seconds;
      // The header is 44 bytes: 4 for RIFF, 4 for the size, 8 for "WAVEfmt ", 4 for the chunk size
      // of 16, four ints of format data, then 4 for "data" and 4 for n. This is also why the RIFF
      // size is 36 + n, everything after its first 8 bytes.
      ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
      wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001)
        .putInt(8000).putInt(16000).putInt(0x100002).put("data".getBytes()).putInt(n);
      // allocate leaves the sample bytes at zero, which is the silence, and the full length is
      // known before sending.
      exchange.sendResponseHeaders(200, wav.capacity());
      exchange.getResponseBody().write(wav.array());
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
  }

  /** A loopback port that accepts connections and never answers. */
  private String silentUrl() throws Exception {
    // A backlog of 50 lets the system complete connections that are never accepted, so the player
    // connects and then waits with no reply.
    socket = new ServerSocket(0, 50, LOOPBACK);
    return "http://127.0.0.1:" + socket.getLocalPort() + "/v.mp4";
  }

  private static ExoPlayer player(PlayerActivity activity) throws Exception {
    Field field = PlayerActivity.class.getDeclaredField("player");
    field.setAccessible(true);
    return (ExoPlayer) field.get(activity);
  }

  /** Advances the main looper's clock in small steps while ExoPlayer's real threads work. */
  private static boolean runUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
    // Each pass moves the looper clock by 50 ms but sleeps only 10 ms of real time, so maxMs
    // counts looper time; 20000 allows at most 400 passes.
    for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
    return done.getAsBoolean();
  }

  private static Intent result(Activity activity, int code) {
    // A result only counts once the activity is finishing; the intent returned may be null.
    assertTrue(activity.isFinishing());
    assertEquals(code, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent();
  }

  @Test
  public void playsToTheEnd() throws Exception {
    PlayerActivity activity = open(serveWav(1));
    // Finishing on its own here means the short file played through.
    assertTrue(runUntil(activity::isFinishing, 20000));
    Intent result = result(activity, Activity.RESULT_OK);
    assertTrue(result.getBooleanExtra("ended", false));
    // 16000 bytes at 16000 bytes per second is one second, so the duration is 1000 ms.
    assertEquals(1000, result.getLongExtra("dur", 0));
    assertTrue(result.getLongExtra("pos", 0) > 0);
    // 4 is Media3's Player.STATE_ENDED value, and the WAV has no video track, hence video=-.
    assertEquals("etat=4 video=- audio=audio/raw", result.getStringExtra("info"));
    assertEquals("", result.getStringExtra("error"));
  }

  @Test
  public void failureRetriesThreeTimesThenReportsTheCode() throws Exception {
    // Binding and then closing yields a port with nothing listening, so each connection attempt is
    // refused.
    ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
    closed.close();
    PlayerActivity activity = open("http://127.0.0.1:" + closed.getLocalPort() + "/v.mp4");
    AtomicInteger errors = new AtomicInteger();
    player(activity).addListener(new Player.Listener() {
      @Override
      public void onPlayerError(PlaybackException e) {
        errors.incrementAndGet();
      }
    });
    assertTrue(runUntil(activity::isFinishing, 24000));
    // Four errors: the first attempt plus three retries.
    assertEquals(4, errors.get());
    String code = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
    assertEquals("⚠ " + code, ShadowToast.getTextOfLatestToast());
    Intent result = result(activity, Activity.RESULT_OK);
    assertEquals(code, result.getStringExtra("error"));
    // The default is true, so this fails if the ended extra is missing rather than false.
    assertFalse(result.getBooleanExtra("ended", true));
  }

  @Test
  public void neverReadyTimesOutAfter25Seconds() throws Exception {
    PlayerActivity activity = open(silentUrl());
    // Still open after 24 s of looper time and finished within the next 2 s brackets a timeout of
    // about 25 s.
    assertFalse(runUntil(activity::isFinishing, 24000));
    assertTrue(runUntil(activity::isFinishing, 2000));
    assertEquals("TIMEOUT", result(activity, Activity.RESULT_OK).getStringExtra("error"));
  }

  /** Waits for READY, then hides the controls and presses a key. */
  private static void press(PlayerActivity activity, int key) throws Exception {
    ExoPlayer player = player(activity);
    // Keys are only meaningful once the media is loaded, so the helper waits for READY first.
    assertTrue(runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 20000));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // The content root's first child is the PlayerView and its second child follows the
    // controller's visibility, as the asserts below check.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ((PlayerView) root.getChildAt(0)).hideController();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(View.GONE, root.getChildAt(1).getVisibility());
    // The key must be reported as handled, and with the controls hidden it also brings them back.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertTrue(((PlayerView) root.getChildAt(0)).isControllerFullyVisible());
    assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
  }

  @Test
  public void remoteKeysShowControlsSeekAndClose() throws Exception {
    // Audio plays far ahead of the looper's clock: the file waits until the player is paused.
    gate = new CompletableFuture<>();
    PlayerActivity activity = open(serveWav(60));
    ExoPlayer player = player(activity);
    // The pause and seek happen before the gate opens, so no audio has played and the position
    // stays at 15000.
    player.pause();
    player.seekTo(15000);
    gate.complete(null);
    // With the controls hidden, center only shows them: playback stays paused and the position
    // does not move.
    press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(player.getPlayWhenReady());
    assertEquals(15000, player.getCurrentPosition());
    press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
    // Right seeks 10000 ms forward, from 15000 to 25000; left below returns to 15000.
    assertEquals(25000, player.getCurrentPosition());
    press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals(15000, player.getCurrentPosition());

    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Intent result = result(activity, Activity.RESULT_OK);
    assertEquals(15000, result.getLongExtra("pos", 0));
    // 60 seconds of audio gives 60000 ms.
    assertEquals(60000, result.getLongExtra("dur", 0));
    assertTrue(result.getStringExtra("info").endsWith(" video=- audio=audio/raw"));
    assertFalse(result.getBooleanExtra("ended", true));
  }

  @Test
  public void withoutUrlFinishesCanceled() {
    // No url extra, so the activity ends at once with RESULT_CANCELED and no result intent.
    controller = Robolectric.buildActivity(PlayerActivity.class).setup();
    assertNull(result(controller.get(), Activity.RESULT_CANCELED));
  }

  @Test
  public void leavingPausesReleasesAndReappliesImmersiveMode() throws Exception {
    PlayerActivity activity = open(silentUrl());
    ExoPlayer player = player(activity);
    View decor = activity.getWindow().getDecorView();
    // Clearing the flags first means only the focus change below can set immersive sticky again.
    decor.setSystemUiVisibility(0);
    activity.onWindowFocusChanged(true);
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

    controller.pause();
    assertFalse(player.getPlayWhenReady());
    controller.stop().destroy();
    assertTrue(player.isReleased());
    // Moving 30 s of looper time, past the 25 s timeout, checks that no timeout fires and sets a
    // result after the activity is gone.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    assertNull(shadowOf(activity).getResultIntent());
  }
}
