/*
 * Loads, merges and deletes call history for HistoryFragment. It owns one record list that the
 * fragment's adapter shares, and show refills that list in place on the main thread. updateList
 * fetches the server history, uploads local records newer than the newest server record, and
 * rebuilds the local table from both. If the server call fails, updateList falls back to the local
 * table. Deletion asks for confirmation, deletes on the server by start time, and only then
 * removes the local rows and reloads.
 */
package com.tutk.mediasdk.fragment.history;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.db.DatabaseManager.DatabaseInfo;
import com.tutk.mediasdk.obj.GetHistoryBean;
import com.tutk.mediasdk.obj.GetHistoryBean.InfoBean;
import com.tutk.mediasdk.obj.PostBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HistoryPresenter extends BasePresenter<Contract.IHistoryFragmentView> implements Contract.IHistoryFragmentPresenter {
    /**
     * Shared with the fragment's adapter through initData; only show changes its contents, and it
     * does so on the main thread.
     */
    private ArrayList<DatabaseInfo> list = new ArrayList<>();
    /**
     * Orders records by start-time string, ascending; equal values are equal. The comparison is
     * textual, so it matches numeric order only when the strings have equal length.
     */
    public static class SortComparator implements Comparator<InfoBean> {
        @Override
        public int compare(InfoBean lhs, InfoBean rhs) {
            if (lhs.getStartTime().equalsIgnoreCase(rhs.getStartTime())) {
                return 0;
            }
            return lhs.getStartTime().compareTo(rhs.getStartTime());
        }
    }

    /**
     * position -1 means every record. Records are identified by start time and joined with commas:
     * start times 100 and 200 give "100,200," and the trailing comma is cut, giving "100,200". An
     * empty list returns before any loading is shown.
     */
    private void delete(final int position) {

        final StringBuilder ids = new StringBuilder();
        if (position != -1) {
            ids.append(list.get(position).DB_START_TIME).append(",");
        } else {
            for (DatabaseInfo data : list) {
                ids.append(data.DB_START_TIME).append(",");
            }
        }
        if (ids.length() == 0) {
            return;
        }

        getView().showLoading(getContext().getString(R.string.tips_loading));

        ids.delete(ids.length() - 1, ids.length());
        // The account ID string is parsed to int for the request, and the reply is observed on the
        // main thread.
        ServiceManager.getInstance().deleteHistory(Integer.parseInt(App.sSelfAccountID), ids.toString(), App.sSelfEmail, App.sToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onSuccess(PostBean t) {
                // delete data base histroy content
                if (position == -1) {
                    DatabaseManager.deleteAllHistory();
                } else {
                    DatabaseManager.deleteHistory(list.get(position).DB_START_TIME);
                }
                // refresh view
                updateList();
                getView().dismissLoading();
                getView().showToast(R.string.tips_delete_success);
            }

            @Override
            public void onServerError(Throwable e) {
                getView().dismissLoading();
                getView().showToast(R.string.tips_delete_failed);
            }

        });
    }


    @Override
    public void deleteAllHistory() {
        // The right (OK) button deletes every record; the left (cancel) button does nothing.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null, getContext().getString(R.string.tips_confirm_all_delete), getContext().getString(R.string.text_cancel), getContext().getString(R.string.text_ok));
        customAlertDialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickLister() {
            @Override
            public void rightClick(DialogInterface dialog) {
                delete(-1);
            }

            @Override
            public void leftClick(DialogInterface dialog) {

            }
        });
        customAlertDialog.show();
    }

    @Override
    public void deleteHistory(final int position) {
        // The same confirmation, for one record at the given adapter position.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(), null, getContext().getString(R.string.tips_history_confirm_delete), getContext().getString(R.string.text_cancel), getContext().getString(R.string.text_ok));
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
        // Hands the shared list object to the fragment, so its adapter and this presenter read the
        // same records.
        getView().initList(list);
    }

    /**
     * Minimum time in milliseconds that the loading indicator stays up during updateList.
     */
    private static final long LOADING_TIME = 500;

    @Override
    public void updateList() {
        getView().showLoading(getContext().getString(R.string.tips_loading));

        // Both subscribeOn and observeOn use the io scheduler, so the callbacks, database work and
        // sleep below run off the main thread; show moves the list update to the main thread.
        ServiceManager.getInstance().getHistory(Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
                new AbstractCustomSubscribe<GetHistoryBean>() {
                    // Set when the subscription starts, so duringTime measures the whole wait for
                    // the reply.
                    long requestStartTime;
                    @Override
                    public void onSubscribe(Subscription s) {
                        super.onSubscribe(s);
                        requestStartTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onSuccess(GetHistoryBean data) {

                        // Merged here and handed to the adapter's list on the main thread.
                        ArrayList<DatabaseInfo> merged = new ArrayList<>();
                        boolean isMerge = false;

                        // get all local greater than cloud data; with no server records every
                        // local record is newer
                        ArrayList<DatabaseInfo> arr;
                        if (data.getInfo().size() > 0) {
                            // cloud start time compare
                            // After the ascending sort, the last element holds the newest server
                            // start time.
                            Collections.sort(data.getInfo(), new SortComparator());

                            arr = DatabaseManager.queryAllHistory(data.getInfo().get(data.getInfo().size() - 1).getStartTime());
                        } else {
                            arr = DatabaseManager.queryAllHistory();
                        }
                        // check data
                        if (arr.size() > 0) {
                            // upload data insert cloud
                            for (DatabaseInfo databaseInfo : arr) {
                                // Each newer local record is pushed to the server before the local
                                // table is rebuilt.
                                DatabaseManager.addHistoryToServer(databaseInfo);
                            }

                            // the uploaded local records come first: they are newer than every server record
                            merged.addAll(arr);
                        }


                        // The server records follow, newest first, and the local table is
                        // replaced with the merged list.
                        if (!isMerge) {
                            // rebuild local data from cloud data
                            for (int i = data.getInfo().size()-1; i >= 0; i--) {
                                // Walking back from the end of the ascending sort puts server
                                // records newest first. Start and during times arrive as strings
                                // and are parsed to long.
                                InfoBean infoBean = data.getInfo().get(i);
                                DatabaseInfo info = new DatabaseInfo();
                                info.DB_ANSWER_TYPE = infoBean.getAnswer();
                                info.DB_CALL_TYPE = infoBean.isCalltype() ? 1 : 0;
                                info.DB_DURING_TIME = Long.valueOf(infoBean.getDuringTime());
                                info.DB_START_TIME = Long.valueOf(infoBean.getStartTime());
                                info.DB_MEETING_INFO = infoBean.getMettingInfo();
                                merged.add(info);
                            }

                            // The local table is cleared and refilled with the merged list,
                            // including the uploaded records.
                            DatabaseManager.deleteAllHistory();
                            DatabaseManager.addAllHistory(merged);
                        }

                        // Pads the wait to 500 ms. For example, a 120 ms reply sleeps 380 ms. This
                        // blocks the callback thread, which is why the list is refilled on the UI
                        // thread.
                        long duringTime = System.currentTimeMillis() - requestStartTime;
                        long loadingTime = 0;
                        if (duringTime > LOADING_TIME) {
                            loadingTime = 0;
                        } else {
                            loadingTime = LOADING_TIME - duringTime;
                        }
                        SystemClock.sleep(loadingTime);
                        // The view may be gone by the time the reply arrives, so each view call is
                        // guarded.
                        if (getView() != null) {
                            getView().dismissLoading();
                        }
                        show(merged);
                    }
                    @Override
                    public void onServerError(Throwable e) {
                        // On failure the list shows whatever the local table holds.
                        ArrayList<DatabaseInfo> arr = DatabaseManager.queryAllHistory();

                        if (getView() != null) {
                            getView().dismissLoading();
                            getView().showNetWorkError();
                        }
                        show(arr);
                    }
                }
        );
    }

    /** Refills the adapter's list on the main thread, where the adapter reads it, and redraws it. */
    private void show(final ArrayList<DatabaseInfo> records) {
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Cleared and refilled in place, not reassigned, because the adapter holds this
                // same list object.
                list.clear();
                list.addAll(records);
                if (getView() != null) {
                    getView().notifyDataSetChanged();
                }
            }
        });
    }
}
