/*
 * Drives MainActivity under Robolectric through Launcher.start, then reaches the GeckoSession held
 * by the web view and calls the session and its delegates directly, as the browser engine would.
 * The session plays each load within the call, so every assertion can follow the action at once
 * with no waiting. Two helpers carry shared checks: assertNav reads the state of both navigation
 * buttons, and answer finds the latest permission dialog, checks its wording, responds to it and
 * idles the main looper so that the pending result is settled before it is read.
 */
package net.fenvitia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each navigation button must agree in two ways: enabled state, and alpha that is exactly 1
     * when enabled and 0.35 when disabled (the delta is 0). A button that is enabled but still
     * dimmed fails.
     */
    private static void assertNav(MainActivity activity, boolean back, boolean forward) {
        TextView navBack = activity.findViewById(R.id.navBack);
        TextView navForward = activity.findViewById(R.id.navForward);
        assertEquals(back, navBack.isEnabled());
        assertEquals(back ? 1f : 0.35f, navBack.getAlpha(), 0f);
        assertEquals(forward, navForward.isEnabled());
        assertEquals(forward ? 1f : 0.35f, navForward.getAlpha(), 0f);
    }

    @Test
    public void startShowsTheBarAsksPermissionsLoadsHomeHidesSplashAndSurvivesRotation() {
        // A null url sends the launcher intent, so the first load is the home page.
        ActivityController<MainActivity> controller = Launcher.start(null);
        MainActivity activity = controller.get();
        GeckoSession session = Launcher.session(activity);

        assertEquals("FenviTia", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        // History holds only home at index 0, so the session reports onCanGoBack(0 > 0) as false
        // and onCanGoForward(0 < 1 - 1) as false.
        assertNav(activity, false, false);
        // assertArrayEquals also checks order: camera, then record audio, then modify audio
        // settings, all asked in one request at start.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("https://www.portal.example/", session.getCurrentUri());
        // The first load has fully run by the time setup returns, so the splash state can be
        // checked right away.
        assertEquals(View.GONE, activity.findViewById(R.id.splashOverlay).getVisibility());

        // The old session is kept in a local variable so that, after recreate, it can be checked
        // apart from the new activity's session.
        assertTrue(session.isOpen());
        // A rotation recreates the activity in the same process: the old session closes, a new one loads home.
        controller.recreate();
        assertFalse(session.isOpen());
        // The recreated activity's view holds another session, whose history begins again with the
        // home page.
        assertEquals("https://www.portal.example/", Launcher.session(controller.get()).getCurrentUri());
    }

    @Test
    public void deepLinkLoadsItsUrl() {
        // An ACTION_VIEW intent makes its URL the first load in place of home.
        MainActivity activity = Launcher.start("https://example.org/page").get();
        assertEquals("https://example.org/page", Launcher.session(activity).getCurrentUri());
    }

    /**
     * Sends both down and up, because Android counts back as pressed only when the up event
     * follows a tracked down event.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backAndForwardMoveThroughHistory() {
        MainActivity activity = Launcher.start(null).get();
        GeckoSession session = Launcher.session(activity);
        // History becomes [home, two] at index 1, so back is enabled and forward is not.
        session.loadUri("https://example.org/two");
        assertNav(activity, true, false);

        // Back moves to index 0, which leaves one page ahead: (false, true).
        activity.findViewById(R.id.navBack).performClick();
        assertEquals("https://www.portal.example/", session.getCurrentUri());
        assertNav(activity, false, true);

        activity.findViewById(R.id.navForward).performClick();
        assertEquals("https://example.org/two", session.getCurrentUri());
        assertNav(activity, true, false);

        // While the page can go back, the back key moves through history and does not close the
        // activity.
        pressBack(activity);
        assertEquals("https://www.portal.example/", session.getCurrentUri());
        assertFalse(activity.isFinishing());
        // At home there is nothing to go back to, so the second press finishes the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksAreLoadedRewrittenOrHandedToAnotherApp() {
        MainActivity activity = Launcher.start(null).get();
        GeckoSession session = Launcher.session(activity);
        // Each pair is {requested URL, URL the session ends on}: plain http loads as is; an intent
        // URL goes to its decoded fallback, or to its scheme plus host and path; app schemes go to
        // the matching web site, and tg's resolve uses its domain.
        String[][] routes = {
            {"http://example.org/", "http://example.org/"},
            {"intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end",
                "https://example.org/app"},
            {"intent://example.org/path#Intent;scheme=https;end", "https://example.org/path"},
            {"tg://resolve?domain=fenvitia", "https://t.me/fenvitia"},
            {"tg://msg?text=hi", "https://web.telegram.org/"},
            {"instagram://user?username=x", "https://www.instagram.com/"},
            {"fb://page/1", "https://www.facebook.com/"},
            {"whatsapp://send?text=hi", "https://web.whatsapp.com/"},
        };
        for (String[] route : routes) {
            // Each route starts from the same page. Loading it also drops any forward history left
            // from the previous round.
            session.loadUri("https://www.portal.example/");
            session.loadUri(route[0]);
            // The requested URL is the failure message, so a failing assertion names its route.
            assertEquals(route[0], route[1], session.getCurrentUri());
            // A rewritten request is denied: the page before it stays one step back.
            session.goBack();
            // The plain http route is loaded as is, with no rewrite, so one step back is also the
            // portal page and the same check holds for it.
            assertEquals(route[0], "https://www.portal.example/", session.getCurrentUri());
        }

        // market has no web rewrite here. The session stays where it was and the URI is passed on
        // in an ACTION_VIEW intent.
        session.loadUri("market://details?id=x");
        assertEquals("https://www.portal.example/", session.getCurrentUri());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=x", started.getDataString());
    }

    @Test
    public void newWindowsLoadInTheSessionOrGoToAnotherApp() {
        MainActivity activity = Launcher.start(null).get();
        GeckoSession session = Launcher.session(activity);
        GeckoSession.NavigationDelegate navigation = session.getNavigationDelegate();

        // A popup creates no new session: the result holds null and the popup's URL loads in the
        // current session.
        assertNull(navigation.onNewSession(session, "https://example.org/popup").poll());
        assertEquals("https://example.org/popup", session.getCurrentUri());
        // App schemes opened as new windows are rewritten the same way as ordinary loads.
        navigation.onNewSession(session, "whatsapp://send");
        assertEquals("https://web.whatsapp.com/", session.getCurrentUri());

        // mailto is not loaded: the page stays as it was, and the URI goes to a started activity.
        navigation.onNewSession(session, "mailto:a@example.org");
        assertEquals("https://web.whatsapp.com/", session.getCurrentUri());
        assertEquals("mailto:a@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Answers the question the app last showed, with a button or by cancelling it (button 0). */
    private static void answer(String origin, String asked, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Permitir " + asked + " a " + origin + "?", shadowOf(dialog).getMessage().toString());
        // Android's dialog buttons are -1, -2 and -3 (positive, negative, neutral), so 0 cannot
        // clash with a button.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Dialog button listeners are delivered through the main looper's handler, so idling it
        // lets the answer reach the pending result before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsWaitForTheUserAndGiveOnlyWhatTheyAllow() {
        GeckoSession session = Launcher.session(Launcher.start(null).get());
        PermissionDelegate permissions = session.getPermissionDelegate();
        String site = "https://site.example/";
        GeckoResult<Integer> location = permissions.onContentPermissionRequest(session,
            new ContentPermission(site, ContentPermission.PERMISSION_GEOLOCATION));
        // The location result stays incomplete until the dialog is answered.
        assertFalse(location.isComplete());
        answer(site, "la ubicación", AlertDialog.BUTTON_POSITIVE);
        assertEquals(ContentPermission.VALUE_ALLOW, (int) location.poll());
        GeckoResult<Integer> notifications = permissions.onContentPermissionRequest(session,
            new ContentPermission(site, ContentPermission.PERMISSION_DESKTOP_NOTIFICATION));
        // Cancelling the dialog counts as a refusal, so the result is VALUE_DENY.
        answer(site, "las notificaciones", 0);
        assertEquals(ContentPermission.VALUE_DENY, (int) notifications.poll());

        MediaSource camera = new MediaSource("camera0");
        MediaSource mic = new MediaSource("mic0");
        List<Object> given = new ArrayList<>();
        // The callback records grant's arguments in order, or the word "rejected", so one list
        // shows which call was made.
        PermissionDelegate.MediaCallback callback = new PermissionDelegate.MediaCallback() {
            @Override
            public void grant(MediaSource video, MediaSource audio) {
                given.add(video);
                given.add(audio);
            }

            @Override
            public void reject() {
                given.add("rejected");
            }
        };
        // Two cameras and one mic are offered. The expected grant is the first camera and the mic,
        // so camera1 is never given.
        permissions.onMediaPermissionRequest(session, site,
            new MediaSource[]{camera, new MediaSource("camera1")}, new MediaSource[]{mic}, callback);
        // Nothing is granted or rejected until the user answers.
        assertTrue(given.isEmpty());
        answer(site, "la cámara y el micrófono", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(camera, mic), given);

        given.clear();
        // With no video sources, only the mic is asked for, and the prompt names only it.
        permissions.onMediaPermissionRequest(session, site, null, new MediaSource[]{mic}, callback);
        answer(site, "el micrófono", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("rejected"), given);
    }

    @Test
    public void fullscreenSetsImmersiveFlagsAndLeavingKeepsLayoutStable() {
        MainActivity activity = Launcher.start(null).get();
        GeckoSession session = Launcher.session(activity);
        View decor = activity.getWindow().getDecorView();

        // Entering fullscreen sets all six flags together: stable and hidden-navigation layout,
        // fullscreen, hidden navigation, and sticky immersive.
        session.getContentDelegate().onFullScreen(session, true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            decor.getSystemUiVisibility());

        session.getContentDelegate().onFullScreen(session, false);
        // Leaving keeps only LAYOUT_STABLE, so content insets do not shift when the system bars
        // come back.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
    }

    @Test
    public void pageTitleKeepsTheBrandAndEmptyTitleChangesNothing() {
        MainActivity activity = Launcher.start(null).get();
        GeckoSession session = Launcher.session(activity);
        TextView title = activity.findViewById(R.id.titleText);

        // A known text is placed first, so that any change made by a title callback shows.
        title.setText("before");
        // A title that is only whitespace counts as empty and leaves the text alone.
        session.getContentDelegate().onTitleChange(session, " ");
        assertEquals("before", title.getText().toString());
        // A real page title does not replace the name: the brand text is shown.
        session.getContentDelegate().onTitleChange(session, "Some page");
        assertEquals("FenviTia", title.getText().toString());
    }
}
