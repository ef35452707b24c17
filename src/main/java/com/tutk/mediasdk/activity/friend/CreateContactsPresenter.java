/*
 * Validates and submits a new contact, then refreshes the cached friend list. addContacts stops
 * with a toast on an empty nickname, an ID that is not exactly six characters or equals the user's
 * own ID, or an ID already in App.sFriendList. Otherwise it chains server calls on the io
 * scheduler: it looks up the UID for the ID, adds the friend, uploads the picture if a path was
 * given, then fetches the full friend list. One subscriber receives that list on the main thread,
 * rebuilds App.sFriendList from it and finishes the activity with RESULT_OK.
 */
package com.tutk.mediasdk.activity.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.tutk.mediasdk.obj.FriendInfo;
import com.tutk.mediasdk.obj.GetFriendBean;
import com.tutk.mediasdk.obj.GetUIDBean;
import com.tutk.mediasdk.obj.PostBean;
import com.tutk.mediasdk.utils.WindowUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import java.io.File;

public class CreateContactsPresenter extends BasePresenter<Contract.ICreateContactsActivityView> implements Contract.ICreateContactsActivityPresenter {
    @Override
    public void initData() {
        // Casts the context to Activity, so the presenter must be attached to an activity. When
        // the intent carries extras, its "account_id" string is pushed into the view, which may be
        // null if the key is absent.
        Intent intent = ((Activity) getContext()).getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String accountID = bundle.getString("account_id");
            getView().showAccountID(accountID);
        }
    }

    @Override
    public void addContacts(final String nickName, final String accountID, final String picturePath) {
        if (nickName == null || "".equals(nickName)) {
            getView().showToast(R.string.tips_contacts_nickname);
            return;
        }

        // The ID must be exactly six characters, mirroring the input filter; for example "12345"
        // fails, and the user's own ID fails even though it has six.
        if (accountID == null || "".equals(accountID) || accountID.length() != 6
                || accountID.equals(App.sSelfAccountID)) {
            getView().showToast(R.string.tips_contacts_id_error);
            return;
        }

        // A linear scan of the cached list; a match means the contact already exists, and no
        // request is sent.
        for (FriendInfo info : App.sFriendList) {
            if (accountID.equals(info.mAccountID)) {
                getView().showToast(R.string.tips_contacts_repeat);
                return;
            }
        }

        getView().showLoading(getContext().getString(R.string.tips_loading));

        // Built before the chain so the same object can be given both to the final subscribe and
        // to UploadFileRequestBody for the picture upload.
        final AbstractCustomSubscribe<GetFriendBean> subscribe = new AbstractCustomSubscribe<GetFriendBean>() {
            @Override
            public void onSuccess(GetFriendBean bean) {
                // The whole cache is replaced by the server's copy rather than appended to, so
                // afterwards the positions in App.sFriendList follow the server's order.
                App.sFriendList.clear();
                for (GetFriendBean.InfoBean infoBean : bean.getInfo()) {
                    FriendInfo info = new FriendInfo();
                    info.mAccountID = infoBean.getFriend_account_id();
                    info.mNickName = infoBean.getNickname();
                    info.mUID = infoBean.getFriendUID();
                    // Picture URLs are stored as absolute by putting the API base URL in front of
                    // the relative path the server returns.
                    info.mImageUrl = ApiHelp.MAIN_URL + infoBean.getPicurl();
                    App.sFriendList.add(info);
                }

                getView().dismissLoading();
                getView().showFinishToast(R.string.tips_contacts_add_success);
                ((Activity) getContext()).setResult(Activity.RESULT_OK);
                ((Activity) getContext()).finish();
            }

            @Override
            public void onServerError(Throwable e) {
                getView().dismissLoading();
                getView().showNetWorkError();
            }

            @Override
            public void onResultError(ResultException e) {
                getView().dismissLoading();
                // An unknown account gets the same message as a malformed ID; any other result
                // error shows the server's own message text.
                if (e.code == ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST) {
                    getView().showToast(R.string.tips_contacts_id_error);
                } else {
                    getView().showToast(e.jsonMessage);
                }
            }
        };

        // The GetUIDBean from this lookup is not read by the next step, but an error here ends the
        // chain before addFriend is called.
        ServiceManager.getInstance()
                .getUID(accountID, App.sSelfEmail, App.sToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<GetUIDBean, Publisher<PostBean>>() {
                    @Override
                    public Publisher<PostBean> apply(GetUIDBean getUIDBean) throws Exception {
                        // The user's own account ID is parsed to int here and in the later steps,
                        // so it must hold only digits.
                        return ServiceManager.getInstance()
                                .addFriend(Integer.parseInt(App.sSelfAccountID),
                                        nickName, accountID, App.sSelfEmail, App.sToken);
                    }
                }).observeOn(Schedulers.io())
                .flatMap(new Function<PostBean, Publisher<PostBean>>() {
                    @Override
                    public Publisher<PostBean> apply(final PostBean bean) throws Exception {
                        // With no picture, a single empty PostBean is emitted so the chain moves
                        // on to getFriend without an upload.
                        if (picturePath == null) {
                            return new Publisher<PostBean>() {
                                @Override
                                public void subscribe(Subscriber<? super PostBean> subscriber) {
                                    subscriber.onNext(new PostBean());
                                }
                            };
                        } else {
                            ArrayMap<String, RequestBody> requestBodyMap = new ArrayMap<>(1);
                            // The friend UID comes from the addFriend response and is sent as an
                            // octet-stream form part named "friendUID".
                            requestBodyMap.put("friendUID", RequestBody.create(MediaType.parse("application/octet-stream"), bean.getFriendUID()));

                            // The picked image is compressed before upload, and the original file
                            // name is kept for the multipart part.
                            byte[] data = WindowUtils.compressImage(picturePath);

                            UploadFileRequestBody requestBody = new UploadFileRequestBody(subscribe, data, new File(picturePath).getName());

                            return ServiceManager.getInstance()
                                    .addFriendImage(requestBody.getPart(),
                                            requestBodyMap,
                                            Integer.parseInt(App.sSelfAccountID),
                                            App.sSelfEmail, App.sToken);
                        }
                    }
                }).observeOn(Schedulers.io())
                .flatMap(new Function<PostBean, Publisher<GetFriendBean>>() {
                    @Override
                    public Publisher<GetFriendBean> apply(PostBean postBean) throws Exception {
                        // Fetched last so the refreshed list includes the contact just added.
                        return ServiceManager.getInstance()
                                .getFriend(Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscribe);
    }
}
