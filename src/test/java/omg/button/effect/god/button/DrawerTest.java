/*
 * Checks the navigation drawer. The menu button opens it at the start edge with the consent button
 * above the apps list. Backend apps fill the list and open their links. An unreachable backend
 * only produces a warning.
 */
package omg.button.effect.god.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppHost {
    @Test
    public void menuButtonOpensStartDrawerWithConsentButtonAndApps() {
        launch();
        // The menu button is the second child of the layout's content view. idleFor lets the
        // opening animation's time pass.
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        ((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
        idleFor(1000);
        layout.computeScroll(); // the host draws no frames, so the slide is settled by hand
        idle();
        assertTrue(layout.isDrawerOpen(Gravity.START));
        View apps = activity.findViewById(R.id.apps);
        // The apps list sits in the drawer panel, which is the layout's second child.
        assertSame(layout.getChildAt(1), apps.getParent());
        assertTrue(apps.isShown());
        assertTrue(((ViewGroup) apps.getParent()).getChildAt(0).isShown());
    }

    @Test
    public void appsFromTheBackendAreListedAndOpenTheirLinks() throws Exception {
        ListView list = launchWithApps();
        // StubServer serves three apps, listed by name in its order.
        assertEquals(3, list.getCount());
        assertEquals("Sound Board", list.getItemAtPosition(0));
        assertEquals("Drum Pad", list.getItemAtPosition(1));
        assertEquals("Laugh Box", list.getItemAtPosition(2));

        // Clicking position 1 opens the second app's link.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://soundboard.example/apps/drum-pad"), view.getData());
    }

    @Test
    public void unreachableBackendWarnsAndLeavesListEmpty() throws Exception {
        launch();
        await(() -> ShadowToast.showedToast("The apps could not be loaded"));
        // onFailure sets no adapter, so the list stays without one.
        assertNull(((ListView) activity.findViewById(R.id.apps)).getAdapter());
    }
}
