package omg.button.effect.god.button;

import androidx.annotation.Keep;

import java.util.List;

// The backend's answer: the apps to list in the drawer
@Keep
public final class AppJSONResponse {
    public List<App> apps;

    @Keep
    public static final class App {
        public String name;
        public String link;
    }
}
