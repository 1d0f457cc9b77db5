/*
 * Stand-in for GeckoView's GeckoSession (the browser engine is not served here): no rendering, no network.
 * loadUri asks the NavigationDelegate's onLoadRequest and, when allowed, records the page in the session's
 * history and plays its load through the delegates; goBack and goForward move through that history the same
 * way. The session hands out its delegates, so that code playing the page can call them as the engine would.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {

    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private boolean open;

    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;

    /**
     * The settings argument is ignored in this stub. GeckoView's session keeps its settings to
     * configure the page it runs.
     */
    public GeckoSession(GeckoSessionSettings settings) {
    }

    /**
     * Here open only sets a flag and ignores the runtime. GeckoView's open attaches the session to
     * the runtime's engine.
     */
    public void open(GeckoRuntime runtime) {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void loadUri(String uri) {
        GeckoResult<AllowOrDeny> answer =
            navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        // This stub reads the answer at once, so a result that is not yet complete counts as
        // denied. GeckoView waits for the result to complete.
        if (answer.poll() == AllowOrDeny.ALLOW) {
            history.subList(index + 1, history.size()).clear();
            history.add(uri);
            show(index + 1);
        }
    }

    public void goBack() {
        if (index > 0) show(index - 1);
    }

    public void goForward() {
        if (index < history.size() - 1) show(index + 1);
    }

    /** The page that the session shows now, or null before the first load. */
    public String getCurrentUri() {
        return index < 0 ? null : history.get(index);
    }

    /**
     * Each visit plays start, progress 100 and a successful stop within the call. GeckoView
     * reports these asynchronously as the page actually loads.
     */
    private void show(int page) {
        index = page;
        String uri = history.get(page);
        progressDelegate.onPageStart(this, uri);
        progressDelegate.onProgressChange(this, 100);
        progressDelegate.onPageStop(this, true);
        navigationDelegate.onCanGoBack(this, index > 0);
        navigationDelegate.onCanGoForward(this, index < history.size() - 1);
    }

    public void setProgressDelegate(ProgressDelegate delegate) { progressDelegate = delegate; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }
    public PromptDelegate getPromptDelegate() { return promptDelegate; }
    public void setPermissionDelegate(PermissionDelegate delegate) { permissionDelegate = delegate; }
    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }

    public interface ProgressDelegate {
        void onPageStart(GeckoSession session, String url);
        void onPageStop(GeckoSession session, boolean success);
        void onProgressChange(GeckoSession session, int progress);
    }

    public interface ContentDelegate {
        void onTitleChange(GeckoSession session, String title);
        void onFullScreen(GeckoSession session, boolean fullScreen);
    }

    public interface NavigationDelegate {

        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);

        GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri);

        void onCanGoBack(GeckoSession session, boolean canGoBack);
        void onCanGoForward(GeckoSession session, boolean canGoForward);
    }

    public interface PromptDelegate {

        /** The answer to a prompt: the confirmed files, or null when it was dismissed. */
        class PromptResponse {
            public final Uri[] files;

            PromptResponse(Uri[] files) {
                this.files = files;
            }
        }

        class FilePrompt {
            public enum Type { SINGLE, MULTIPLE, FOLDER }

            public final Type type;

            public FilePrompt(Type type) {
                this.type = type;
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return new PromptResponse(uris);
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }

        GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt);
    }

    public interface PermissionDelegate {

        class ContentPermission {
            public static final int PERMISSION_GEOLOCATION = 0;
            public static final int PERMISSION_DESKTOP_NOTIFICATION = 1;
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final String uri;
            public final int permission;

            public ContentPermission(String uri, int permission) {
                this.uri = uri;
                this.permission = permission;
            }
        }

        class MediaSource {
            public final String id;

            public MediaSource(String id) {
                this.id = id;
            }
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                      MediaSource[] audio, MediaCallback callback);
    }
}
