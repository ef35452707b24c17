/*
 * Holds process-wide session values, such as the account IDs, token, email and friend list, in
 * public static fields that any class may read or overwrite. Alongside them sit constants for
 * preference files and keys, broadcast actions, bundle keys, activity request and result codes,
 * input validation patterns, audio settings and video option tables. Nothing here synchronizes
 * access to the mutable fields.
 */
package com.tutk.mediasdk.base;

import android.media.MediaFormat;

import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.mediasdk.custom.list.CustomArrayList;
import com.tutk.mediasdk.obj.FriendInfo;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 全局的常量与共享状态
 */
public class App {
  public static String sInviteAccountID;
  public static String sSelfAccountID;
  public static String sSelfUID;
  public static String sToken;
  public static String sLastLoginUUID;
  public static String sSelfEmail;
  public static String sSelfNickName;
  public static String sSelfImageURL;

  /**
   * Non-final, so these lists can be replaced as well as mutated; both start empty when the class
   * loads.
   */
  public static CustomArrayList sConnectList = new CustomArrayList();
  public static ArrayList<FriendInfo> sFriendList = new ArrayList<>();

  public static final String VIDEO_FORMAT = MediaFormat.MIMETYPE_VIDEO_AVC;

  public static final String SP_SETTINGS = "sp_settings";
  public static final String SP_DECODE_SOFT = "sp_decode_soft";
  public static final String SP_ENCODE_SOFT = "sp_encode_soft";

  public static final String SP_SELF_EMAIL = "sp_self_email";
  public static final String SP_SELF_PASSWORD = "sp_self_password";


  public static final String ACTION_CALL_CLICK = "action_call_click";
  public static final String ACTION_CALL_REMOVE = "action_call_remove";


  public static final String BUNDLE_ACCOUNT_ID = "account_id";
  public static final String BUNDLE_IS_CALL_TO = "is_call_to";

  public static final String BUNDLE_CALL_UID = "call_uid";
  public static final String BUNDLE_INFO_LIST = "struct_account_info_list";

  public static final String BUNDLE_SID = "sid";
  public static final String BUNDLE_TIMEOUT = "timeout";
  public static final String BUNDLE_FRIEND_POS = "friend_pos";
  public static final String BUNDLE_IMPOSE_OFFLINE = "impose_offline";

  public static final String BUNDLE_SERVER_STRING = "server_string";
  public static final String BUNDLE_EMAIL = "email";
  public static final String BUNDLE_PASSWORD = "password";

  public static final String BUNDLE_NICK_NAME = "nick_name";
  public static final String BUNDLE_IS_DOUBLE_CALL = "is_double_call";



  public static final String APP_PATH = "/MediaSDK";
  /**
   * Concatenation yields /MediaSDK/snapshot/ and /MediaSDK/record/, both ending in a slash.
   */
  public static final String APP_PATH_SNAPSHOT = APP_PATH + "/snapshot/";
  public static final String APP_PATH_RECORD = APP_PATH + "/record/";

  public static final String IMAGE_JPG = "jpg";
  public static final String IMAGE_JPEG = "jpeg";
  public static final String IMAGE_PNG = "png";

  public static final int INTENT_RESULT_DELETE = 200;

  /**
   * Request codes 100 to 106 must stay distinct for activity results to be told apart.
   */
  public static final int INTENT_REQUEST_CALL_TO = 100;
  public static final int INTENT_REQUEST_CALL_BY = 101;
  public static final int INTENT_REQUEST_QR_IMAGE = 102;
  public static final int INTENT_REQUEST_ADD_CONTACTS = 103;
  public static final int INTENT_REQUEST_EDIT_CONTACTS = 104;
  public static final int INTENT_REQUEST_ALBUM = 105;
  public static final int INTENT_REQUEST_SETTING = 106;


  /**
   * Matches exactly 11 digits: a leading 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
   */
  public static final Pattern TEL_PATTERN = Pattern.compile("^[1][34578]\\d{9}$");
  /**
   * The local part allows word characters and the listed symbols in dot-separated runs. The domain
   * needs at least one label followed by a dot, then a final label, and no label may start or end
   * with a hyphen.
   */
  public static final Pattern EMAIL_PATTERN = Pattern
      .compile("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?");

  //八到二十位，有大写有小写又有数字
  public static final Pattern PASSWORD_PATTERN =
      Pattern.compile("^(?=.*[0-9].*)(?=.*[A-Z].*)(?=.*[a-z].*).{8,20}$");
  /**
   * Matches one character in the CJK range U+4E00 to U+9FA5.
   */
  public static final Pattern CH_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");
  /**
   * Matches runs of ASCII digits only; digits from other scripts fail.
   */
  public static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]*");


  public static final int AUDIO_CODEC = 137;
  public static final int AUDIO_SAMPLE_RATE = 8000;
  public static final int AUDIO_BIT = 16;
  public static final int AUDIO_SIZE = 800;


  /**
   * DEVICE CAMERA
   */
  public static final int DEVICE_CHANNEL = 0;
  public static final String DEVICE_PASSWORD = "YOUR_DEVICE_PASSWORD";


  /**
   * Option tables: five bitrates, three preview resolutions from MediaCodecUtils, five frame rates
   * and three GOP values.
   */
  public static final float BITRATE[] = {0.25f, 0.5f, 1, 2, 4};
  public static final int RESOLUTION[][] = {MediaCodecUtils.PREVIEW_RESOLUTION_LOW,
      MediaCodecUtils.PREVIEW_RESOLUTION_MIDDLE, MediaCodecUtils.PREVIEW_RESOLUTION_HIGH};
  public static final int FPS[] = {10, 15, 20, 25, 30};
  public static final int GOP[] = {3, 2, 1};


}
