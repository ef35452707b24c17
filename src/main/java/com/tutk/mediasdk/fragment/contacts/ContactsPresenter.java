/*
 * Presenter for the contacts tab that keeps mContactsList, a filtered copy of the global
 * App.sFriendList that the fragment's adapter displays directly. searchList rebuilds it from the
 * global list and filters it by the first typed character. updateList re-sorts the global list by
 * pinyin and copies it back. deleteContacts asks for confirmation in a dialog, then asks the
 * server to delete the friend and removes it from both lists. Pinyin search depends on
 * SortComparator having filled mPinyin, which happens when updateList runs.
 */
package com.tutk.mediasdk.fragment.contacts;

import android.content.DialogInterface;

import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.obj.FriendInfo;
import com.tutk.mediasdk.obj.PostBean;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ContactsPresenter extends BasePresenter<Contract.IContactsFragmentView> implements Contract.IContactsFragmentPresenter {
    /**
     * Passed by reference to the view in initData, so every change here must be followed by a
     * notify call on the view.
     */
    private ArrayList<FriendInfo> mContactsList = new ArrayList<>();

    private void delete(int position) {
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // The UID is read before the request so the success path can find the friend in the global
        // list; parseInt throws NumberFormatException if the stored account ID is not numeric.
        String uid = mContactsList.get(position).mUID;
        ServiceManager.getInstance().deleteFriend(Integer.parseInt(App.sSelfAccountID), uid, App.sSelfEmail, App.sToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onServerError(Throwable e)
            {
                getView().dismissLoading();
                getView().showToast(R.string.tips_delete_failed);
            }
            @Override
            public void onSuccess(PostBean t)
            {
                // Runs on the main thread because of observeOn. The break after remove is needed
                // because continuing an enhanced for loop after removing from an ArrayList throws
                // ConcurrentModificationException.
                for (FriendInfo friend : App.sFriendList) {
                    if (friend.mUID.equals(uid)) {
                        App.sFriendList.remove(friend);
                        break;
                    }
                }
                getView().dismissLoading();
                // position indexes mContactsList as it was when delete was called.
                mContactsList.remove(position);
                getView().showToast(R.string.tips_delete_success);
                getView().notifyItemRemoved(position, mContactsList);
            }
        });
    }
    @Override
    public void deleteContacts(final int position) {
        // The left button cancels and does nothing; only the right (OK) button calls delete.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null,
                getContext().getString(R.string.tips_contacts_confirm_delete),
                getContext().getString(R.string.text_cancel), getContext().getString(R.string.text_ok));
        customAlertDialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickLister() {
            @Override
            public void rightClick(DialogInterface dialog) {
                delete(position);
            }

            @Override
            public void leftClick(DialogInterface dialog) {

            }
        });
        customAlertDialog.show();
    }
    @Override
    public void initData() {
        getView().initList(mContactsList);
    }

    @Override
    public void searchList(String search) {
        // Always starts from the full global list, so an empty search shows every friend. The
        // first character alone chooses Chinese, number or pinyin matching.
        mContactsList.clear();
        mContactsList.addAll(App.sFriendList);
        if (search.length() > 0) {
            char[] charArray = search.toCharArray();
            String head = String.valueOf(charArray[0]);
            boolean isChinese = App.CH_PATTERN.matcher(head).matches();
            boolean isNumber = App.NUMBER_PATTERN.matcher(head).matches();
            if (isChinese) {
                for (char character : charArray) {
                    String key = String.valueOf(character);
                    // Each typed character must appear somewhere in the nickname, and the nickname
                    // must be at least as long as the search; order and repeated characters are
                    // not checked. The i -= 1 after a removal revisits the element that shifted
                    // into slot i.
                    for (int i = 0; i < mContactsList.size(); i++) {
                        if (!mContactsList.get(i).mNickName.contains(key)
                                || mContactsList.get(i).mNickName.length() < charArray.length) {
                            mContactsList.remove(i);
                            i -= 1;
                        }
                    }
                }
            } else {
                if (isNumber) {
                    for (char character : charArray) {
                        String key = String.valueOf(character);
                        // A friend is dropped only when, for some typed character, neither the
                        // nickname nor the account ID contains it at the required length. For
                        // search 12, account ID 3210 keeps the friend, since it contains both
                        // digits and is four characters long. Nickname A1 with account ID 2 is
                        // dropped at the 2: A1 lacks it, and the ID 2 is shorter than the search.
                        for (int i = 0; i < mContactsList.size(); i++) {
                            if ((!mContactsList.get(i).mNickName.contains(key)
                                    || mContactsList.get(i).mNickName.length() < charArray.length)
                                    && (!mContactsList.get(i).mAccountID.contains(key)
                                    || mContactsList.get(i).mAccountID.length() < charArray.length)) {
                                mContactsList.remove(i);
                                i -= 1;
                            }
                        }
                    }
                } else {
                    // Each typed letter has to match the initial of a distinct pinyin syllable
                    for (int i = 0; i < mContactsList.size(); i++) {
                        FriendInfo friendInfo = mContactsList.get(i);
                        // Needs mPinyin filled by SortComparator; a run of spaces (a nickname
                        // with a space) separates like one.
                        ArrayList<String> pinyinArray = new ArrayList<>(Arrays.asList(friendInfo.mPinyin.split(" +")));
                        boolean isKey = true;
                        // For example, pinyin zhang san gives [zhang, san]. Search sz matches s to
                        // san and z to zhang, so the friend stays, but zz fails because zhang is
                        // used up after the first z.
                        for (char key : charArray) {
                            int equalIndex = -1;
                            for (int j = 0; j < pinyinArray.size(); j++) {
                                String pinyin = String.valueOf(pinyinArray.get(j).charAt(0));
                                if (String.valueOf(key).equalsIgnoreCase(pinyin)) {
                                    equalIndex = j;
                                    break;
                                }
                            }
                            if (equalIndex != -1) {
                                // Removing the matched syllable stops one syllable from satisfying
                                // two typed letters.
                                pinyinArray.remove(equalIndex);
                            } else {
                                isKey = false;
                                break;
                            }
                        }
                        if (!isKey) {
                            mContactsList.remove(i);
                            i -= 1;
                        }
                    }
                }
            }
        }
        getView().notifyDataSetChanged();
    }

    @Override
    public void updateList() {
        // The single emitted value is ignored; it only makes accept run on the main thread after
        // subscription on an io thread.
        Flowable.create(new FlowableOnSubscribe<Object>() {
            @Override
            public void subscribe(FlowableEmitter<Object> emitter) throws Exception {
                emitter.onNext(1);
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Sorts the shared list in place and refills the adapter's list on the main thread,
                // where both are read. The view may be gone by the time the result arrives, so the
                // refill is skipped then.
                Collections.sort(App.sFriendList, new SortComparator());
                if (isBindView()) {
                    mContactsList.clear();
                    mContactsList.addAll(App.sFriendList);
                    getView().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Building this fills in mPinyin for every friend, so it has to exist before pinyin is
     * searched or compared.
     */
    public static class SortComparator implements Comparator<FriendInfo> {
        /**
         * If the conversion throws PinyinException, that friend keeps whatever mPinyin it had
         * before.
         */
        public SortComparator() {
            // Fill in the pinyin spelling of every nickname before sorting
            for (FriendInfo friend : App.sFriendList) {
                try {
                    friend.mPinyin = PinyinHelper.convertToPinyinString(friend.mNickName, " ", PinyinFormat.WITHOUT_TONE);
                } catch (PinyinException exception) {
                    exception.printStackTrace();
                }
            }
        }

        @Override
        public int compare(FriendInfo o1, FriendInfo o2) {
            String name1 = o1.mPinyin;
            String name2 = o2.mPinyin;
            // Empty or missing pinyin sorts first; two of them are equal.
            if (name1 == null || name1.length() == 0) {
                return name2 == null || name2.length() == 0 ? 0 : -1;
            } else if (name2 == null || name2.length() == 0) {
                return 1;
            } else {
                // Only the first characters, checked against App.NUMBER_PATTERN, decide whether a
                // name counts as starting with a digit.
                char inner1 = name1.charAt(0);
                char inner2 = name2.charAt(0);
                boolean isNumber1 = App.NUMBER_PATTERN.matcher(String.valueOf(inner1)).matches();
                boolean isNumber2 = App.NUMBER_PATTERN.matcher(String.valueOf(inner2)).matches();
                // Names starting with a digit come first
                if (isNumber1 && !isNumber2) {
                    return -1;
                } else if (!isNumber1 && isNumber2) {
                    return 1;
                } else {
                    // In the non-digit branch, compare li si with Li Ming: l, i and the space tie
                    // when case is ignored, then s comes after m, so Li Ming sorts first.
                    if (isNumber1) {
                        // Digit-first names are compared by their first digit only; the same
                        // digit keeps their order.
                        return Character.compare(inner1, inner2);
                    } else {
                        // Otherwise the full pinyin strings are compared, ignoring case.
                        return name1.compareToIgnoreCase(name2);
                    }
                }
            }
        }
    }
}
