/*
 * Hosts the IPTV library, a local HTML page in a WebView, and connects it to native code through
 * the IptvNative bridge. The page calls request() with a call id and an action. The bridge sends
 * each action to one of four executor pools, runs it against IptvStore or the settings helpers,
 * and returns the answer through window.iptvResult with that id. Static methods let other screens,
 * such as the player, drive the page through the instances held in active (set on resume, cleared
 * on pause) and channelSource (set on create or play, cleared on destroy). Remote keys become
 * synthetic DOM key events, and a counter cancels stale soft-keyboard show attempts.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Subclasses change behaviour only through standalone(), phoneLayout() and returnToHost(). Each
 * instance owns its executors and its WebView until onDestroy shuts them down.
 */
public class IptvActivity extends Activity {
    /**
     * Handles every bridge action that is not a catalog or play action, plus playlist file
     * imports.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Catalog reads are split by the payload's background flag, so prefetch work queued on
     * backgroundCatalog does not delay list, categories or details calls the user is waiting on.
     */
    private final ExecutorService catalog = Executors.newFixedThreadPool(2);
    private final ExecutorService backgroundCatalog = Executors.newFixedThreadPool(2);
    /**
     * A single thread, so play requests run one at a time in the order they arrive.
     */
    private final ExecutorService playback = Executors.newSingleThreadExecutor();
    private WebView web;
    private LivePreview livePreview;
    /**
     * Volatile because bridge threads and executor tasks read it while onDestroy writes it on the
     * UI thread.
     */
    private volatile boolean disposed;
    /**
     * Generation counter for keyboard requests. Each show, hide, back press or detected close
     * increments it, and delayed retries give up once their captured value no longer matches.
     */
    private long keyboardRequest;
    private boolean imeVisible;
    /**
     * Holds the account name from importPlaylistFile until the picker result arrives in
     * onActivityResult.
     */
    private String playlistImportName = "";
    /**
     * This flag and the three below feed the onResume decision on whether to bounce back to the
     * home screen instead of showing this page again.
     */
    boolean explicitReentry;
    boolean returnFromBackground;
    boolean hasResumed;
    boolean externalResultPending;
    /**
     * Instance currently in the resumed state. Used only to notify the page about removed
     * accounts.
     */
    static volatile IptvActivity active;
    /**
     * Instance the player talks to when changing channel, episode or favourite.
     */
    static volatile IptvActivity channelSource;

    /**
     * The removed account JSON is put straight into the script as an object literal. disposed is
     * checked again inside the UI runnable because the activity may be destroyed between posting
     * and running.
     */
    static void savedAccountRemoved(JSONObject removed) {
        final IptvActivity host = active;
        if (host == null || host.disposed || host.isFinishing()) return;
        host.runOnUiThread(() -> {
            if (host.web != null && !host.disposed)
                host.web.evaluateJavascript("if(window.IptvTvBridge&&IptvTvBridge.accountRemoved)IptvTvBridge.accountRemoved("+removed.toString()+")",null);
        });
    }

    /**
     * Asks the page to move delta items from the given playlist and provider ids. If the page's
     * promise reports the change was not sent and gives a message, that message comes back through
     * playerNotice as a toast.
     */
    static void changePlayback(int delta,String previousPlaylistId,String previousProviderId) {
        final IptvActivity host=channelSource;
        if(host==null||host.isFinishing()||host.web==null)return;
        host.runOnUiThread(()->host.web.evaluateJavascript("if(window.IptvUI)IptvUI.changePlayback("+delta+","+JSONObject.quote(previousPlaylistId)+","+JSONObject.quote(previousProviderId)+").then(function(r){if(!r.sent&&r.message)IptvNative.playerNotice(r.message);})",null));}


    /**
     * Returns false when no live page can take the request, so the caller must handle the end of
     * the episode itself. Otherwise the script tries to advance to the next episode and falls back
     * to IptvNative.episodeComplete when IptvUI is missing, the change is not sent or the promise
     * rejects.
     */
    static boolean completeEpisode(String completedEpisodeId) {
        final IptvActivity host = channelSource;
        if (host == null || host.disposed || host.isFinishing()
                || host.web == null) return false;
        host.runOnUiThread(() -> {
            if (host.web == null) return;
            String id = JSONObject.quote(completedEpisodeId);
            host.web.evaluateJavascript("(function(){var id=" + id
                    + ";if(!window.IptvUI){IptvNative.episodeComplete(id);return;}"
                    + "Promise.resolve(IptvUI.changeEpisode(1,id,true)).then(function(r){"
                    + "if(!r||!r.sent)IptvNative.episodeComplete(id);"
                    + "},function(){IptvNative.episodeComplete(id);});})()", null);
        });
        return true;
    }

    /**
     * Same notice path as changePlayback, but steps through episodes relative to
     * completedEpisodeId.
     */
    static void changeEpisode(int delta,String completedEpisodeId){final IptvActivity host=channelSource;if(host==null||host.isFinishing()||host.web==null)return;host.runOnUiThread(()->{if(host.web!=null)host.web.evaluateJavascript("if(window.IptvUI)IptvUI.changeEpisode("+delta+","+JSONObject.quote(completedEpisodeId)+").then(function(r){if(!r.sent&&r.message)IptvNative.playerNotice(r.message);})",null);});}


    /**
     * Fire-and-forget: the page's result is ignored, and nothing happens if IptvUI is not defined.
     */
    static void changeLive(int delta,String currentChannelId){
        final IptvActivity host=channelSource;
        if(host==null||host.isFinishing()||host.web==null)return;
        host.runOnUiThread(()->{if(host.web!=null)host.web.evaluateJavascript("if(window.IptvUI)IptvUI.changeLive("+delta+","+JSONObject.quote(currentChannelId)+")",null);});}

    /**
     * Runs only when the page defines IptvUI.playerFavorite. id and kind are quoted so they reach
     * the script as string literals.
     */
    static void togglePlayerFavorite(String id,String kind){
        final IptvActivity host=channelSource;
        if(host==null||host.isFinishing()||host.web==null)return;
        host.runOnUiThread(()->{if(host.web!=null)host.web.evaluateJavascript("if(window.IptvUI&&IptvUI.playerFavorite)IptvUI.playerFavorite("+JSONObject.quote(id)+","+JSONObject.quote(kind)+")",null);});}


    /**
     * In standalone mode the home activity is resolved by class name within this package.
     * Otherwise TvActivity is the target. CLEAR_TOP with SINGLE_TOP reuses an existing home
     * instance, and then this screen finishes.
     */
    private void reopenHome() {
        Intent intent = standalone()
                ? new Intent().setClassName(this, getPackageName() + ".MainActivity")
                : new Intent(this, TvActivity.class);
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Default is the embedded TV build. Standalone skips the TvActivity server check in onCreate
     * and disables subscription QR.
     */
    protected boolean standalone(){return false;}

    protected boolean phoneLayout() { return false; }

    /**
     * When true, onResume may send the user back to the home screen after a return from the
     * background.
     */
    protected boolean returnToHost() { return true; }

    public final class Bridge {
        @JavascriptInterface
        public void syncParentalRules(final String encoded) {
            IptvParentalStore.sync(IptvActivity.this, encoded);
        }

        @JavascriptInterface
        public void showParentalPrompt() {
            // Closes any open player and stops the inline preview so no stream keeps playing while
            // the page shows the parental prompt.
            runOnUiThread(() -> {
                PlayerActivity player = PlayerActivity.active;
                if (player != null) player.finish();
                if (livePreview != null) livePreview.stop();
            });
        }

        @JavascriptInterface
        public String plusIdentityJson() {
            return PlusIdentity.read(IptvActivity.this);
        }

        @JavascriptInterface
        public void savePlusIdentity(final String encoded) {
            PlusIdentity.save(IptvActivity.this, encoded);
        }

        @JavascriptInterface
        public boolean qrRelayAvailable() {
            return true;
        }

        /**
         * The name is stored on the UI thread before the picker launches. Request code 9678 is
         * matched in onActivityResult, and the overridden startActivityForResult marks a result as
         * pending so the return does not bounce home.
         */
        @JavascriptInterface
        public void importPlaylistFile(final String accountName) {
            runOnUiThread(() -> {
                playlistImportName = accountName;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),9678);
                } catch (ActivityNotFoundException e) {
                    // Reports the missing picker to the page in the current UI language instead of
                    // throwing.
                    playlistImportResult(false,UiSettings.text(IptvActivity.this,
                            "الجهاز لا يوفر متصفح ملفات. ثبّت مدير ملفات يدعم اختيار المستندات أو استخدم رابط M3U.",
                            "No document picker is installed. Install a compatible file manager or use an M3U URL."));
                }
            });
        }

        @JavascriptInterface
        public boolean supportsSubscriptionQr() {
            // Offered only in the embedded build and only while the phone link server reports it
            // is running.
            return !standalone() && PhoneLinkServer.running();
        }

        @JavascriptInterface
        public void subscriptionQr() {
            runOnUiThread(() -> SubscriptionSetup.show(IptvActivity.this));
        }

        @JavascriptInterface
        public boolean supportsMultiView() {
            return true;
        }

        @JavascriptInterface
        public void multiView(final String encodedLive) {
            // AppLocks.guard runs the block only after the play lock passes. Preview and radio are
            // stopped first so they do not keep playing under the multi view screen.
            runOnUiThread(() -> AppLocks.guard(IptvActivity.this,
                    "local.tvmorph.tv.play", () -> {
                if (livePreview != null) livePreview.stop();
                RadioPlayback.get(IptvActivity.this).stop();
                Intent intent = new Intent(IptvActivity.this, MultiViewActivity.class);
                // Favourites are forwarded only when shorter than 200,000 characters, so a large
                // list does not exceed the intent transaction size. Otherwise multi view opens
                // without them.
                if (encodedLive != null && encodedLive.length() < 200_000)
                    intent.putExtra("favorites", encodedLive);
                startActivity(intent);
            }));
        }

        @JavascriptInterface
        public void preview(final String id) {
            // On the phone layout livePreview stays null, so this and stopPreview do nothing.
            if (livePreview != null) livePreview.request(id);
        }

        @JavascriptInterface
        public void stopPreview() {
            if (livePreview != null) livePreview.stop();
        }

        @JavascriptInterface
        public boolean supportsLivePreview() {
            return livePreview != null;
        }

        @JavascriptInterface
        public void episodeComplete(final String completedEpisodeId) {
            // Called by the script built in completeEpisode when the page cannot advance, so the
            // player closes for that episode.
            PlayerActivity player = PlayerActivity.active;
            if (player != null) player.finishCompletedEpisode(completedEpisodeId);
        }

        @JavascriptInterface
        public void openTrailer(final String encoded) {
            runOnUiThread(() -> TrailerDialog.open(IptvActivity.this, encoded));
        }

        @JavascriptInterface
        public void playerNotice(final String message) {
            if (message == null) return;
            // Messages from the page are cut to 200 characters before the toast.
            final String safeMessage = message.substring(0, Math.min(200, message.length()));
            runOnUiThread(() -> Toast.makeText(IptvActivity.this, safeMessage, Toast.LENGTH_LONG).show());
        }

        @JavascriptInterface
        public boolean supportsAppUpdate() {
            // Updates are offered only for the two package names listed; updateApp checks this
            // again before running.
            return getPackageName().equals("local.tvmorph.tv")
                    || getPackageName().equals("local.morph.iptv");
        }

        @JavascriptInterface
        public void updateApp() {
            if (supportsAppUpdate()) runOnUiThread(() -> OfficialUpdate.check(IptvActivity.this, true));
        }

        /**
         * Routing example: "play" goes to playback; "list" with payload {"background":true} goes
         * to backgroundCatalog; "details" without that flag goes to catalog; "accounts" goes to
         * worker. For catalog actions the payload is parsed here as well, so a malformed payload
         * throws JSONException before submission and the page gets no result for that call id.
         */
        @JavascriptInterface
        public void request(final String callId, final String action, final String payload) {
            if (disposed) return;
            try {
                ExecutorService executor = action.equals("play")
                        ? playback
                        : (action.equals("list") || action.equals("categories") || action.equals("details"))
                                ? (new JSONObject(payload).optBoolean("background")
                                        ? backgroundCatalog
                                        : catalog)
                                : worker;
                // Runs off the UI thread. Every branch either sets value or throws, and the throw
                // is turned into an error result below.
                executor.execute(() -> {
                Object value;
                boolean ok = true;
                try {
                    JSONObject data = new JSONObject(payload);
                    IptvStore store = IptvStore.get(IptvActivity.this);
                    if (action.equals("qrLink")) value = PhoneQrRelay.request(data);
                    else if (action.equals("importPlaylistText")) value = store.importPlaylistText(
                            data.optString("text"),data.optString("name"));
                    else if (action.equals("accounts")) value = store.accounts();
                    else if (action.equals("removeAccount"))
                        value = store.removeAccount(data.optString("accountId"));
                    else if (action.equals("removePlaylistFile"))
                        value = store.removePlaylistFile(data.optString("accountId"));
                    else if (action.equals("accountInfo")) value = store.accountInfo(data);
                    else if (action.equals("history")) value = store.history();
                    else if (action.equals("epg")) value = store.epg(data.optString("id"));
                    else if (action.equals("connect")) value = store.connect(data);
                    else if (action.equals("summary")) value = store.summary();
                    else if (action.equals("categories")) value = store.categories(data.optString("kind", "live"));
                    else if (action.equals("list")) value = store.list(data);
                    else if (action.equals("refresh")) { store.refresh(); value = new JSONObject().put("refreshed", true); }
                    else if (action.equals("settings")) value = UiSettings.get(IptvActivity.this);
                    else if (action.equals("saveSettings")) value = UiSettings.save(IptvActivity.this, data);
                    else if (action.equals("clearProgress")) {
                        PlaybackMemory.clear(IptvActivity.this);
                        value = new JSONObject().put("cleared", true);
                    }
                    else if (action.equals("progress")) value = store.progress(data.optJSONArray("items"));
                    else if (action.equals("details")) value = store.details(data);
                    else if (action.equals("play")) { play(IptvActivity.this, data); value = new JSONObject().put("sent", true); }
                    else throw new Exception("Unsupported action");
                } catch (Exception error) {
                    // The exception message becomes the error text. When it has none, a fixed
                    // Arabic fallback is used.
                    ok = false; value = error.getMessage() == null ? "تعذّر تحميل المكتبة." : error.getMessage();
                }
                final boolean okFinal = ok; final Object valueFinal = value;
                // A JSONObject value is placed in the script as a literal. Anything else,
                // including error text, goes in as a quoted string. The result is dropped if the
                // activity is already gone.
                runOnUiThread(() -> {
                    if (!disposed && !isFinishing() && web != null)
                        web.evaluateJavascript("window.iptvResult("+JSONObject.quote(callId)+","+okFinal+","+
                                (valueFinal instanceof JSONObject ? valueFinal.toString() : JSONObject.quote(String.valueOf(valueFinal)))+");",null);
                });
                });
            } catch (RejectedExecutionException | JSONException ignored) { }
        }

        @JavascriptInterface
        public void hideKeyboard() {
            runOnUiThread(() -> {
                // Incrementing the counter cancels any pending showReadyKeyboard or watchKeyboard
                // retry.
                keyboardRequest++;
                if (web != null) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                }
            });
        }

        @JavascriptInterface
        public void reloadSource() {
            runOnUiThread(() -> {
                if (web != null && !disposed) {
                    if (livePreview != null) livePreview.stop();
                    web.reload();
                }
            });
        }

        @JavascriptInterface
        public void showKeyboard(String id, String type) {
            // Only these input ids can raise the keyboard. Any other id returns before anything is
            // posted.
            if (!Arrays.asList("prayer-city","account-keyboard-value","unified-query","search","account-server","account-port",
                    "account-mac","account-user","account-password","account-name").contains(id)) return;
            runOnUiThread(() -> {
                if (isFinishing() || web == null) return;
                // The script confirms that the element exists, has focus and is editable. The
                // keyboard opens only if that is true and no newer keyboard request has arrived in
                // the meantime.
                final long request = ++keyboardRequest;
                if (!web.hasFocus()) web.requestFocus();
                web.evaluateJavascript("(function(){var e=document.getElementById("
                        + JSONObject.quote(id) + ");return !!(e&&document.activeElement===e&&!e.readOnly);})()",
                        ready -> {
                            if (!"true".equals(ready) || request != keyboardRequest || isFinishing()) return;
                    showReadyKeyboard(request, 0);
                        });
            });
        }

        @JavascriptInterface
        public void prayerSchedule(String encoded) {
            // Prayer scheduling is ignored on the phone layout.
            if (phoneLayout()) return;
            AdhanPlayback.get(IptvActivity.this).update(encoded);
        }

        @JavascriptInterface
        public void stopAdhan() {
            AdhanPlayback.get(IptvActivity.this).cancel();
        }

        @JavascriptInterface
        public String deviceInfo() {
            try {
                // Any failure while gathering capabilities yields an empty JSON object, so the
                // page always receives parseable text.
                return DeviceCapabilities.info(IptvActivity.this).toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface
        public String performanceMode() {
            // Falls back to "light" when no mode has been saved.
            return UiSettings.prefs(IptvActivity.this)
                    .getString("performanceMode", "light");
        }

        @JavascriptInterface
        public String settingsJson() {
            try {
                // Adds the appearance stored in the "cleartv" preferences to the UI settings. Any
                // exception yields "{}".
                return UiSettings.get(IptvActivity.this)
                        .put("phoneAppearance",getSharedPreferences("cleartv",MODE_PRIVATE)
                                .getString("appearance","light")).toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }
        @JavascriptInterface
        public void kids() {
            // Opens a fixed live stream in the player. Its parental deadline is computed as if for
            // an item marked kids, and preview and radio are stopped first.
            runOnUiThread(() -> AppLocks.guard(IptvActivity.this, "local.tvmorph.tv.kids", () -> {
                if (livePreview != null) livePreview.stop();
                RadioPlayback.get(IptvActivity.this).stop();
                startActivity(new Intent(IptvActivity.this, PlayerActivity.class)
                        .putExtra("phone", phoneLayout())
                        .putExtra("kids", true).putExtra("live", true).putExtra("name", "Kidsy")
                        .putExtra("parentalDeadline", IptvParentalStore.deadline(IptvActivity.this, new JSONObject(java.util.Collections.singletonMap("kids", true))))
                        .putExtra("url", "https://stream-201526.castr.net/647cfcb338286342d6a88374/live_4e29439011a111f1b5f455e47a6a4e9a/index.m3u8"));
            }));
        }
        /**
         * Starts the radio screen after the radio lock check.
         */
        @JavascriptInterface
        public void radio(){runOnUiThread(()->AppLocks.guard(IptvActivity.this,
                "local.tvmorph.tv.radio",()->startActivity(new Intent(IptvActivity.this,RadioActivity.class))));}
        @JavascriptInterface
        public void exit() {
            runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void openMatches() {
            // Phone layout only. The matches screen is started only when its class resolves in
            // this package, and any failure is swallowed.
            if (!phoneLayout()) return;
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent()
                            .setClassName(IptvActivity.this,
                                    getPackageName() + ".MatchesActivity");
                    if (getPackageManager().resolveActivity(intent, 0) != null)
                        startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override public void onCreate(Bundle saved) {
        // Standalone builds create the adhan playback holder as soon as the screen is created.
        super.onCreate(saved);if(standalone())AdhanPlayback.get(this);
        AppVisibility.install(getApplication());
        // A saved state from an earlier app visibility session is not restored; the TV build goes
        // back to the home screen instead.
        if (!phoneLayout() && saved != null
                && saved.getLong("morphAppSession", -1) != AppVisibility.session()) {
            reopenHome(); return;
        }
        // Carries over whether an earlier instance had already resumed, which onResume uses for
        // its bounce-home decision.
        hasResumed = saved != null && saved.getBoolean("morphIptvResumed", false);
        // The embedded build needs TvActivity's server. Without it the user is sent home, with
        // openPlay added when LaunchPolicy says a restored or PlayLauncher start should be
        // forwarded.
        if (!standalone() && !TvActivity.serverRunning) {
            Intent home = new Intent(this, TvActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (LaunchPolicy.forwardRestoredIptv(saved != null, getIntent().getComponent() != null
                    && getIntent().getComponent().getClassName()
                    .endsWith(".PlayLauncher")))
                home.putExtra("openPlay", true);
            startActivity(home); finish(); return;
        }
        // The window does not resize for the keyboard; visibility is tracked through insets and
        // layout checks further down instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        web = new WebView(this) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo info) {
                InputConnection base = super.onCreateInputConnection(info);
                // Keeps the IME from replacing the page with a full-screen extract editor, so the
                // focused field stays visible.
                info.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                return base == null ? null
                        : new InputConnectionWrapper(base, false) {
                            @Override
                            public boolean performEditorAction(int actionCode) {
                                // Only search, go, done and next are intercepted. Other editor
                                // actions keep their default handling.
                                if (actionCode != EditorInfo.IME_ACTION_SEARCH
                                        && actionCode != EditorInfo.IME_ACTION_GO
                                        && actionCode != EditorInfo.IME_ACTION_DONE
                                        && actionCode != EditorInfo.IME_ACTION_NEXT)
                                    return super.performEditorAction(actionCode);
                                // The search fields get a search event and lose focus. Account
                                // fields get a synthetic Enter only when the page sets
                                // data-phone-episodes. In both cases the page is then told the
                                // keyboard closed.
                                Runnable submit = () -> evaluateJavascript(
                                        "(function(){var e=document.activeElement;"
                                + "if(e&&(e.id==='search'||e.id==='unified-query')){"
                                + "e.dispatchEvent(new Event('search',{bubbles:true}));"
                                + "e.blur();}"
                                        + "else if(e&&e.id.indexOf('account-')===0"
                                        + "&&document.documentElement.hasAttribute('data-phone-episodes')){"
                                        + "e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',"
                                        + "keyCode:13,which:13,bubbles:true}));}"
                                        + "if(window.IptvUI)IptvUI.keyboardClosed();})()",null);
                                // Posted so the script runs after the IME callback returns, and
                                // the keyboard is hidden right away.
                                post(submit);
                                InputMethodManager keyboard=(InputMethodManager)
                                        getSystemService(INPUT_METHOD_SERVICE);
                                keyboard.hideSoftInputFromWindow(getWindowToken(),0);
                                return true;
                            }
                        };
            }

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // A back press while the IME has focus bumps the request counter and tells the
                // page the keyboard closed. The event still reaches the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    post(() -> {
                        keyboardRequest++;
                        if (web != null)
                            web.evaluateJavascript("if(window.IptvUI)IptvUI.keyboardClosed()",null);
                    });
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        // Transparent so the LoadingBackground behind it shows until the page paints.
        web.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new LoadingBackground(this));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Inline preview exists only on the TV layout. Its resolver turns an item into a playback
        // URL through IptvStore.
        if(!phoneLayout())livePreview=new LivePreview(this,root,web,
                item->IptvStore.get(this).playback(item));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);
        settings.setAllowUniversalAccessFromFileURLs(true);
        web.addJavascriptInterface(new Bridge(), "IptvNative");
        web.setWebViewClient(new WebViewClient() {
            // The showSettings and openContinue extras are removed after use, so later reloads of
            // the page do not open those views again.
            @Override public void onPageFinished(WebView view,String url){
                if(getIntent().getBooleanExtra("showSettings",false)){
                    getIntent().removeExtra("showSettings");
                    view.evaluateJavascript("if(window.IptvUI)IptvUI.settings()",null);
                }
                if(getIntent().getBooleanExtra("openContinue",false)){
                    getIntent().removeExtra("openContinue");
                    view.evaluateJavascript("if(window.IptvUI&&IptvUI.openContinue)IptvUI.openContinue()",null);
                }
            }
            // Certificate errors cancel the load. shouldOverrideUrlLoading returns true for every
            // request, so the WebView stays on the loaded asset page.
            @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){handler.cancel();}@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }});
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and above the IME inset reports keyboard visibility directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                imeState(insets.isVisible(WindowInsets.Type.ime()));
            return view.onApplyWindowInsets(insets);
        });
        web.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Before API 30 the keyboard is inferred from layout. If the root is 1080 px tall at y
            // 0 and the visible frame ends at 600, the gap is 480, which is more than 1080/5 =
            // 216, so the keyboard counts as visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;
            Rect visible = new Rect();
            web.getWindowVisibleDisplayFrame(visible);
            int[] screen = new int[2];web.getRootView().getLocationOnScreen(screen);
            int bottom = screen[1] + web.getRootView().getHeight();
            imeState(bottom - visible.bottom > web.getRootView().getHeight() / 5);
        });
        // A newly created instance becomes the target for player navigation calls.
        channelSource=this;
        web.loadUrl("file:///android_asset/iptv/index.html");
    }

    /**
     * Copies 13 fixed keys. Missing keys become empty strings, plot is cut to 1,000 characters and
     * every other key to 200. A failure on one key skips only that key.
     */
    static JSONObject playerMetadata(JSONObject item) {
        JSONObject metadata = new JSONObject();
        String[] keys = {"id","kind","name","ext","category","season","episode",
                "seriesName","year","genre","rating","duration","plot"};
        for (String key : keys) try {
            String raw = item.optString(key, "");
            metadata.put(key, raw.substring(0, Math.min(key.equals("plot") ? 1_000 : 200, raw.length())));
        } catch (Exception ignored) {
        }
        return metadata;
    }

    static void play(Context context, JSONObject item) throws Exception {
        // Restricted items can be started only from this activity, where the page can prompt for
        // the PIN. Other callers get an IOException.
        if (!(context instanceof IptvActivity)
                && IptvParentalStore.restricted(context, item))
            throw new IOException("افتح المحتوى من التلفزيون وأدخل رقم الأهل."
                    + " / Open this content on the TV and enter the parent PIN.");
        long deadline = IptvParentalStore.deadline(context, item);
        // Keeps the earlier of the two deadlines. An item with no deadline gets the computed 5000;
        // an item already at 3000 stays at 3000 because 5000 is not smaller.
        if (deadline > 0 && (item.optLong("parentalDeadline", 0) == 0
                || deadline < item.optLong("parentalDeadline")))
            item.put("parentalDeadline", deadline);
        // Playing from an instance makes it the source that the player calls back for next and
        // previous.
        if (context instanceof IptvActivity) channelSource = (IptvActivity) context;
        String url = IptvStore.get(context).playback(item);
        String providerOriginal = IptvStore.get(context).originalStream(item);
        JSONObject summary = IptvStore.get(context).summary();
        // A failure to record history does not stop playback.
        try { PlaybackHistory.remember(context,
                summary.optString("profileId","default"), item); } catch (Exception ignored) { }
        String playbackKey = PlaybackMemory.key(PlaybackMemory.account(context,
                summary.optString("profileId", "default")),
                item.optString("kind"), item.optString("id"));
        // startOver resets the saved position to zero before the player reads resumeKey.
        if (item.optBoolean("startOver", false))
            PlaybackMemory.put(context, playbackKey, 0, 0);
        // The phone flag is true when started from the phone activity, or passed on from a player
        // that was itself in phone mode.
        Intent intent = new Intent(context, PlayerActivity.class)
                .putExtra("phone", context instanceof PhoneIptvActivity || (context instanceof PlayerActivity && ((PlayerActivity) context)
                        .getIntent().getBooleanExtra("phone", false)))
                .putExtra("playerMetadata", playerMetadata(item).toString())
                .putExtra("parentalDeadline", item.optLong("parentalDeadline", 0))
                .putExtra("itemKind", item.optString("kind"))
                .putExtra("itemId", item.optString("id"))
                .putExtra("itemCategory", item.optString("category_id", item.optString("category")))
                .putExtra("itemSeason", item.optString("season"))
                .putExtra("poster", item.optString("icon"))
                .putExtra("resumeKey", playbackKey)
                .putExtra("live", item.optString("kind").equals("live"))
                .putExtra("url", url)
                .putExtra("providerOriginal",providerOriginal)
                .putExtra("name", item.optString("name", "Morph IPTV"));
        PlayerActivity player = PlayerActivity.active;
        // For live, episode and vod items an open player is reused when replacePlayback accepts
        // the intent, and no new activity starts.
        if ((item.optString("kind").equals("live")
                || item.optString("kind").equals("episode")
                || item.optString("kind").equals("vod"))
                && player != null && player.replacePlayback(intent)) return;
        if (context instanceof IptvActivity) {
            IptvActivity host = (IptvActivity) context;
            // play runs on the playback executor, so the preview stop and activity start are
            // posted to the UI thread.
            host.runOnUiThread(() -> {
                if(host.livePreview!=null)host.livePreview.stop();
                host.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
        } else context.startActivity(intent
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Blocks the calling thread until the page answers or 5 seconds pass. Called on the UI thread
     * it would wait on its own callback and time out. JSON.stringify makes the page return a JSON
     * string, which evaluateJavascript encodes again. JSONTokener removes the outer string layer
     * before the inner text is parsed. If IptvUI.remote returns undefined, the callback value
     * parses to null and building the JSONObject throws.
     */
    JSONObject remote(String verb,String arguments)throws Exception{
        CountDownLatch latch=new CountDownLatch(1);
        final String[]encoded={null};
        runOnUiThread(()->web.evaluateJavascript("JSON.stringify(IptvUI.remote("+JSONObject.quote(verb)+","+JSONObject.quote(arguments)+"))",
                value->{encoded[0]=value;latch.countDown();}));
        if(!latch.await(5,TimeUnit.SECONDS))throw new Exception("المكتبة لم تستجب.");
        return new JSONObject(String.valueOf(new JSONTokener(encoded[0]).nextValue()));
    }

    /**
     * Returns false when no live page exists. Otherwise the player closes and the page's playItem
     * handles the item, including any parental prompt, with rejections ignored.
     */
    static boolean protectedSelection(Activity player, JSONObject item) {
        IptvActivity host = channelSource;
        if (host == null || host.disposed || host.web == null
                || host.isFinishing()) return false;
        host.runOnUiThread(() -> { player.finish(); host.web.evaluateJavascript(
                "if(window.IptvTvBridge)IptvTvBridge.playItem("+item.toString()+")"
                        + ".catch(function(){})",null); });
        return true;
    }

    /**
     * Reloads the page so it picks up the newly connected subscription.
     */
    static void subscriptionConnected() {
        IptvActivity host = channelSource;
        if (host != null && host.web != null && !host.isFinishing()) host.web.reload();
    }

    @Override public void startActivityForResult(Intent intent,int requestCode,Bundle options){
        // A non-negative request code means a result is expected. The flag stops onResume from
        // bouncing home when the user comes back, and it is cleared if the launch throws.
        if(requestCode >= 0) externalResultPending=true;
        try{super.startActivityForResult(intent,requestCode,options);}catch(RuntimeException error){externalResultPending=false;throw error;}}
    @Override protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to detect restores from a different app session and to restore
        // hasResumed.
        outState.putLong("morphAppSession", AppVisibility.session());
        outState.putBoolean("morphIptvResumed", hasResumed);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume(){
        // The decision is made before the flags are reset: bounce home after a return from the
        // background, or on a repeat resume in the same visibility session without an explicit
        // re-entry. Both cases are skipped while an external result is pending or when
        // returnToHost is false.
        boolean restored=returnToHost()&&!externalResultPending&&(returnFromBackground
                ||hasResumed&&!explicitReentry&&AppVisibility.resumedSame(this));
        super.onResume();if(getPackageName().equals("local.tvmorph.tv")||getPackageName().equals("local.morph.iptv"))TvUpdater.resume(this);
        hasResumed=true;explicitReentry=false;externalResultPending=false;returnFromBackground=false;
        if(restored){reopenHome();return;}
        RadioPlayback.get(this).stop();

        // Resuming stops radio, reactivates the WebView and preview, enters the parental timer for
        // play, and makes this the active instance.
        if(web!=null)web.onResume();if(livePreview!=null)livePreview.active(true);ParentalTimer.enter(this,"local.tvmorph.tv.play");if(!isFinishing())active=this;
        if(web!=null)web.evaluateJavascript("if(window.IptvUI)IptvUI.resume();if(window.TvIptvLayout&&TvIptvLayout.resumeLivePreview)TvIptvLayout.resumeLivePreview()",null);
    }
    /**
     * Undoes onResume in mirror order, and clears active only if it still points here.
     */
    @Override protected void onPause(){explicitReentry=false;if(livePreview!=null)livePreview.active(false);if(web!=null)web.evaluateJavascript("if(window.TvIptvLayout&&TvIptvLayout.stopLivePreview)TvIptvLayout.stopLivePreview()",null);ParentalTimer.leave("local.tvmorph.tv.play");if(active==this)active=null;if(web!=null)web.onPause();super.onPause();}
    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // A new intent counts as an explicit re-entry, so the next onResume stays on this screen.
        // It opens settings or continue-watching when asked, and otherwise reloads the page.
        explicitReentry=true;returnFromBackground=false;setIntent(intent);if(intent.getBooleanExtra("showSettings",false)&&web!=null){
            intent.removeExtra("showSettings");web.evaluateJavascript("if(window.IptvUI)IptvUI.settings()",null);
        } else if(intent.getBooleanExtra("openContinue",false)&&web!=null){
            intent.removeExtra("openContinue");web.evaluateJavascript("if(window.IptvUI&&IptvUI.openContinue)IptvUI.openContinue()",null);
        } else if(web!=null)web.reload();}

    @Override public void onBackPressed() {
        // Let the embedded web layer walk back one level before leaving IPTV.
        if (web == null) {
            finish();
            return;
        }
        // Sends Escape (keyCode 27) to the focused element first. Only when no page handler calls
        // preventDefault does it fall back to IptvUI.back or, failing that, exit.
        web.evaluateJavascript(
                "(function(){"
                        + "var e=new Event('keydown',{bubbles:true,cancelable:true});"
                        + "Object.defineProperty(e,'keyCode',{value:27});"
                        + "(document.activeElement||document).dispatchEvent(e);"
                        + "if(!e.defaultPrevented){"
                        + "if(window.IptvUI&&IptvUI.back)IptvUI.back();"
                        + "else if(window.IptvNative)IptvNative.exit();"
                        + "}"
                        + "})()",null);
    }

    // Tracks IME visibility and tells the page when the keyboard closes.
    private void imeState(boolean visible) {
        // Only a visible-to-hidden change notifies the page. Repeated hidden reports do nothing.
        if (imeVisible && !visible) {
            keyboardRequest++;
            if (web != null) web.evaluateJavascript("if(window.IptvUI)IptvUI.keyboardClosed()", null);
        }
        imeVisible = visible;
    }

    private void showReadyKeyboard(long request,int attempt){
        // Abandons the attempt if a newer keyboard request has arrived or the activity is going
        // away.
        if(disposed||request!=keyboardRequest||isFinishing()||web==null)return;
        if(!web.onCheckIsTextEditor()){
            // Retries up to 12 more times at 40 ms intervals, about half a second, until the
            // WebView reports a text editor. After that it gives up silently.
            if(attempt<12)web.postDelayed(()->showReadyKeyboard(request,attempt+1),40);
            return;
        }
        InputMethodManager keyboard=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(keyboard!=null){
            // restartInput rebinds the IME to the newly focused field before showing it.
            keyboard.restartInput(web);keyboard.showSoftInput(web,InputMethodManager.SHOW_IMPLICIT);
            watchKeyboard(request,false,0);
        }
    }

    private void watchKeyboard(long request,boolean shown,int attempt){
        // Polling works only on API 30 and above, where IME visibility can be read from window
        // insets.
        if(disposed||request!=keyboardRequest||web==null||isFinishing()
                ||Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return;
        WindowInsets insets=web.getRootWindowInsets();
        boolean visible=insets!=null&&insets.isVisible(WindowInsets.Type.ime());
        if(visible)imeVisible=true;
        // Once the keyboard has been seen, the first poll that finds it hidden reports the close
        // and stops.
        if(shown&&!visible){imeState(false);return;}
        // Before the keyboard appears, polling every 120 ms stops after 12 attempts. Once it has
        // been seen, polling continues until it closes or the request is superseded.
        if(shown||visible||attempt<12){
            boolean seen=shown||visible;
            web.postDelayed(()->watchKeyboard(request,seen,attempt+1),120);
        }
    }

    private void playlistImportResult(boolean success,String message){
        runOnUiThread(()->{
            // Posted to the UI thread because worker threads call this, and the result is dropped
            // if the page or activity is gone.
            if(web!=null&&!isFinishing())web.evaluateJavascript("window.MorphPlaylistFile&&MorphPlaylistFile.result("+success+","+JSONObject.quote(message)+")",null);
        });
    }

    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only the playlist picker's request code is handled here.
        if(requestCode!=9678)return;
        if(resultCode==RESULT_OK&&data!=null&&data.getData()!=null){
            // The fallback name is captured before the worker runs, so a later picker launch
            // cannot change it mid-import.
            Uri selected=data.getData();String fallbackName=playlistImportName;
            worker.execute(()->{
                try{
                    IptvStore.get(this).importPlaylist(selected,fallbackName);
                    playlistImportResult(true,UiSettings.text(this,
                            "تم استيراد قائمة M3U وربطها.",
                            "M3U playlist imported and connected."));
                }catch(Exception error){
                    String message=error.getMessage()==null?"":error.getMessage().trim();
                    // Error text is trimmed and capped at 360 characters. An empty message gets a
                    // generic hint about valid M3U files instead.
                    if(message.length()>360)message=message.substring(0,360);
                    playlistImportResult(false,UiSettings.text(this,
                            "تعذر ربط الملف. ","Could not connect the file. ")
                            +(message.isEmpty()
                            ? UiSettings.text(this,
                            "اختَر قائمة M3U صالحة بروابط HTTP/HTTPS كاملة وفي حدود الحجم المسموح.",
                            "Choose a valid M3U with absolute HTTP/HTTPS media URLs within the supported size limits.")
                            : message));
                }
            });
        } else playlistImportResult(false,UiSettings.text(this,
                "تم إلغاء اختيار الملف.","File selection cancelled."));
    }

    /**
     * disposed is set first so pending callbacks give up. shutdownNow interrupts running tasks,
     * and later submissions are rejected, which request() catches.
     */
    @Override protected void onDestroy(){disposed=true;if(livePreview!=null)livePreview.close();if(channelSource==this)channelSource=null;worker.shutdownNow();catalog.shutdownNow();backgroundCatalog.shutdownNow();playback.shutdownNow();if(web!=null)web.destroy();super.onDestroy();}
    @Override public boolean dispatchKeyEvent(KeyEvent e){
        boolean phone=this instanceof PhoneIptvActivity;
        // Every branch guarded by !phone applies only to the TV layout. Handled keys return true
        // so the WebView's own focus navigation does not act on them too.
        if(!phone&&TvSourceKey.handle(this,e))return true;
        if(!phone&&e.getKeyCode()==KeyEvent.KEYCODE_MENU){
            // Menu toggles the settings panel by clicking close when the panel is open and open
            // otherwise, and only on the first key-down.
            if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0&&web!=null)web.evaluateJavascript("(function(){var panel=document.getElementById('settings-panel');var b=document.getElementById(panel&&!panel.hidden?'settings-close':'settings-open');if(b)b.click();})()",null);
            return true;
        }
        if(!phone&&web!=null&&e.getKeyCode()==KeyEvent.KEYCODE_GUIDE){
            if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0)web.evaluateJavascript("(function(){var b=document.getElementById('epg-open');if(b&&!b.hidden)b.click();})()",null);
            return true;
        }
        if(!phone&&web!=null&&e.getKeyCode()>=KeyEvent.KEYCODE_DPAD_UP
                &&e.getKeyCode()<=KeyEvent.KEYCODE_DPAD_RIGHT){
            // Maps D-pad keys to DOM key codes: up 38, down 40, left 37, right 39. Both key-down
            // and key-up are forwarded, with repeat set when the key is held.
            int key=e.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP?38:e.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN?40:e.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT?37:39;
            if(e.getAction()==KeyEvent.ACTION_DOWN||e.getAction()==KeyEvent.ACTION_UP){
                String type=e.getAction()==KeyEvent.ACTION_DOWN?"keydown":"keyup";
                web.evaluateJavascript("(function(){var e=new Event('"+type+"',{bubbles:true,cancelable:true});"
                        +"Object.defineProperty(e,'keyCode',{value:"+key+"});Object.defineProperty(e,'repeat',{value:"+
                        (e.getRepeatCount()>0)+"});"
                        +"(document.activeElement||document).dispatchEvent(e);})()",null);
            }
            return true;
        }
        // The center key becomes Enter (13) on both layouts.
        if(e.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER&&web!=null){
            if(e.getAction()==KeyEvent.ACTION_DOWN||e.getAction()==KeyEvent.ACTION_UP){
                String type=e.getAction()==KeyEvent.ACTION_DOWN?"keydown":"keyup";
                web.evaluateJavascript("(function(){var e=new Event('"+type+"',{bubbles:true,cancelable:true});"
                        +"Object.defineProperty(e,'keyCode',{value:13});Object.defineProperty(e,'repeat',{value:"
                        +(e.getRepeatCount()>0)+"});"+"(document.activeElement||document).dispatchEvent(e);})()",null);
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }
}
