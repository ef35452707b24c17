/*
 * Holds the constants shared by the network layer: the server base address, the result codes found
 * in the "code" field of response bodies, the request paths and the JSON field names.
 */
package com.tutk.mediasdk.api;

public class ApiHelp
{
    /**
     * The base address can be replaced by the "mediasdk.server" system property; SplashPresenter
     * prepends it to picture paths returned by the server.
     */
    public static final String MAIN_URL = System.getProperty("mediasdk.server", "https://api.service.example");

    /**
     * GsonResponseBodyConverter treats both 0 and 1 as success; every other value is thrown as a
     * ResultException.
     */
    public static final int HTTP_CODE_SUCCESS = 0;
    public static final int HTTP_CODE_OK = 1;
    public static final int HTTP_CODE_UNDEFINE = -1;
    /**
     * Used when a body has no "code" or isn't a JSON object, so such responses fail as well.
     */
    public static final int HTTP_CODE_SERVER_JSON_ERROR = -1000;
    public static final int HTTP_CODE_BODY_ERROR = -1106;
    public static final int HTTP_CODE_NOT_REGISTER = -1105;
    public static final int HTTP_CODE_VERIFICATION_ERROR = -1104;
    public static final int HTTP_CODE_FRIEND_ALREADY_EXIST = -1103;
    public static final int HTTP_CODE_ACCOUNT_ALREADY_REGISTER = -1102;
    public static final int HTTP_CODE_LOGIN_ERROR = -1101;
    /**
     * -1108 is shown as a wrong password at sign-in and as a wrong old password when changing it.
     */
    public static final int HTTP_CODE_PASSWORD_ERROR = -1108;
    public static final int HTTP_CODE_ACCOUNT_NOT_EXIST = -1107;
    /**
     * -1110 is handled in AbstractCustomSubscribe by clearing the account and returning to login.
     */
    public static final int HTTP_CODE_TOKEN_ERROR = -1110;
    public static final int HTTP_CODE_FRIEND_NOT_EXIST = -1109;

    /**
     * Name of the field holding the server's readable message in an error body.
     */
    public static final String JSON_MSG = "msg";
    public static final String JSON_CODE = "code";

    /**
     * Most paths below share this prefix; GET_VERSION does not.
     */
    private static final String ACCOUNT = "account";

    public static final String REGISTER            = ACCOUNT + "/register/";
    public static final String LOG_IN               = ACCOUNT + "/login/";
    public static final String LOG_OUT              = ACCOUNT + "/loginout/";
    public static final String SEND_SMS             = ACCOUNT + "/send_sms/";
    public static final String UPDATE_ACCOUNT       = ACCOUNT + "/updateaccount/";
    public static final String FORGET_PASSWORD      = ACCOUNT + "/forget_password/";
    public static final String SET_PASSWORD         = ACCOUNT + "/set_password/";
    public static final String GET_UID              = ACCOUNT + "/getuid/";
    public static final String ADD_FRIEND           = ACCOUNT + "/addfriend/";
    public static final String UPDATE_FRIEND        = ACCOUNT + "/updatefriend/";
    public static final String GET_FRIEND           = ACCOUNT + "/getfriend/";
    public static final String DELETE_FRIEND        = ACCOUNT + "/deletefriend/";
    public static final String ADD_IMAGE            = ACCOUNT + "/uppic/";
    public static final String GET_IMAGE            = ACCOUNT + "/getpic/";
    public static final String GET_FRIEND_IMAGE     = ACCOUNT + "/getfriendpic/";
    public static final String ADD_FRIEND_IMAGE     = ACCOUNT + "/friendpic/";
    public static final String GET_HISTORY          = ACCOUNT + "/gethistory/";
    public static final String ADD_HISTORY          = ACCOUNT + "/addhistory/";
    public static final String DELETE_HISTORY       = ACCOUNT + "/deletehistory/";
    public static final String GET_VERSION          = "api/version/";

    /**
     * Field names; CODE shares the value "code" with JSON_CODE.
     */
    public static final String ACCOUNT_ID           = "account_id";
    public static final String ACCOUNT_UID          = "accountUID";
    public static final String PASSWORD             = "password";
    public static final String EMAIL                = "email";
    public static final String NICK_NAME            = "nickname";
    public static final String OLD_PASSWORD         = "oldpw";
    public static final String NEW_PASSWORD         = "newpw";
    public static final String PIC                  = "pic";
    public static final String CODE                 = "code";
    public static final String FRIEND_ACCOUNT_ID    = "friend_account_id";
    public static final String FRIEND_UID           = "friendUID";
    public static final String ANSWER               = "answerType";
    public static final String MEETING_INFO         = "meetingInfo";
    public static final String START_TIME           = "startTime";
    public static final String DURING_TIME          = "duringTime";
    public static final String CALL_TYPE            = "callType";
    public static final String TOKEN                = "token";
    public static final String UUID                 = "uuid";
}
