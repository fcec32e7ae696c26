package omg.button.effect.god.button;

import android.widget.ListView;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import org.junit.Test;

/**
 * The app's start (README): the stub server up, MainActivity launched as the manifest declares it,
 * and what the screen then shows printed. Its name keeps it out of the test run.
 */
public class AppLauncher extends AppHost {
    @Test
    public void start() throws Exception {
        // Waits for the drawer, so the printed apps are the stub server's.
        ListView apps = launchWithApps();

        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + " (" + activity.getString(R.string.app_name) + ")");
        System.out.println("GIF button: " + activity.gifDrawable.getIntrinsicWidth() + "x"
                + activity.gifDrawable.getIntrinsicHeight() + " px, sound " + activity.duration + " ms with slack");
        for (SpeedDialActionItem item : ((SpeedDialView) activity.findViewById(R.id.speedDial)).getActionItems()) {
            System.out.println("Menu action: " + item.getLabel(activity));
        }
        // Only the first line of the dialog shown at launch is printed.
        System.out.println("Dialog: " + text(dialog(), R.id.message).split("\n")[0]);
        for (int i = 0; i < apps.getCount(); i++) {
            System.out.println("Drawer app: " + apps.getItemAtPosition(i));
        }
    }
}
