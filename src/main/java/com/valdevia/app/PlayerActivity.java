/*
 * Full-screen video player that reads the url, title, ua and startMs extras and plays the stream
 * with an ExoPlayer inside a PlayerView. The player listener, the 25 s timeout and the key
 * handling share the fields ended, error, retries and started. Every exit route goes through
 * finishWithResult, which packs position, duration, format info and those fields into the result
 * intent. onDestroy releases and nulls the player, so each callback checks player before use.
 */
package com.valdevia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

// Lecteur vidéo natif Vylo — Media3 ExoPlayer + PlayerView (contrôles, piste audio, sous-titres).
public class PlayerActivity extends Activity {
  private ExoPlayer player;
  private PlayerView view;
  private boolean ended = false;
  private String error = "";
  /**
   * Counts retries since the last READY state and is capped at 3 in onPlayerError.
   */
  private int retries = 0;
  private boolean started = false; // passé à l'état READY au moins une fois (filet TIMEOUT)

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    Intent intent = getIntent();
    String url = intent.getStringExtra("url");
    String title = intent.getStringExtra("title");
    String ua = intent.getStringExtra("ua");
    // Defaults to 0, which later means start at the default position.
    long startMs = intent.getLongExtra("startMs", 0);
    // Without a url the activity ends before setResult, so the caller gets the default canceled
    // result while view and player stay null.
    if (url == null || url.isEmpty()) {
      finish();
      return;
    }

    // Conteneur : vidéo + barre de titre en haut
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    view = new PlayerView(this);
    view.setKeepScreenOn(true);
    view.setShowSubtitleButton(true);
    view.setControllerShowTimeoutMs(4000);
    view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
    root.addView(view, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Barre de titre — visible en même temps que les contrôles.
    TextView titleView = new TextView(this);
    titleView.setText(title == null ? "" : title);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(18);
    titleView.setShadowLayer(6f, 0f, 1f, Color.BLACK);
    titleView.setPadding(40, 28, 40, 0);
    titleView.setMaxLines(1);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tlp.gravity = Gravity.TOP;
    root.addView(titleView, tlp);
    // The controller's visibility value goes straight to the title, so it shows and hides with the
    // controls; the cast picks the PlayerView listener overload.
    view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
      visibility -> titleView.setVisibility(visibility));

    setContentView(root);
    hideBars();

    // Décodage : natif d'abord, extensions ensuite, avec repli sur un autre décodeur en cas d'échec.
    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(20000)
      .setReadTimeoutMs(30000);
    // A missing or empty ua keeps the factory's default User-Agent.
    if (ua != null && !ua.isEmpty()) httpFactory.setUserAgent(ua);

    // Extension renderers come after the platform decoders, and decoder fallback tries another
    // decoder if one fails to initialise. DefaultDataSource sends http(s) URIs through httpFactory
    // and still accepts other schemes.
    player = new ExoPlayer.Builder(
      this,
      new DefaultRenderersFactory(this)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        .setEnableDecoderFallback(true)
    )
      .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory)))
      .setSeekBackIncrementMs(10000)
      .setSeekForwardIncrementMs(10000)
      .build();
    view.setPlayer(player);

    player.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
          ended = true;
          finishWithResult();
        }
        if (state == Player.STATE_READY) {
          // Reaching READY gives later failures a fresh set of 3 retries and disarms the 25 s
          // timeout.
          retries = 0;
          started = true;
        }
      }

      // Erreur : jusqu'à 3 nouvelles tentatives à la même position,
      // puis on affiche une notice et on rend le résultat.
      @Override
      public void onPlayerError(PlaybackException e) {
        // Example: failures 1, 2 and 3 each re-prepare at the current position, and a 4th failure
        // with no READY in between ends the activity. playWhenReady stays true, so playback
        // resumes after preparing.
        if (retries < 3 && player != null) {
          retries++;
          player.seekTo(player.getCurrentPosition());
          player.prepare();
          return;
        }
        error = e.getErrorCodeName();
        Toast.makeText(PlayerActivity.this, "⚠ " + error, Toast.LENGTH_LONG).show();
        finishWithResult();
      }
    });

    // Filet : si la lecture n'a pas démarré en 25 s, on rend une notice.
    view.postDelayed(() -> {
      // started stays false until READY, so a stream that never gets ready closes after 25 s;
      // isFinishing skips this once the activity is already ending.
      if (player != null && !started && !isFinishing()) {
        error = "TIMEOUT";
        finishWithResult();
      }
    }, 25000);

    // A startMs of 0 or less passes C.TIME_UNSET, which starts at the item's default position.
    player.setMediaItem(
      MediaItem.fromUri(Uri.parse(url)),
      startMs > 0 ? startMs : C.TIME_UNSET
    );
    player.setPlayWhenReady(true);
    player.prepare();
  }

  // Mode immersif : masque les barres d'état et de navigation.
  private void hideBars() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplies the immersive flags each time the window regains focus.
    if (hasFocus) hideBars();
  }

  /** Télécommande TV : certaines touches sont traitées avant d'être transmises à PlayerView. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (view == null) return super.dispatchKeyEvent(event);

    // Only key-down events are intercepted; key-up events and unmatched keys go to PlayerView.
    if (player != null && event.getAction() == KeyEvent.ACTION_DOWN) {
      int kc = event.getKeyCode();

      // Stop média / Retour / Échap → quitte en rendant le résultat.
      if (kc == KeyEvent.KEYCODE_MEDIA_STOP
        || kc == KeyEvent.KEYCODE_BACK
        || kc == KeyEvent.KEYCODE_ESCAPE) {
        finishWithResult();
        return true;
      }

      // Contrôleur caché → OK/Entrée affiche l'overlay sans agir sur la lecture.
      boolean visible = view.isControllerFullyVisible();
      // While the controller is fully visible, OK and arrow keys fall through to PlayerView and
      // act on the focused control.
      if (!visible) {
        if (kc == KeyEvent.KEYCODE_DPAD_CENTER
          || kc == KeyEvent.KEYCODE_ENTER
          || kc == KeyEvent.KEYCODE_NUMPAD_ENTER) {
          view.showController();
          return true;
        }
        // Flèches gauche/droite → recul/avance rapide et affichage des contrôles.
        if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
          // Moves by the 10 s increments set on the builder.
          player.seekBack();
          view.showController();
          return true;
        }
        if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
          player.seekForward();
          view.showController();
          return true;
        }
      }
    }

    // Unhandled keys go to PlayerView first, then to the default Activity handling.
    boolean handled = view.dispatchKeyEvent(event);
    if (!handled) handled = super.dispatchKeyEvent(event);
    return handled;
  }

  @Override
  public void onBackPressed() {
    finishWithResult();
  }

  private void finishWithResult() {
    Intent result = new Intent();
    if (player != null) {
      // An unknown duration (C.TIME_UNSET) is reported as 0, and pos and dur are left out entirely
      // once the player is released.
      long dur = player.getDuration();
      result.putExtra("pos", player.getCurrentPosition());
      result.putExtra("dur", dur == C.TIME_UNSET ? 0 : dur);
    }
    String info = "";
    // Any exception while reading the formats leaves info empty instead of stopping the result.
    try {
      if (player != null) {
        // Shows the sample MIME type, or - when no format is selected.
        final String vid = player.getVideoFormat() == null ? "-" : player.getVideoFormat().sampleMimeType;
        final String aud = player.getAudioFormat() == null ? "-" : player.getAudioFormat().sampleMimeType;
        info = "etat=" + player.getPlaybackState() + " video=" + vid + " audio=" + aud;
      }
    } catch (Exception ignored) {}
    result.putExtra("info", info);
    result.putExtra("ended", ended);
    result.putExtra("error", error);
    // RESULT_OK is sent for completion, errors and user exits alike; ended and error tell them
    // apart.
    setResult(Activity.RESULT_OK, result);
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (player != null) player.pause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (player != null) {
      // Nulling player makes the listener, the timeout and finishWithResult skip player calls.
      player.release();
      player = null;
    }
  }
}
