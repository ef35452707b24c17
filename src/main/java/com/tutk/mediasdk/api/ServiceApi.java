package com.tutk.mediasdk.api;

import com.tutk.mediasdk.obj.GetFriendBean;
import com.tutk.mediasdk.obj.GetHistoryBean;
import com.tutk.mediasdk.obj.GetImageBean;
import com.tutk.mediasdk.obj.GetUIDBean;
import com.tutk.mediasdk.obj.GetVersionBean;
import com.tutk.mediasdk.obj.PostBean;
import com.tutk.mediasdk.obj.PostLoginBean;

import e.a.e_2;

import h.b0;
import h.w;

import java.util.Map;

import k.o.b_2;
import k.o.d_2;
import k.o.j_2;
import k.o.m;
import k.o.o;
import k.o.p;
import k.o.q;
import k.o.r;

/**
 * 对外界提供的 api 接口，经过 {@link ServiceManager#getInstance} 的实例
 */
public interface ServiceApi {

    /**
     * Form-encoded POST; the three fields go in the request body, so none of them appear in the
     * URL.
     */
    @d_2
    @m("account/forget_password/")
    e_2<PostBean> forgetPassword(
            @b_2("code") String verificationCode,
            @b_2("newpw") String newPassword,
            @b_2("email") String accountEmail);

    /**
     * Credentials are sent twice, the old and new password in the body and email and token as
     * query parameters; both email values are passed separately and need not match.
     */
    @d_2
    @m("account/set_password/")
    e_2<PostBean> changePassword(
            @b_2("oldpw") String oldPassword,
            @b_2("newpw") String newPassword,
            @b_2("email") String accountEmail,
            @r("email") String email,
            @r("token") String token);

    /**
     * Only the email is sent as a query parameter; no token is required to request a code.
     */
    @k.o.e_2("account/send_sms/")
    e_2<PostBean> sendSms(
            @r("email") String email);

    /**
     * The path segment is filled from accountID; an empty value yields a path ending in a slash.
     */
    @k.o.e_2("account/loginout/{accountUID}")
    e_2<PostBean> logout(
            @q("accountUID") String accountID);

    /**
     * Authenticated GET calls pass email and token as query parameters, so they appear in the
     * request URL and in the URL logged by the interceptor.
     */
    @k.o.e_2("account/getuid/{account_id}")
    e_2<GetUIDBean> getUID(
            @q("account_id") String accountID,
            @r("email") String email,
            @r("token") String token);

    /**
     * account_id is an int here but a String in getUID, so callers must convert it to match each
     * call.
     */
    @k.o.e_2("account/getfriend/{account_id}")
    e_2<GetFriendBean> getFriend(
            @q("account_id") int accountID,
            @r("email") String email,
            @r("token") String token);

    @k.o.e_2("account/gethistory/{account_id}")
    e_2<GetHistoryBean> getHistory(
            @q("account_id") int accountID,
            @r("email") String email,
            @r("token") String token);

    @k.o.e_2("account/getpic/{account_id}")
    e_2<GetImageBean> getSelfImage(
            @q("account_id") int accountID,
            @r("email") String email,
            @r("token") String token);

    /**
     * POST with the account in the path and the friend UID in the form body; the path keeps its
     * trailing slash.
     */
    @d_2
    @m("account/getfriendpic/{account_id}/")
    e_2<GetImageBean> getFriendImage(
            @q("account_id") int accountID,
            @b_2("friendUID") String friendUID,
            @r("email") String email,
            @r("token") String token);

    /**
     * startTime is sent as text here, while addHistory sends it as a long.
     */
    @d_2
    @m("account/deletehistory/")
    e_2<PostBean> deleteHistory(
            @b_2("account_id") int accountID,
            @b_2("startTime") String startTime,
            @r("email") String email,
            @r("token") String token);

    /**
     * friend_account_id is a String while account_id is an int; both are form fields.
     */
    @d_2
    @m("account/addfriend/")
    e_2<PostBean> addFriend(
            @b_2("account_id") int accountID,
            @b_2("nickname") String nickNAme,
            @b_2("friend_account_id") String acoountID,
            @r("email") String email,
            @r("token") String token);

    /**
     * All numeric fields are written into the form body as their decimal text.
     */
    @d_2
    @m("account/addhistory/")
    e_2<PostBean> addHistory(
            @b_2("account_id") int accountID,
            @b_2("startTime") long startTime,
            @b_2("duringTime") long duringTime,
            @b_2("answerType") int answerType,
            @b_2("callType") int callType,
            @b_2("meetingInfo") String meetingInfo,
            @r("email") String email,
            @r("token") String token);

    @d_2
    @m("account/updateaccount/")
    e_2<PostBean> updateAccount(
            @b_2("account_id") int accountID,
            @b_2("nickname") String nickName,
            @r("email") String email,
            @r("token") String token);

    @d_2
    @m("account/updatefriend/")
    e_2<PostBean> updateFriend(
            @b_2("account_id") int accountID,
            @b_2("friend_account_id") String acountID,
            @b_2("nickname") String nickName,
            @r("email") String email,
            @r("token") String token);

    @d_2
    @m("account/deletefriend/")
    e_2<PostBean> deleteFriend(
            @b_2("account_id") int accountID,
            @b_2("friendUID") String friendUID,
            @r("email") String email,
            @r("token") String token);

    /**
     * Login sends the password in the form body; uuid is passed alongside email and password.
     */
    @d_2
    @m("account/login/")
    e_2<PostLoginBean> login(
            @b_2("email") String email,
            @b_2("password") String password,
            @b_2("uuid") String uuid
    );

    @d_2
    @m("account/register/")
    e_2<PostBean> register(
            @b_2("password") String password,
            @b_2("email") String email,
            @b_2("code") String code
    );

    /**
     * Takes no parameters and sends no token.
     */
    @k.o.e_2("api/version/")
    e_2<GetVersionBean> getAppVersion();

    /**
     * Multipart upload; image is the part built by UploadFileRequestBody.getPart(), with the field
     * name "pic".
     */
    @j_2
    @m("account/uppic/{account_id}/")
    e_2<PostBean> addSelfImage(
            @o w.b_2 image,
            @q("account_id") int accountID,
            @r("email") String email,
            @r("token") String token);

    /**
     * Besides the image part, each entry in maps is added as a named multipart part.
     */
    @j_2
    @m("account/friendpic/{account_id}/")
    e_2<PostBean> addFriendImage(
            @o w.b_2 image,
            @p Map<String, b0> maps,
            @q("account_id") int accountID,
            @r("email") String email,
            @r("token") String token);

}
