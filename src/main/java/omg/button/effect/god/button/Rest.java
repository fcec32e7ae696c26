/*
 * Builds a Retrofit client for the backend and exposes its app-list request.
 */
package omg.button.effect.god.button;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

// Client for the backend API
@Keep
public final class Rest {
    private Api api;

    /**
     * Returns a Call that has not been executed yet; MainActivity enqueues it.
     */
    public final Call<AppJSONResponse> getApps() {
        return this.api.getApps();
    }

    public Rest() {
        // The base URL comes from the rest.url system property or the default shown; the scalars
        // converter is added before Gson, so it is tried first.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("rest.url", "https://soundboard.example/")).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build();
        this.api = retrofit.create(Api.class);
    }
}
