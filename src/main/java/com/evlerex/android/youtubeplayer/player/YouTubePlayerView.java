/*
 * Wraps a WebView around an HTML player page: loadVideo reads the asset, fills in the video id and
 * loads it under the site address, and the PlaybackController commands run JavaScript on that
 * page. Events come back through the Bridge object, which moves them to the main thread and fans
 * them out to three listener lists, the controls view being first in both the event and time
 * lists. toggleFullscreen and release also notify the event listeners; release ends with the
 * WebView destroyed.
 */
package com.evlerex.android.youtubeplayer.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.youtubeplayer.ui.PlayerControls;
import com.evlerex.android.youtubeplayer.ui.PlayerControlsView;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: a WebView that loads the video site's embedded player for a video id (the page is
 * the asset player.html), with the controls overlay on top. The page reports the player's events
 * through the "Bridge" object; they reach the controls and every added listener on the main
 * thread. The player's own requests that carry a video_id are reported to the UrlListener.
 */
public class YouTubePlayerView extends FrameLayout implements PlaybackController {

    /** Receives the player's state changes. */
    public interface StateListener {
        /**
         * Gets the same state numbers as PlayerEventListener.onStateChange, 0 meaning ended.
         */
        void onStateChange(int state);
    }

    /** Receives the URLs of the embedded player's requests for a video. */
    public interface UrlListener {
        void onUrlResolved(String url);
    }

    private final WebView webView;
    private final PlayerControlsView controls;
    private final List<PlayerEventListener> eventListeners = new ArrayList<>();
    private final List<PlayerTimeListener> timeListeners = new ArrayList<>();
    /**
     * Only state changes reach these, after the event listeners have had them; YouTubeWindow and
     * PlayerLauncher register here.
     */
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single listener; setting another replaces it, and null stops the reports.
     */
    private UrlListener urlListener;
    private boolean fullscreen;
    private int normalHeight;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the page start the video right after loadVideo without a tap on the view.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new Bridge(), "Bridge");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                if (url.contains("video_id=") && urlListener != null) {
                    mainHandler.post(() -> urlListener.onUrlResolved(url));
                }
                return null;
            }
        });
        // The WebView is added first, so views added to this layout later are drawn above it.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controls = new PlayerControlsView(this, this);
        eventListeners.add(controls);
        timeListeners.add(controls);
    }

    public PlayerControls getPlayerUIController() {
        return controls;
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void setUrlListener(UrlListener listener) {
        urlListener = listener;
    }

    /** Loads the embedded player page for the video, which starts playing it. */
    @Override
    public void loadVideo(String videoId) {
        // The site address as base URL resolves the page's relative URLs against the site and
        // gives the page that origin.
        webView.loadDataWithBaseURL(KPOPTubeConfiguration.KT.Endpoints.siteUrl + "/",
                readPage().replace("{{videoId}}", videoId), "text/html", "utf-8", null);
    }

    /**
     * The asset is read again on each load; a missing or unreadable asset becomes an
     * IllegalStateException, so loadVideo fails instead of loading an empty page.
     */
    private String readPage() {
        try (InputStream in = getContext().getAssets().open("player.html")) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("player.html", e);
        }
    }

    @Override
    public void play() {
        webView.evaluateJavascript("player.playVideo()", null);
    }

    @Override
    public void pause() {
        webView.evaluateJavascript("player.pauseVideo()", null);
    }

    @Override
    public void seekTo(float seconds) {
        // The float is written in Java's decimal form: 12.5 gives player.seekTo(12.5, true).
        webView.evaluateJavascript("player.seekTo(" + seconds + ", true)", null);
    }

    /** "null" turns the captions off. */
    public void setCaptionLanguage(String languageCode) {
        webView.evaluateJavascript("setCaption('" + languageCode + "')", null);
    }

    /** Lets the player fill its parent, or gives it back its own height. */
    public void toggleFullscreen() {
        final ViewGroup.LayoutParams params = getLayoutParams();
        fullscreen = !fullscreen;
        // With no layout params only the flag flips, and the listeners are still told.
        if (params != null) {
            if (fullscreen) {
                // Entering saves the height, say 600 px, and fills the parent; leaving sets 600
                // back, so normalHeight only holds a real value after an entry.
                normalHeight = params.height;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.height = normalHeight;
            }
            setLayoutParams(params);
        }
        for (PlayerEventListener listener : eventListeners) {
            if (fullscreen) listener.onEnterFullscreen();
            else listener.onExitFullscreen();
        }
    }

    public void release() {
        // Listeners hear onRelease while the WebView still exists; it is destroyed last.
        for (PlayerEventListener listener : eventListeners) listener.onRelease();
        webView.destroy();
    }

    /** The page's side of the player: each call is handed to the listeners on the main thread. */
    public class Bridge {
        @JavascriptInterface
        public void onReady() {
            // JavaScript interface methods are called on a WebView background thread, so each
            // event is posted to the main handler.
            mainHandler.post(() -> { for (PlayerEventListener l : eventListeners) l.onReady(); });
        }

        @JavascriptInterface
        public void onStateChange(final int state) {
            // Within one post the event listeners run before the state listeners, so the controls
            // have the new state before a listener such as YouTubeWindow starts the next video.
            mainHandler.post(() -> {
                for (PlayerEventListener l : eventListeners) l.onStateChange(state);
                for (StateListener l : stateListeners) l.onStateChange(state);
            });
        }

        @JavascriptInterface
        public void onError(final int code) {
            mainHandler.post(() -> { for (PlayerEventListener l : eventListeners) l.onError(code); });
        }

        @JavascriptInterface
        public void onVideoId(final String videoId) {
            mainHandler.post(() -> { for (PlayerEventListener l : eventListeners) l.onVideoId(videoId); });
        }

        @JavascriptInterface
        public void onApiChange() {
            mainHandler.post(() -> { for (PlayerEventListener l : eventListeners) l.onApiChange(); });
        }

        @JavascriptInterface
        public void onCurrentTime(final float seconds) {
            // Time updates go only to the time listeners, the controls view among them.
            mainHandler.post(() -> { for (PlayerTimeListener l : timeListeners) l.onCurrentTime(seconds); });
        }

        @JavascriptInterface
        public void onDuration(final float seconds) {
            mainHandler.post(() -> { for (PlayerTimeListener l : timeListeners) l.onDuration(seconds); });
        }

        @JavascriptInterface
        public void onLoadedFraction(final float fraction) {
            mainHandler.post(() -> { for (PlayerTimeListener l : timeListeners) l.onLoadedFraction(fraction); });
        }
    }
}
