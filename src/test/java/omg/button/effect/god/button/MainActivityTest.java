/*
 * Checks what a launch with StubServer shows: the activity's GIF drawable in the gif view, four
 * speed-dial actions with fixed ids and labels in order, and the consent notice.
 */
package omg.button.effect.god.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import org.junit.Test;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class MainActivityTest extends AppHost {
    @Test
    public void launchShowsGifButtonMenuAndBeginsConsent() throws Exception {
        startServer();
        launch();

        // Checks that it is the same object, so the activity's start and stop calls act on the
        // drawable on screen.
        assertSame(activity.gifDrawable, ((GifImageView) activity.findViewById(R.id.gif)).getDrawable());
        List<SpeedDialActionItem> items = ((SpeedDialView) activity.findViewById(R.id.speedDial)).getActionItems();
        String[] labels = {"SHARE THE APP", "SHARE THE SOUND", "DOWNLAOD SOUND", "OPEN LIBRARIES"};
        int[] ids = {R.id.fab_shared, R.id.fab_share_sound, R.id.fab_save, R.id.fab_readme};
        assertEquals(4, items.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(ids[i], items.get(i).getId());
            assertEquals(labels[i], items.get(i).getLabel(activity));
        }
        assertConsentDialogShows();
    }
}
