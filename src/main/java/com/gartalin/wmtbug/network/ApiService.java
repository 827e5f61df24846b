/*
 * Turns a numeric request code plus Bundle arguments into one of three Retrofit calls, which fetch
 * a board, create a list or create a card with an uploaded file. The call runs on the IO scheduler
 * and its result is observed on the Android main thread. The HTTP status is then mapped to a
 * callback: successful bodies are parsed with Gson into the caller's class and passed to
 * onSuccess, and other statuses either call onError or are dropped.
 */
package com.gartalin.wmtbug.network;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.gartalin.wmtbug.di.APIInterface;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiService {
    Retrofit retrofit;
    Gson gson;
    private Context mContext;

    /**
     * Creates one Gson instance and gets from ApiClient the Retrofit instance that every request
     * built here uses.
     */
    public ApiService(Context mContext) {
        this.mContext = mContext;
        gson = new Gson();
        retrofit = ApiClient.getClient(mContext);
    }

    /**
     * Returns null, and sends nothing, when requestCode is not 100, 101 or 102. Otherwise it
     * returns the subscription, and disposing it stops any later callback.
     */
    public <T> Disposable doApiRequest(final int requestCode, final Bundle bundle, final ApiCallBack callback, final Class<T> input) {
        Disposable subscriber = null;
        Observable<Response<ResponseBody>> call = null;
        switch (requestCode) {
            case 100:
                Map<String, String> map = new HashMap<>();
                map.put("key", "YOUR_API_KEY");
                map.put("token", "YOUR_API_TOKEN");
                map.put("lists", "open");
                // requireNonNull throws here, on the caller's thread, if the bundle lacks
                // "boardId". So a missing argument is thrown to the caller instead of reaching
                // onError.
                call = retrofit.create(APIInterface.class).getBoardInfo(Objects.requireNonNull(bundle.getString("boardId")), map);
                break;
            case 101:
                Map<String, String> map1 = new HashMap<>();
                map1.put("key", "YOUR_API_KEY");
                map1.put("token", "YOUR_API_TOKEN");
                // Case 101 needs both "idBoard" and "name" in the bundle, or it throws before any
                // request is built.
                map1.put("idBoard", Objects.requireNonNull(bundle.getString("idBoard")));
                map1.put("name", Objects.requireNonNull(bundle.getString("name")));
                call = retrofit.create(APIInterface.class).createList(map1);
                break;
            case 102:
                Map<String, String> map2 = new HashMap<>();
                map2.put("name", Objects.requireNonNull(bundle.getString("name")));
                map2.put("idList", Objects.requireNonNull(bundle.getString("idList")));
                map2.put("keepFromSource", "all");
                map2.put("key", "YOUR_API_KEY");
                map2.put("token", "YOUR_API_TOKEN");
                map2.put("desc", Objects.requireNonNull(bundle.getString("desc")));

                // "fileSource" holds a local file path, and the file goes out as a multipart part
                // of that name with the file's own name.
                File file = new File(Objects.requireNonNull(bundle.getString("fileSource")));
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("fileSource", file.getName(), requestFile);
                call = retrofit.create(APIInterface.class).createCard(map2, body);
                break;
        }
        // call is still null here only when the request code matched no case.
        if (call != null) {
            subscriber = call.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Response<ResponseBody>>() {

                        @Override
                        public void onNext(Response<ResponseBody> response) {
                            int responseCode = response.code();
                            // Codes 200 to 202 are parsed. 500 and unlisted codes call onError.
                            // 404, 401, 422 and 503 lead to no callback, so the caller hears
                            // nothing for them.
                            switch (responseCode) {
                                case 200:
                                case 201:
                                case 202:
                                    try {
                                        // string() reads the whole body. A null body or JSON that
                                        // doesn't fit input throws into the catch, which reports
                                        // the generic message.
                                        String json = response.body().string();
                                        T result = gson.fromJson(json, input);
                                        // The original bundle and requestCode are passed back so
                                        // one callback object can tell apart which request
                                        // finished.
                                        callback.onSuccess(input, result, bundle, requestCode);
                                    } catch (Exception e) {
                                        callback.onError("Something went worng");
                                        e.printStackTrace();
                                    }
                                    break;
                                case 404:
                                case 401:
                                case 422:
                                    break;
                                case 500:
                                    callback.onError("Server Error!");
                                    break;
                                case 503:
                                    break;
                                default:
                                    callback.onError("Something went worng");
                                    break;
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Transport failures, as opposed to HTTP error statuses, arrive here
                            // and pass on only the throwable's message.
                            callback.onError(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
        return subscriber;
    }

    /**
     * Implemented by callers of doApiRequest. Both methods run on the main thread because of
     * observeOn.
     */
    public interface ApiCallBack {
        <T> void onSuccess(Class<T> clazz, T object, Bundle bundle, int requestCode);

        void onError(String message);
    }

}
