/*
 * Runs a single full-screen GeckoView browser session inside one Android activity. onCreate binds
 * the views, wires the back and forward buttons, asks for camera and audio permissions, then
 * builds the runtime and session and loads the start URL. Navigation callbacks pass every
 * requested URL through normalizeInternalUrl: http and https load as they are, some app and intent
 * links are rewritten to web addresses, and anything else is handed to an external app. The
 * history flags set by the navigation delegate drive both the toolbar buttons and the back key.
 * onFilePrompt and onActivityResult share the pending picker state.
 */
package net.fenvitia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;

public class MainActivity extends Activity {

    /**
     * Default page, loaded when the launch intent carries no data URI.
     */
    private static final String HOME_URL = "https://www.portal.example/";
    /**
     * Request tag passed with the startup permission request in requestBasePermissions.
     */
    private static final int REQ_PERMISSIONS = 5010;
    /**
     * onActivityResult matches this tag to send the document picker's result back to the waiting
     * file prompt.
     */
    private static final int REQ_FILE_PICKER = 7777;

    /**
     * Static, so it outlives any single activity instance; initFirefoxCore creates it on first
     * use.
     */
    private static GeckoRuntime runtime;
    /**
     * The activity's one session: opened in initFirefoxCore, closed in onDestroy, and used without
     * a null check by loadStartUrl.
     */
    private GeckoSession session;

    private GeckoView geckoView;
    private ProgressBar progressBar;
    private View splashOverlay;

    private TextView titleText;
    private TextView navBack;
    private TextView navForward;
    private ImageView loadingLogo;

    /**
     * Copies of the engine's history state, written by onCanGoBack and onCanGoForward. They start
     * false, so both buttons begin disabled and the back key falls through to the default until
     * the first report arrives.
     */
    private boolean canGoBack = false;
    private boolean canGoForward = false;

    /**
     * These two are set together in onFilePrompt and cleared together in onActivityResult. They
     * hold at most one outstanding picker request.
     */
    private GeckoSession.PromptDelegate.FilePrompt pendingFilePrompt = null;
    private GeckoResult<GeckoSession.PromptDelegate.PromptResponse> pendingFileResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        geckoView = findViewById(R.id.webView);

        progressBar = findViewById(R.id.progressBar);
        titleText = findViewById(R.id.titleText);
        navBack = findViewById(R.id.navBack);
        navForward = findViewById(R.id.navForward);
        loadingLogo = findViewById(R.id.loadingLogo);
        splashOverlay = findViewById(R.id.splashOverlay);

        // The button listeners check session for null, so they can be wired before the session
        // exists. initFirefoxCore must run before loadStartUrl, which calls session.loadUri
        // directly.
        setupNavButtons();
        requestBasePermissions();

        initFirefoxCore();
        loadStartUrl();
    }

    /**
     * Each listener also checks the matching flag, so a tap does nothing when there is no history
     * entry in that direction. The closing updateNavButtons call sets the initial disabled look.
     */
    private void setupNavButtons() {
        if (navBack != null) {
            navBack.setOnClickListener(v -> {
                if (session != null && canGoBack) {
                    session.goBack();
                }
            });
        }

        if (navForward != null) {
            navForward.setOnClickListener(v -> {
                if (session != null && canGoForward) {
                    session.goForward();
                }
            });
        }

        updateNavButtons();
    }

    /**
     * Called from delegate callbacks, so the work is posted to the UI thread. A disabled button is
     * dimmed to 35% opacity. The title is always reset to the same fixed text.
     */
    private void updateNavButtons() {
        runOnUiThread(() -> {
            if (navBack != null) {
                navBack.setEnabled(canGoBack);
                navBack.setAlpha(canGoBack ? 1.0f : 0.35f);
            }

            if (navForward != null) {
                navForward.setEnabled(canGoForward);
                navForward.setAlpha(canGoForward ? 1.0f : 0.35f);
            }

            if (titleText != null) {
                titleText.setText("FenviTia");
            }
        });
    }

    private void initFirefoxCore() {
        // The settings are built on every call but only used on the first, when the static runtime
        // is still null.
        GeckoRuntimeSettings runtimeSettings =
            new GeckoRuntimeSettings.Builder()
                .javaScriptEnabled(true)
                .aboutConfigEnabled(true)
                .consoleOutput(false)
                .loginAutofillEnabled(true)
                .configFilePath("geckoview-config.yaml")
                .build();

        // Only one runtime may exist in a process: a recreated activity reuses it
        if (runtime == null) {
            runtime = GeckoRuntime.create(this, runtimeSettings);
        }

        // A non-private session, so site data is kept rather than discarded as in private
        // browsing.
        GeckoSessionSettings sessionSettings =
            new GeckoSessionSettings.Builder()
                .usePrivateMode(false)
                .allowJavascript(true)
                .build();

        session = new GeckoSession(sessionSettings);

        // Every progress callback hides the progress bar. Only onPageStop removes the splash.
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {

            @Override
            public void onPageStart(GeckoSession session, String url) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    loadingLogo.setVisibility(View.GONE);
                });
            }

            @Override
            public void onPageStop(GeckoSession session, boolean success) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    loadingLogo.setVisibility(View.GONE);
                    // Runs whether success is true or false, so a failed first load still removes
                    // the splash overlay.
                    hideSplash();
                });
            }

            @Override
            public void onProgressChange(GeckoSession session, int progress) {

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                });
            }
        });

        session.setContentDelegate(new GeckoSession.ContentDelegate() {

            @Override
            public void onTitleChange(GeckoSession session, String title) {
                runOnUiThread(() -> {
                    // Blank titles are skipped. A non-blank page title is replaced by the fixed
                    // app name rather than shown.
                    if (title == null || title.trim().isEmpty()) return;
                    titleText.setText("FenviTia");
                });
            }

            @Override
            public void onFullScreen(GeckoSession session,
                                     boolean fullScreen) {
                runOnUiThread(() -> {
                    View decor = getWindow().getDecorView();

                    // Entering fullscreen hides the status and navigation bars in sticky immersive
                    // mode: a swipe shows them briefly and they hide again. Leaving fullscreen
                    // keeps only LAYOUT_STABLE, which brings the bars back.
                    if (fullScreen) {
                        decor.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    } else {
                        decor.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                });
            }
        });

        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {

            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(
                GeckoSession session,
                LoadRequest request) {

                String uri = request.uri;

                // A request with no URI is allowed through without any check.
                if (uri == null) return GeckoResult.allow();

                String normalized = normalizeInternalUrl(uri);

                if (normalized != null) {

                    // Denying cancels the original load, and loadUri starts the rewritten one, so
                    // the page never opens the raw link.
                    if (!normalized.equals(uri)) {
                        session.loadUri(normalized);
                        return GeckoResult.deny();
                    }

                    return GeckoResult.allow();
                }

                // Non-web schemes are handed to an external app
                try {
                    // If no installed app can handle the URI, startActivity throws and the
                    // exception is swallowed. The load is denied in either case.
                    Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(uri));

                    startActivity(intent);
                    return GeckoResult.deny();

                } catch (Exception ignored) {
                }

                return GeckoResult.deny();
            }

            @Override
            public GeckoResult<GeckoSession> onNewSession(
                GeckoSession session,
                String uri) {

                // Same routing as onLoadRequest, except that a web target is always loaded into
                // the current session instead of being compared with the request.
                String target = normalizeInternalUrl(uri);

                // New windows are opened in the existing session
                if (target != null) {
                    // The qualified name is needed because the parameter named session shadows the
                    // field.
                    runOnUiThread(() -> MainActivity.this.session.loadUri(target));
                } else {
                    try {
                        Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(uri));

                        startActivity(intent);

                    } catch (Exception ignored) {
                    }
                }

                // Completing with null gives the engine no new session, so no second window is
                // created.
                return GeckoResult.fromValue(null);
            }

            @Override
            public void onCanGoBack(
                GeckoSession session,
                boolean canBack) {

                // Stores the flag and refreshes the buttons; onBackPressed reads the same flag.
                canGoBack = canBack;
                updateNavButtons();
            }

            @Override
            public void onCanGoForward(
                GeckoSession session,
                boolean canForward) {

                canGoForward = canForward;
                updateNavButtons();
            }
        });

        session.setPromptDelegate(new GeckoSession.PromptDelegate() {

            @Override
            public GeckoResult<PromptResponse> onFilePrompt(
                GeckoSession session,
                FilePrompt prompt) {

                // Both fields are set before the picker starts, so onActivityResult can find them
                // when the picker returns.
                pendingFileResult = new GeckoResult<>();
                pendingFilePrompt = prompt;

                Intent intent = new Intent(
                    Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(
                    Intent.CATEGORY_OPENABLE);

                // Any MIME type is accepted. The page's accept filter is not passed to the picker.
                intent.setType("*/*");

                // Multiple selection is enabled only when the page asked for a multi-file input.
                intent.putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    prompt.type ==
                    FilePrompt.Type.MULTIPLE);

                // A hint for the folder where the picker opens.
                intent.putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://" +
                        "com.android.externalstorage.documents/document/" +
                        "primary%3A"));

                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.addFlags(
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                try {
                    startActivityForResult(
                        intent,
                        REQ_FILE_PICKER);

                } catch (Exception e) {

                    // If the picker cannot be started, the prompt is dismissed at once and both
                    // pending fields are cleared.
                    pendingFileResult.complete(
                        prompt.dismiss());

                    pendingFileResult = null;
                    pendingFilePrompt = null;
                }

                return pendingFileResult;
            }
});

        session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {

            @Override
            public GeckoResult<Integer> onContentPermissionRequest(
                GeckoSession session,
                ContentPermission permission) {

                // The dialog label is picked from the permission kind: location, notifications, or
                // a generic wording for any other kind. result completes later, when the user
                // answers the dialog.
                GeckoResult<Integer> result = new GeckoResult<>();

                // The site gets the permission only if the user allows it
                askUser(
                    permission.permission == ContentPermission.PERMISSION_GEOLOCATION ? "la ubicación" :
                    permission.permission == ContentPermission.PERMISSION_DESKTOP_NOTIFICATION ?
                        "las notificaciones" : "este permiso",
                    permission.uri,
                    () -> result.complete(ContentPermission.VALUE_ALLOW),
                    () -> result.complete(ContentPermission.VALUE_DENY));

                return result;
            }

            @Override
            public void onMediaPermissionRequest(
                GeckoSession session,
                String uri,
                GeckoSession.PermissionDelegate.MediaSource[] videoSources,
                GeckoSession.PermissionDelegate.MediaSource[] audioSources,
                GeckoSession.PermissionDelegate.MediaCallback callback) {

                // Only the first source of each kind is offered. An absent or empty array leaves
                // that side null.
                GeckoSession.PermissionDelegate.MediaSource video = null;
                GeckoSession.PermissionDelegate.MediaSource audio = null;

                if (videoSources != null &&
                    videoSources.length > 0) {
                    video = videoSources[0];
                }

                if (audioSources != null &&
                    audioSources.length > 0) {
                    audio = audioSources[0];
                }

                // video and audio are reassigned above, so the lambda needs these unchanging
                // copies. The label asks about the microphone when there is no video source, about
                // the camera when there is no audio source, and about both otherwise.
                GeckoSession.PermissionDelegate.MediaSource camera = video;
                GeckoSession.PermissionDelegate.MediaSource microphone = audio;

                // Grant the first available camera and microphone if the user allows it
                askUser(
                    video == null ? "el micrófono" :
                    audio == null ? "la cámara" : "la cámara y el micrófono",
                    uri,
                    () -> callback.grant(camera, microphone),
                    callback::reject);
            }
});

        // The session must be opened on the runtime before the view displays it.
        session.open(runtime);

        geckoView.setSession(session);

        // Lets the system autofill service fill login forms in the page, alongside the runtime's
        // loginAutofillEnabled setting.
        geckoView.setAutofillEnabled(true);

geckoView.setImportantForAutofill(
    View.IMPORTANT_FOR_AUTOFILL_YES
);
    }

    /**
     * Returns a URL the session may load, or null to mean "hand this to an external app". Prefixes
     * are matched on a lowercase copy, but the http and https cases return the caller's original
     * string.
     */
    private String normalizeInternalUrl(String url) {

        if (url == null) return null;

        String lower = url.toLowerCase();

        if (lower.startsWith("http://") ||
            lower.startsWith("https://")) {
            return url;
        }

        // The fallback extra wins. Otherwise the intent's data string is normalized recursively,
        // so http data passes through and an unknown scheme gives null. A parse failure, or an
        // intent with neither, also gives null.
        if (lower.startsWith("intent://")) {

            try {

                Intent intent = Intent.parseUri(
                    url,
                    Intent.URI_INTENT_SCHEME);

                String fallback =
                    intent.getStringExtra(
                        "browser_fallback_url");

                if (fallback != null &&
                    !fallback.trim().isEmpty()) {
                    return fallback;
                }

                String data =
                    intent.getDataString();

                if (data != null &&
                    !data.trim().isEmpty()) {
                    return normalizeInternalUrl(data);
                }

            } catch (Exception ignored) {
            }

            return null;
        }

        if (lower.startsWith("tg://resolve")) {

            Uri uri = Uri.parse(url);

            String domain =
                uri.getQueryParameter("domain");

            if (domain != null) {
                return "https://t.me/" + domain;
            }

            return "https://web.telegram.org/";
        }

        // The remaining app schemes map to fixed home pages, and any path or query in the link is
        // dropped.
        if (lower.startsWith("tg://") ||
            lower.startsWith("telegram://")) {
            return "https://web.telegram.org/";
        }

        if (lower.startsWith("instagram://")) {
            return "https://www.instagram.com/";
        }

        if (lower.startsWith("fb://") ||
            lower.startsWith("facebook://")) {
            return "https://www.facebook.com/";
        }

        if (lower.startsWith("whatsapp://")) {
            return "https://web.whatsapp.com/";
        }

        // Every other scheme, including mailto or tel, returns null and goes to an external app.
        return null;
    }

    private void loadStartUrl() {

        // A launch intent with a data URI, such as a link opened from another app, is loaded as is
        // instead of the home page.
        Intent intent = getIntent();

        Uri data =
            intent != null ?
            intent.getData() :
            null;

        String target;

        if (data != null) {
            target = data.toString();
        } else {
            target = HOME_URL;
        }

        session.loadUri(target);
    }

    /**
     * Safe to call on every page stop: it only changes the overlay while the overlay is still
     * visible.
     */
    private void hideSplash() {

        if (splashOverlay != null &&
            splashOverlay.getVisibility() !=
            View.GONE) {
            splashOverlay.setVisibility(View.GONE);
        }
    }

    private void requestBasePermissions() {

        // Requested on every create. The system only prompts for permissions not yet granted.
        requestPermissions(
            new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            },
            REQ_PERMISSIONS);
    }

    /**
     * Shows a dialog on the UI thread and runs exactly one callback per dialog: the positive
     * button runs allow, while the negative button or cancelling (back key or tapping outside)
     * runs deny.
     */
    private void askUser(String what, String uri, Runnable allow, Runnable deny) {

        runOnUiThread(() -> new AlertDialog.Builder(this)
            .setMessage("¿Permitir " + what + " a " + uri + "?")
            .setPositiveButton("Permitir", (dialog, which) -> allow.run())
            .setNegativeButton("Bloquear", (dialog, which) -> deny.run())
            .setOnCancelListener(dialog -> deny.run())
            .show());
    }

    @Override
    public void onBackPressed() {

        // Steps back through page history first. Only when there is none does the default back
        // behaviour close the activity.
        if (session != null &&
            canGoBack) {

            session.goBack();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Only the session is closed here. The static runtime stays for the next activity
        // instance.
        if (session != null) {
            session.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {

        super.onActivityResult(
            requestCode,
            resultCode,
            data);

        // Other request codes are left to the superclass only.
        if (requestCode == REQ_FILE_PICKER) {

            GeckoSession.PromptDelegate.FilePrompt currentPrompt =
                pendingFilePrompt;

            GeckoResult<GeckoSession.PromptDelegate.PromptResponse> currentResult =
                pendingFileResult;

            // Returns without action when no prompt is waiting, for example after the
            // start-failure path in onFilePrompt.
            if (currentPrompt == null ||
                currentResult == null) {
                return;
            }

            // Cleared before the hand-off so a new file prompt can start while this one completes.
            pendingFilePrompt = null;
            pendingFileResult = null;

            // Completes the pending file prompt with the picked files
            JcnUploadAsync.handle(
                this,
                resultCode,
                data,
                currentPrompt,
                currentResult);
        }
    }
}
