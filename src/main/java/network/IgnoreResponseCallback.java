/*
 * Retrofit callback that discards both the response, whatever its status, and any failure, for
 * requests sent without waiting on a result.
 */
package network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * For requests whose answer is not read: both outcomes are dropped.
 */
public class IgnoreResponseCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }
}
