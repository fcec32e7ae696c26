/*
 * Retrofit interface for the backend's single call: a GET of the path apps, parsed as
 * AppJSONResponse.
 */
package omg.button.effect.god.button;

import retrofit2.Call;
import retrofit2.http.GET;

// The backend's endpoints
public interface Api {
    @GET("apps")
    Call<AppJSONResponse> getApps();
}
