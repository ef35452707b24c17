/*
 * Wraps the SQLite database from DatabaseHelper in static methods for call history, the no-answer
 * counter and the local account id and uid. init must be called first, since every other method
 * dereferences the helper it sets. Each method opens the database, runs one query or write, and
 * closes it before returning, so no connection is shared between calls. addHistoryToServer with a
 * map notifies the listener, inserts a local history row through addHistory, and then posts the
 * same record through ServiceManager on the io scheduler. The self and notification tables are
 * treated as single rows: the add methods update every row when one already exists, and insert
 * only when the table is empty.
 */
package com.tutk.mediasdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.obj.PostBean;
import com.tutk.mediasdk.utils.LogUtils;

import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 数据库管理类
 */

public class DatabaseManager {


    /**
     * Set once by init and shared by all static methods.
     */
    private static DatabaseHelper mDatabaseHelper;
    private static final String TAG = "DatabaseManager";
    public static final int CALL_TYPE_ANSWER = 1;
    public static final int CALL_TYPE_INJECT = 2;
    public static final int CALL_TYPE_OUTGOING = 4;
    public static final int CALL_TYPE_UNKNOWN = 3;
    /**
     * Notified only by addHistoryToServer(long, long, int, int, Map); null means nobody is told.
     */
    private static DatabaseListener mDatabaseListener;


    private DatabaseManager() {
    }

    /**
     * 查询开始时间大于 startTimeStr 的历史记录，按开始时间倒序
     * @param startTimeStr
     * @return
     */
    public static ArrayList<DatabaseInfo> queryAllHistory(String startTimeStr) {
        // Rows are matched with distinct=true, so fully identical rows come back once.
        ArrayList<DatabaseInfo> databaseInfoList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();

        // The bound argument is text, but the NUMERIC affinity of start_time converts it before
        // comparing. For example "1000" returns rows whose start_time is 1001 or more, never
        // exactly 1000.
        Cursor mCursor = sqLiteDatabase.query(
                true,
                "history",
                null,
                "start_time>?",
                new String[]{startTimeStr},
                null,
                null,
                "start_time desc",
                null
        );
        // Only the five call fields are copied; _id, account_id and uid are never read into
        // DatabaseInfo.
        while (mCursor.moveToNext()) {
            DatabaseInfo info = new DatabaseInfo();
            info.DB_START_TIME = mCursor.getLong(mCursor.getColumnIndex("start_time"));
            info.DB_DURING_TIME = mCursor.getLong(mCursor.getColumnIndex("during_time"));
            info.DB_CALL_TYPE = mCursor.getInt(mCursor.getColumnIndex("call_type"));
            info.DB_ANSWER_TYPE = mCursor.getInt(mCursor.getColumnIndex("answer_type"));
            info.DB_MEETING_INFO = mCursor.getString(mCursor.getColumnIndex("meeting_info"));
            databaseInfoList.add(info);
        }
        mCursor.close();
        sqLiteDatabase.close();
        return databaseInfoList;
    }




    /**
     * Same distinct query and row mapping as the filtered overload, but over every history row,
     * newest start_time first.
     */
    public static ArrayList<DatabaseInfo> queryAllHistory() {
        ArrayList<DatabaseInfo> databaseInfoList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();

        Cursor mCursor = sqLiteDatabase.query(
                true,
                "history",
                null,
                null,
                null,
                null,
                null,
                "start_time desc",
                null
        );
        while (mCursor.moveToNext()) {
            DatabaseInfo info = new DatabaseInfo();
            info.DB_START_TIME = mCursor.getLong(mCursor.getColumnIndex("start_time"));
            info.DB_DURING_TIME = mCursor.getLong(mCursor.getColumnIndex("during_time"));
            info.DB_CALL_TYPE = mCursor.getInt(mCursor.getColumnIndex("call_type"));
            info.DB_ANSWER_TYPE = mCursor.getInt(mCursor.getColumnIndex("answer_type"));
            info.DB_MEETING_INFO = mCursor.getString(mCursor.getColumnIndex("meeting_info"));
            databaseInfoList.add(info);
        }
        mCursor.close();
        sqLiteDatabase.close();
        return databaseInfoList;
    }


    public static void addHistoryToServer(DatabaseInfo info){    //上传历史记录到服务器，不插入到本地
        // Integer.parseInt throws NumberFormatException when App.sSelfAccountID is null or not
        // numeric. Both callbacks are empty, so the caller never learns whether the upload worked.
        // Answer type is passed before call type, matching the order in the other overload.
        ServiceManager.getInstance().addHistory(
                Integer.parseInt(App.sSelfAccountID),
                info.DB_START_TIME,
                info.DB_DURING_TIME,
                info.DB_ANSWER_TYPE,
                info.DB_CALL_TYPE,
                info.DB_MEETING_INFO,
                App.sSelfEmail,
                App.sToken).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onSuccess(PostBean postBean) {

            }

            @Override
            public void onServerError(Throwable e) {

            }
        });

    }



    /**
     * Inserts all rows in one transaction. insertOrThrow throws on the first failure, so
     * setTransactionSuccessful is skipped and the rows already inserted in this call are not kept;
     * the transaction is ended and the database closed either way.
     */
    public static void addAllHistory(ArrayList<DatabaseInfo> list) {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        mSQLiteDatabase.beginTransaction();
        try {
            // A fresh ContentValues per row; account_id and uid are left unset, so they stay NULL.
            for (DatabaseInfo info : list) {
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("start_time", info.DB_START_TIME);
                mContentValues.put("during_time", info.DB_DURING_TIME);
                mContentValues.put("call_type", info.DB_CALL_TYPE);                //呼入呼出类型
                mContentValues.put("answer_type", info.DB_ANSWER_TYPE);            //接听挂断模式
                mContentValues.put("meeting_info", info.DB_MEETING_INFO);
                mSQLiteDatabase.insertOrThrow("history", null, mContentValues);
            }
            mSQLiteDatabase.setTransactionSuccessful();
        } finally {
            mSQLiteDatabase.endTransaction();
            mSQLiteDatabase.close();
        }
    }



    /**
     * Order matters here: the listener is told first, then the local row is written, then the
     * upload starts. An exception from the local insert stops the method before the upload.
     */
    public static void addHistoryToServer(long startTime, long kDuringTime, int call_type, int answer_type, Map<String, String> roaminfos){
        if (mDatabaseListener != null){
            // The listener gets the answer type value, not a count.
            mDatabaseListener.add(answer_type);
        }
        JSONStringer jSONStringer = new JSONStringer();
        // Each map entry becomes one JSON string member. For example {"room":"5"} yields the text
        // {"room":"5"} that is sent to the server.
        if(roaminfos!=null){
            try{
                Set<Map.Entry<String,String>> st =  roaminfos.entrySet();
                jSONStringer.object();
                for(Map.Entry<String,String> me :st){
                    jSONStringer.key(me.getKey()).value(me.getValue());
                }
                jSONStringer.endObject();
            }catch (JSONException e){
                e.printStackTrace();

            }
        }
        String json = jSONStringer.toString();

        // addHistory takes answer_type before call_type, the reverse of this method's parameters,
        // and the arguments follow that order. It rebuilds its own JSON from the same map rather
        // than reusing json.
        addHistory(startTime,kDuringTime,answer_type,call_type,roaminfos);


        // Runs on io threads and discards both outcomes, so a failed upload leaves only the local
        // row.
        ServiceManager.getInstance().addHistory(Integer.parseInt(App.sSelfAccountID), startTime, kDuringTime, answer_type, call_type, json, App.sSelfEmail, App.sToken).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onServerError(Throwable e) {

            }

            @Override
            public void onSuccess(PostBean postBean) {

            }
        });

    }

    /**
     * insertOrThrow throws SQLException on failure instead of returning -1. A false result
     * therefore needs a row id below 1, which AUTOINCREMENT keys starting at 1 do not produce.
     */
    public static boolean addHistory(long startTime, long kDuringTime, int answer_type, int call_type, Map<String, String> roaminfos) {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("start_time", startTime);
        mContentValues.put("during_time", kDuringTime);
        mContentValues.put("answer_type", answer_type);            //接听挂断模式
        mContentValues.put("call_type", call_type);                //呼入呼出类型
        //添加json Mate 字段
        JSONStringer jSONStringer = new JSONStringer();
        if(roaminfos!=null){
            try{
                Set<Map.Entry<String,String>> st =  roaminfos.entrySet();
                jSONStringer.object();
                for(Map.Entry<String,String> me :st){
                    jSONStringer.key(me.getKey()).value(me.getValue());
                }
                jSONStringer.endObject();
            }catch (JSONException e){
                e.printStackTrace();

            }
        }
        // SQLite does not enforce the VARCHAR(150) length, so longer JSON is stored whole.
        mContentValues.put("meeting_info", jSONStringer.toString());



        long result = mSQLiteDatabase.insertOrThrow("history", null, mContentValues);
        mSQLiteDatabase.close();
        return result >= 1;
    }

    /**
     * Removes every row whose start_time equals time, so rows sharing a start time go together.
     * The value is written into the clause as quoted text, e.g. start_time='1000', which NUMERIC
     * affinity compares as a number. Returns true when at least one row was removed.
     */
    public static boolean deleteHistory(long time) {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        int result = mSQLiteDatabase.delete(
                "history",
                "start_time" + "='" + time+"'",
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " delete " + time + " result = " + result);
        return result >= 1;
    }

    /**
     * A null where clause deletes all rows and makes delete return how many were removed, so an
     * already empty table gives false.
     */
    public static boolean deleteAllHistory() {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        int result = mSQLiteDatabase.delete(
                "history",
                null,
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " delete all result = " + result);
        return result >= 1;
    }

    /**
     * The query has no ordering and reads only the first row. It returns null both when the table
     * is empty and when that row's account_id is NULL, as after addSelfUID alone.
     */
    public static String querySelfID() {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getReadableDatabase();

        Cursor mCursor = mSQLiteDatabase.query(
                "self",
                null,
                null,
                null,
                null,
                null,
                null);
        String DB_ACCOUNT_ID = null;
        if (mCursor.moveToNext()) {
            DB_ACCOUNT_ID = mCursor.getString(mCursor.getColumnIndex("account_id"));
        }
        mCursor.close();
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " querySelfID DB_UID = " + DB_ACCOUNT_ID);
        return DB_ACCOUNT_ID;
    }

    /**
     * Updates when a self row is already stored; otherwise inserts a row and returns its row id
     * cast to int.
     */
    public static int addSelfID(String id) {
        // A row that has only a uid is filled in too, so the table keeps its single row.
        if (querySelfID() != null || querySelfUID() != null) {
            return updateSelfID(id);
        }
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("account_id", id);
        long result = mSQLiteDatabase.insertOrThrow("self",
                null,
                mContentValues);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " addSelfID id = " + id);
        return (int) result;
    }

    /**
     * A null where clause updates account_id in every self row. Returns the number of rows
     * changed, 0 when the table is empty.
     */
    public static int updateSelfID(String id) {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("account_id", id);
        int result = mSQLiteDatabase.update("self",
                mContentValues,
                null,
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " updateSelfID " + id + " result = " + result);
        return result;
    }

    /**
     * Mirror of querySelfID for the uid column, with the same null cases.
     */
    public static String querySelfUID() {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getReadableDatabase();

        Cursor mCursor = mSQLiteDatabase.query(
                "self",
                null,
                null,
                null,
                null,
                null,
                null);
        String DB_UID = null;
        if (mCursor.moveToNext()) {
            DB_UID = mCursor.getString(mCursor.getColumnIndex("uid"));
        }
        mCursor.close();
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " querySelfUID DB_UID = " + DB_UID);
        return DB_UID;
    }

    public static int addSelfUID(String uid) {
        // Either column being present means a row exists, so the uid is written into it instead of
        // adding a second row.
        if (querySelfUID() != null || querySelfID() != null) {
            return updateSelfUID(uid);
        }
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("uid", uid);
        // Returns the new row id cast to int, not a count of rows.
        long result = mSQLiteDatabase.insertOrThrow("self",
                null,
                mContentValues);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " addSelfUID uid = " + uid);
        return (int) result;
    }

    /**
     * Updates uid in every self row and returns how many changed.
     */
    public static int updateSelfUID(String uid) {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("uid", uid);
        int result = mSQLiteDatabase.update("self",
                mContentValues,
                null,
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " updateSelfUID " + uid + " result = " + result);
        return result;
    }

    /**
     * -1 marks an empty table. addNoAnswerCount relies on this to choose between update and
     * insert.
     */
    public static int queryNotification() {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getReadableDatabase();

        Cursor mCursor = mSQLiteDatabase.query(
                "notification",
                null,
                null,
                null,
                null,
                null,
                null);
        int count = -1;
        if (mCursor.moveToNext()) {
            count = mCursor.getInt(mCursor.getColumnIndex("count"));
        }
        mCursor.close();
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " queryNotification count = " + count);
        return count;
    }

    /**
     * Adds to the stored total. For example, a stored 2 with count 3 updates the row to 5 and
     * returns 5. With no row, it inserts count itself and returns count rather than the row id.
     */
    public static int addNoAnswerCount(int count) {
        int DB_COUNT = queryNotification();
        if (DB_COUNT != -1) {
            updateNoAnswerCount(DB_COUNT + count);
            return DB_COUNT + count;
        }

        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("count", count);
        long result = mSQLiteDatabase.insertOrThrow("notification",
                null,
                mContentValues);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " addNoAnswerCount count = " + count + " result = " + result);
        return count;
    }

    /**
     * Overwrites count in every notification row with the given total, not an increment. Returns
     * the number of rows changed.
     */
    public static int updateNoAnswerCount(int count) {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("count", count);
        int result = mSQLiteDatabase.update("notification",
                mContentValues,
                null,
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " updateNoAnswerCount count = " + count);
        return result;
    }

    /**
     * After clearing, queryNotification returns -1, so the next addNoAnswerCount inserts a new row
     * starting at its argument.
     */
    public static boolean deleteNoAnswerCount() {
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        int result = mSQLiteDatabase.delete(
                "notification",
                null,
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " deleteNoAnswerCount result = " + result);
        return result >= 1;
    }

    /**
     * Empties the self table, so later addSelfID or addSelfUID calls insert a fresh row.
     */
    public static boolean deleteSelf(){
        SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        int result = mSQLiteDatabase.delete(
                "self",
                null,
                null);
        mSQLiteDatabase.close();
        LogUtils.i(TAG, " deleteSelf result = " + result);
        return result >= 1;
    }

    public static void init(Context context) {
        // Only the first call creates the helper; later calls, even with another Context, are
        // ignored.
        if (mDatabaseHelper == null) {
            synchronized (DatabaseManager.class) {
                if (mDatabaseHelper == null) {
                    WeakReference<Context> mWeakReference = new WeakReference<Context>(context);
                    // get() runs while the context parameter still holds a strong reference, so
                    // the helper receives the same Context object that was passed in.
                    mDatabaseHelper = new DatabaseHelper(mWeakReference.get());
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public static void setDatabaseListener(DatabaseListener l) {
        mDatabaseListener = l;
    }

    public interface DatabaseListener {
        public void add(int countAdd);
    }

    /**
     * Plain holder filled by the query methods and read by addAllHistory and
     * addHistoryToServer(DatabaseInfo). isOpen is neither set nor read in this class.
     */
    public static class DatabaseInfo {

        /**
         * Mapped from the start_time column, which is also the sort key and the key deleteHistory
         * matches on.
         */
        public long DB_START_TIME;
        // 通话持续
        public long DB_DURING_TIME;

        public int DB_CALL_TYPE;
        /**
         * Holds the JSON text stored in meeting_info and sent to the server unchanged.
         */
        public String DB_MEETING_INFO;   // json 串
        public int DB_ANSWER_TYPE;
        public boolean isOpen;

        public DatabaseInfo() {
        }

    }
}
