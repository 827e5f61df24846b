/*
 * Declares three Trello calls relative to ApiClient's base URL; each returns the raw response,
 * leaving decoding into BoardInfo or TrelloList to the caller. Ids, names and other fields travel
 * as query parameters, and only the card's file goes as a multipart part.
 */
package com.gartalin.wmtbug.di;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The Trello REST calls that ApiService makes.
 */
public interface APIInterface {

    @GET("boards/{id}")
    Observable<Response<ResponseBody>> getBoardInfo(@Path("id") String boardId, @QueryMap Map<String, String> query);

    @POST("lists")
    Observable<Response<ResponseBody>> createList(@QueryMap Map<String, String> query);

    @Multipart
    @POST("cards")
    Observable<Response<ResponseBody>> createCard(@QueryMap Map<String, String> query, @Part MultipartBody.Part fileSource);
}
