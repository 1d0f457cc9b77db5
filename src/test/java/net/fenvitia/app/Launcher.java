/*
 * The start: launches MainActivity under Robolectric as Android's launcher does (ACTION_MAIN), or as a link
 * does (ACTION_VIEW with -Durl=...), and prints what the screen then shows. Run by README's start command,
 * not by the test run.
 */
package net.fenvitia.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts MainActivity with the intent a launcher icon (url null) or a link (url given) sends. */
    static ActivityController<MainActivity> start(String url) {
        Intent intent = url == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static GeckoSession session(MainActivity activity) {
        return ((GeckoView) activity.findViewById(R.id.webView)).getSession();
    }

    @Test
    public void launch() {
        MainActivity activity = start(System.getProperty("url")).get();
        TextView back = activity.findViewById(R.id.navBack);
        TextView forward = activity.findViewById(R.id.navForward);
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.titleText)).getText());
        System.out.println("back enabled: " + back.isEnabled() + ", forward enabled: " + forward.isEnabled());
        System.out.println("splash visible: "
            + (activity.findViewById(R.id.splashOverlay).getVisibility() == View.VISIBLE));
        System.out.println("loaded: " + session(activity).getCurrentUri());
    }
}
