/*
 * Carries out the three edits offered by the edit screen against the server and mirrors each
 * success into the shared App.sFriendList entry at the given index. A rename finishes the activity
 * with RESULT_OK, and a delete finishes it with App.INTENT_RESULT_DELETE, which the contact detail
 * screen reads. A photo upload keeps the screen open and hands the new URL to the view's setImage,
 * which ends the loading state once the image has loaded. Each request runs on the io scheduler
 * and reports back on the main thread.
 */
package com.tutk.mediasdk.activity.friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.ArrayMap;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.api.UploadFileRequestBody;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.obj.FriendInfo;
import com.tutk.mediasdk.obj.PostBean;
import com.tutk.mediasdk.utils.WindowUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;

public class EditContactsPresenter extends BasePresenter<Contract.IEditContactsActivityView>
        implements Contract.IEditContactsActivityPresenter {
    @Override
    public void initData() {

    }

    @Override
    public void updateFriendNickName(final int position, final String nickName) {
        final FriendInfo friendInfo = App.sFriendList.get(position);
        // An unchanged name needs no request, so the screen closes without setting a result and
        // the caller receives RESULT_CANCELED.
        if (nickName.equals(friendInfo.mNickName)) {
            ((Activity) getContext()).finish();
            return;
        }

        // Checked after the equality test, so an empty input still just closes the screen when the
        // stored name is also empty.
        if ("".equals(nickName)) {
            getView().showToast(R.string.tips_contacts_nickname);
            return;
        }

        getView().showLoading(getContext().getString(R.string.tips_loading));
        ServiceManager.getInstance()
                .updateFriend(Integer.parseInt(App.sSelfAccountID),
                        friendInfo.mAccountID,
                        nickName,
                        App.sSelfEmail,
                        App.sToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {
                    @Override
                    public void onSuccess(PostBean bean) {
                        getView().dismissLoading();
                        getView().showFinishToast(R.string.tips_update_nickname_success);
                        // The cached entry changes only after the server accepts the rename, so
                        // the previous screen reads the new name when it refreshes.
                        friendInfo.mNickName = nickName;

                        ((Activity) getContext()).setResult(Activity.RESULT_OK);
                        ((Activity) getContext()).finish();
                    }

                    @Override
                    public void onServerError(Throwable e) {
                        getView().dismissLoading();
                        getView().showToast(R.string.tips_update_nickname_failed);
                    }

                    @Override
                    public void onResultError(ResultException e) {
                        getView().dismissLoading();
                        // A missing account gets the not-found message; any other result error
                        // shows the server's message text.
                        if (e.code == ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST) {
                            getView().showToast(R.string.tips_user_not_found);
                        } else {
                            getView().showToast(e.jsonMessage);
                        }
                    }
                });
    }

    @Override
    public void uploadFriendImage(String imagePath, final int position) {
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // The same subscriber is passed to UploadFileRequestBody below as well as to subscribe.
        final AbstractCustomSubscribe subscribe = new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onSuccess(PostBean bean) {
                // The server returns a relative path, stored here as an absolute URL. Loading is
                // not dismissed at this point; setImage with true does that once the picture has
                // been loaded.
                String chatImageUrl = ApiHelp.MAIN_URL + bean.getPicurl();
                App.sFriendList.get(position).mImageUrl = chatImageUrl;
                getView().setImage(chatImageUrl, true);
            }

            @Override
            public void onServerError(Throwable e) {
                getView().dismissLoading();
                getView().showNetWorkError();
            }
        };

        // The picked image is compressed first, and its original file name names the upload part.
        byte[] data = WindowUtils.compressImage(imagePath);
        UploadFileRequestBody requestBody = new UploadFileRequestBody(subscribe, data, new File(imagePath).getName());

        ArrayMap<String, RequestBody> requestBodyMap = new ArrayMap<>(1);
        // The friend's cached UID tells the server whose picture to replace.
        requestBodyMap.put("friendUID", RequestBody.create(MediaType.parse("application/octet-stream"), App.sFriendList.get(position).mUID));

        ServiceManager.getInstance()
                .addFriendImage(requestBody.getPart(),
                        requestBodyMap,
                        Integer.parseInt(App.sSelfAccountID),
                        App.sSelfEmail, App.sToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscribe);
    }

    @Override
    public void deleteFriend(final int position) {
        // Confirmation dialog: the left button cancels and does nothing, and the right button runs
        // delete.
        CustomAlertDialog dialog = new CustomAlertDialog(getContext(), null,
                getContext().getString(R.string.tips_contacts_confirm_delete),
                getContext().getString(R.string.text_cancel),
                getContext().getString(R.string.text_ok));
        dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickLister() {
            @Override
            public void rightClick(DialogInterface dialog) {
                delete(position);
            }

            @Override
            public void leftClick(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    /**
     * 删除联系人
     */
    private void delete(final int position) {
        // Deletion is keyed by the friend's UID, not by the account ID.
        ServiceManager.getInstance()
                .deleteFriend(Integer.parseInt(App.sSelfAccountID),
                        App.sFriendList.get(position).mUID,
                        App.sSelfEmail,
                        App.sToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {
                    @Override
                    public void onSuccess(PostBean bean) {
                        getView().dismissLoading();
                        getView().showFinishToast(R.string.tips_delete_success);
                        // Removed from the cache only after the server succeeds. The removal
                        // shifts every later entry down by one, and on this result code the detail
                        // screen also finishes instead of reading its now stale position.
                        App.sFriendList.remove(position);
                        ((Activity) getContext()).setResult(App.INTENT_RESULT_DELETE);
                        ((Activity) getContext()).finish();
                    }

                    @Override
                    public void onServerError(Throwable e) {
                        getView().dismissLoading();
                        // On failure the entry stays in the cache and the screen stays open.
                        getView().showToast(R.string.tips_delete_failed);
                    }
                });
    }
}
