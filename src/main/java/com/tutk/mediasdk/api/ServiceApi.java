/*
 * Declares the account server's HTTP endpoints for Retrofit, which ServiceManager turns into the
 * shared ServiceApi instance. Each method returns a Flowable that sends its request once
 * subscribed and parses the response body into the named bean type. Form-encoded methods send
 * their @Field values in the request body. On most calls that act on an account, email and token
 * travel as URL query parameters instead. Paths carry no leading slash, so they resolve below the
 * base URL's path rather than at the host root.
 */
package com.tutk.mediasdk.api;

import com.tutk.mediasdk.obj.GetFriendBean;
import com.tutk.mediasdk.obj.GetHistoryBean;
import com.tutk.mediasdk.obj.GetImageBean;
import com.tutk.mediasdk.obj.GetUIDBean;
import com.tutk.mediasdk.obj.GetVersionBean;
import com.tutk.mediasdk.obj.PostBean;
import com.tutk.mediasdk.obj.PostLoginBean;

import io.reactivex.Flowable;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 对外界提供的 api 接口，经过 {@link ServiceManager#getInstance} 的实例
 */
public interface ServiceApi {

    /**
     * Sends no token: the verification code, new password and email in the form body are all the
     * server receives.
     */
    @FormUrlEncoded
    @POST("account/forget_password/")
    Flowable<PostBean> forgetPassword(
            @Field("code") String verificationCode,
            @Field("newpw") String newPassword,
            @Field("email") String accountEmail);

    /**
     * The email goes out twice, as form field accountEmail and as query parameter email; these are
     * separate arguments and nothing here makes them equal.
     */
    @FormUrlEncoded
    @POST("account/set_password/")
    Flowable<PostBean> changePassword(
            @Field("oldpw") String oldPassword,
            @Field("newpw") String newPassword,
            @Field("email") String accountEmail,
            @Query("email") String email,
            @Query("token") String token);

    @GET("account/send_sms/")
    Flowable<PostBean> sendSms(
            @Query("email") String email);

    /**
     * The {accountUID} placeholder is filled from accountID, which Retrofit URL-encodes; no token
     * is sent.
     */
    @GET("account/loginout/{accountUID}")
    Flowable<PostBean> logout(
            @Path("accountUID") String accountID);

    /**
     * Takes the account ID as a String, while the friend, history and image calls take an int.
     */
    @GET("account/getuid/{account_id}")
    Flowable<GetUIDBean> getUID(
            @Path("account_id") String accountID,
            @Query("email") String email,
            @Query("token") String token);

    @GET("account/getfriend/{account_id}")
    Flowable<GetFriendBean> getFriend(
            @Path("account_id") int accountID,
            @Query("email") String email,
            @Query("token") String token);

    @GET("account/gethistory/{account_id}")
    Flowable<GetHistoryBean> getHistory(
            @Path("account_id") int accountID,
            @Query("email") String email,
            @Query("token") String token);

    @GET("account/getpic/{account_id}")
    Flowable<GetImageBean> getSelfImage(
            @Path("account_id") int accountID,
            @Query("email") String email,
            @Query("token") String token);

    /**
     * Uses POST so the friend's UID can go in the form body while the account ID stays in the
     * path.
     */
    @FormUrlEncoded
    @POST("account/getfriendpic/{account_id}/")
    Flowable<GetImageBean> getFriendImage(
            @Path("account_id") int accountID,
            @Field("friendUID") String friendUID,
            @Query("email") String email,
            @Query("token") String token);

    @FormUrlEncoded
    @POST("account/deletehistory/")
    Flowable<PostBean> deleteHistory(
            @Field("account_id") int accountID,
            @Field("startTime") String startTime,
            @Query("email") String email,
            @Query("token") String token);

    @FormUrlEncoded
    @POST("account/addfriend/")
    Flowable<PostBean> addFriend(
            @Field("account_id") int accountID,
            @Field("nickname") String nickName,
            @Field("friend_account_id") String friendAccountID,
            @Query("email") String email,
            @Query("token") String token);

    /**
     * startTime and duringTime are longs, whereas deleteHistory takes its startTime as a String;
     * form encoding writes both as decimal text.
     */
    @FormUrlEncoded
    @POST("account/addhistory/")
    Flowable<PostBean> addHistory(
            @Field("account_id") int accountID,
            @Field("startTime") long startTime,
            @Field("duringTime") long duringTime,
            @Field("answerType") int answerType,
            @Field("callType") int callType,
            @Field("meetingInfo") String meetingInfo,
            @Query("email") String email,
            @Query("token") String token);

    @FormUrlEncoded
    @POST("account/updateaccount/")
    Flowable<PostBean> updateAccount(
            @Field("account_id") int accountID,
            @Field("nickname") String nickName,
            @Query("email") String email,
            @Query("token") String token);

    @FormUrlEncoded
    @POST("account/updatefriend/")
    Flowable<PostBean> updateFriend(
            @Field("account_id") int accountID,
            @Field("friend_account_id") String friendAccountID,
            @Field("nickname") String nickName,
            @Query("email") String email,
            @Query("token") String token);

    @FormUrlEncoded
    @POST("account/deletefriend/")
    Flowable<PostBean> deleteFriend(
            @Field("account_id") int accountID,
            @Field("friendUID") String friendUID,
            @Query("email") String email,
            @Query("token") String token);

    /**
     * Returns PostLoginBean rather than PostBean, and sends uuid together with the credentials.
     */
    @FormUrlEncoded
    @POST("account/login/")
    Flowable<PostLoginBean> login(
            @Field("email") String email,
            @Field("password") String password,
            @Field("uuid") String uuid
    );

    @FormUrlEncoded
    @POST("account/register/")
    Flowable<PostBean> register(
            @Field("password") String password,
            @Field("email") String email,
            @Field("code") String code
    );

    @GET("api/version/")
    Flowable<GetVersionBean> getAppVersion();

    @Multipart
    @POST("account/uppic/{account_id}/")
    Flowable<PostBean> addSelfImage(
            @Part MultipartBody.Part image,
            @Path("account_id") int accountID,
            @Query("email") String email,
            @Query("token") String token);

    /**
     * Each map key becomes the name of an extra form part sent alongside the image.
     */
    @Multipart
    @POST("account/friendpic/{account_id}/")
    Flowable<PostBean> addFriendImage(
            @Part MultipartBody.Part image,
            @PartMap Map<String, RequestBody> maps,
            @Path("account_id") int accountID,
            @Query("email") String email,
            @Query("token") String token);

}
