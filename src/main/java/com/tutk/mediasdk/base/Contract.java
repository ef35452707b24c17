/*
 * Groups, for each screen, the pair of interfaces that its view and its presenter implement. Every
 * view extends IBaseView for dialogs, loading and toasts, and every presenter extends
 * IBasePresenter for initData. The view side receives results and navigation, while the presenter
 * side receives user actions. The sign-up view extends the forgot-password view, so a sign-up
 * screen also serves wherever that view is expected.
 */
package com.tutk.mediasdk.base;

import com.tutk.mediasdk.activity.liveview.InvitePresenter;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.obj.FriendInfo;

import java.util.ArrayList;

public interface Contract {

    /**
     * Splash
     */
    interface ISplashActivityView extends IBaseView {
        void toMainActivity();

        /**
         * Carries the saved credentials and the server's message to the login screen when
         * automatic login does not go straight to main.
         */
        void toLoginActivity(String email, String password, String serverString);
    }

    interface ISplashActivityPresenter extends IBasePresenter {
        /**
         * Takes no remember flag, unlike the sign-in presenter's login.
         */
        void login(String email, String password);
    }

    /**
     * Sign In
     */
    interface ISignInFragmentView extends IBaseView {
        void toMainActivity();

        void flushLoginText(String email, String password);

        void codeError(String message);
    }

    interface ISignInFragmentPresenter extends IBasePresenter {

        void login(String email, String password, boolean remember);
    }

    /**
     * Sign Up
     */
    interface ISignUpFragmentView extends IForgotPasswordFragmentView {

        /**
         * Redeclares the parent's methods with identical signatures, so one implementation serves
         * both contracts.
         */
        void toSignIn(String email, String password);

        void flushTime(String time);

        void codeError(String message);


    }

    interface ISignUpFragmentPresenter extends IBasePresenter {

        /**
         * Parameter order is email, code, password, unlike resetPassword's email, password, code,
         * so each caller must match its own method.
         */
        void signUp(String email, String code, String password);

        void sendSms(String email);
    }

    /**
     * Forgot Password
     */
    interface IForgotPasswordFragmentView extends IBaseView {

        void toSignIn(String email, String password);

        void codeError(String message);

        void flushTime(String time);

    }

    interface IForgotPasswordFragmentPresenter extends IBasePresenter {

        void resetPassword(String email, String password, String code);

        void sendSms(String email);
    }

    /**
     * User Call
     */

    interface ICallActivityView extends IBaseView {

    }

    interface ICallActivityPresenter extends IBasePresenter {
        /**
         * The account is the only input; ICallActivityView declares nothing, so the call screen
         * hears back only through the IBaseView methods.
         */
        void callTo(String account);
    }

    /**
     * Wait Call
     */

    interface IWaitCallActivityView extends IBaseView {
        void showNickName(String nickname);

        void setImage(String url);

        void showCallOnButton();
    }

    interface IWaitCallActivityPresenter extends IBasePresenter {

        void cancelNotification();

        void answer();

        void callOff();
    }

    /**
     * Landscape Live View
     */

    interface ILandscapeLiveViewActivityView extends IBaseView {

        void initAdapter();

        void notifyItemAdd(int position);

        /**
         * Passes the removed ConnectInfo along with its position, whereas the single live view's
         * version takes only the position.
         */
        void notifyItemRemoved(int position, ConnectInfo info);

        void setItemNickName(int position, String image);

        void setTotalTime(String time);

        boolean isLandscape();

        boolean hideFragment();

        void showCenterToast(String time);
    }

    interface ILandscapeLiveViewActivityPresenter extends IBasePresenter {

        void startListener();

        void stopListener();

        void startSpeak();

        void stopSpeak();

        void switchCamera();

        void changePosition(int position);

        void callOff();


    }

    /**
     * Single Live View
     */

    interface ISingleLiveViewActivityView extends IBaseView {
        void notifyItemAdd(int position);

        void notifyItemRemoved(int position);

        void setTotalTime(String time);
    }

    interface ISingleLiveViewActivityPresenter extends IBasePresenter {
        /**
         * Identifies the entry by list position, the same positions the view receives in
         * notifyItemAdd and notifyItemRemoved.
         */
        void rejectByPosition(int position);

        void callOff();
    }

    /**
     * Create Friend
     */
    interface ICreateContactsActivityView extends IBaseView {
        void showAccountID(String accountID);

    }

    interface ICreateContactsActivityPresenter extends IBasePresenter {
        /**
         * All three values arrive as strings, the picture as a file path.
         */
        void addContacts(String nickName, String accountID, String picturePath);
    }

    /**
     * Edit Friend
     */
    interface IEditContactsActivityView extends IBaseView {
        /**
         * isUpload is true for an image just uploaded, whose loading ends the upload's wait.
         */
        void setImage(String url, boolean isUpload);
    }

    interface IEditContactsActivityPresenter extends IBasePresenter {
        /**
         * position, the contact's index in App.sFriendList, is passed unchanged to each edit
         * operation.
         */
        void uploadFriendImage(String imagePath, int position);

        void updateFriendNickName(int position, String nickName);

        void deleteFriend(int position);

    }

    /**
     * User Contacts
     */
    interface IUserContactsActivityView extends IBaseView {

    }

    /**
     * Declares nothing beyond initData, like the other empty presenter interfaces in this
     * contract.
     */
    interface IUserContactsActivityPresenter extends IBasePresenter {

    }

    /**
     * Account Settings
     */
    interface IAccountSettingActivityView extends IBaseView {
        void setNickName(String nickName);

        void setAccountID(String id);
    }

    interface IAccountSettingActivityPresenter extends IBasePresenter {
        void updateNickName(String nickName);

        void updateImage(String path);

        void showLogoutDialog();
    }

    /**
     * Change Password
     */
    interface IChangePasswordActivityView extends IBaseView {

    }

    interface IChangePasswordActivityPresenter extends IBasePresenter {
        void changePassword(String currentPassword, String newPassword, String confirmPassword);
    }

    /**
     * About
     */
    interface IAboutFragmentView extends IBaseView {

        void setAVAPIVersion(String avapiVersion);

        void setIOTCVersion(String iotcVersion);

        void setAppVersion(String appVersion);
    }

    interface IAboutFragmentPresenter extends IBasePresenter {
    }

    /**
     * Album
     */
    interface IAlbumFragmentView extends IBaseView {
        void openSnapshotPath();
    }

    interface IAlbumFragmentPresenter extends IBasePresenter {
    }

    /**
     * Contacts
     */
    interface IContactsFragmentView extends IBaseView {
        void notifyDataSetChanged();

        /**
         * Unlike notifyDataSetChanged, this hands the view a friend list together with the removed
         * position.
         */
        void notifyItemRemoved(int position, ArrayList<FriendInfo> list);

        void initList(ArrayList<FriendInfo> list);
    }

    interface IContactsFragmentPresenter extends IBasePresenter {
        void updateList();

        void deleteContacts(int position);

        void searchList(String result);
    }

    /**
     * History
     */
    interface IHistoryFragmentView extends IBaseView {
        void notifyDataSetChanged();

        /**
         * The history screen lists DatabaseManager.DatabaseInfo rows rather than FriendInfo.
         */
        void initList(ArrayList<DatabaseManager.DatabaseInfo> list);

        void resetState();
    }

    interface IHistoryFragmentPresenter extends IBasePresenter {
        void updateList();

        void deleteHistory(int position);

        void deleteAllHistory();
    }

    /**
     * Home
     */
    interface IHomeFragmentView extends IBaseView {

    }

    interface IHomeFragmentPresenter extends IBasePresenter {

    }

    /**
     * Invite
     */
    interface IInviteFragmentView extends IBaseView {

        void resetView();
    }

    interface IInviteFragmentPresenter extends IBasePresenter {
        /**
         * The listener type is nested in InvitePresenter, so this contract depends on that class.
         */
        void setOnInviteListener(InvitePresenter.OnInviteListener onInviteListener);

        /**
         * Unlike checkAccountID, this also takes a device UID.
         */
        void inviteOtherAccount(String accountID, String deviceUID, String imageUrl);

        /**
         * imageUrl is the picked friend's photo, or null for a typed id.
         */
        void checkAccountID(String accountID, String imageUrl);
    }

}
