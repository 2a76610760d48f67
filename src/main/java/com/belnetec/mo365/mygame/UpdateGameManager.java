/*
 * Tracks games that have updates and their download tasks, mirroring an in-memory list of
 * UpdateGameInfo to the shared xUtils database. The constructor registers a converter that stores
 * HttpHandler.State as an integer, then loads every saved row. startDownloadTask starts an xUtils
 * download whose callbacks pass through ManagerCallBack, which copies the handler's state and
 * progress into the record, saves it, and forwards to the caller's callback. Stop, remove and
 * backup methods cancel handlers and persist states; add and remove broadcast the list size under
 * LOCAL_INDEX_ACTION.
 */
package com.belnetec.mo365.mygame;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateGameManager implements ContentValue {

    private Context context;
    private DbUtils db;
    private List<UpdateGameInfo> updateInfoList;

    public UpdateGameManager(Context context) {
        // This must be registered before findAll below, because reading the State column of stored
        // rows relies on this converter. Each construction registers it again.
        ColumnConverterFactory.registerColumnConverter(HttpHandler.State.class, new HttpHandlerStateConverter());
        db = MyApplication.getInstance().dbUtils;
        try {
            // If findAll throws, the error is logged and the list is replaced by an empty one
            // below.
            updateInfoList = db.findAll(Selector.from(UpdateGameInfo.class));
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        if (updateInfoList == null) {
            updateInfoList = new ArrayList<UpdateGameInfo>();
        }
        this.context = context;
    }

    public int getUpdateInfoListSize() {
        return updateInfoList.size();
    }

    public UpdateGameInfo getUpdateGameInfo(int index) {
        return updateInfoList.get(index);
    }

    public List<UpdateGameInfo> getUpdateInfoList() {
        return updateInfoList;
    }

    public void startDownloadTask(int index, RequestCallBack<File> callback) throws DbException {
        UpdateGameInfo updateGameInfo = updateInfoList.get(index);
        startDownloadTask(updateGameInfo, callback);
    }

    public void startDownloadTask(UpdateGameInfo updateGameInfo, RequestCallBack<File> callback) throws DbException {
        HttpUtils http = MyApplication.getInstance().httpUtils;
        // This changes the pool size on the shared HttpUtils instance, so every download made
        // through it is affected.
        http.configRequestThreadPoolSize(MAX_THREAD_POOL_SIZE);
        // The target path is derived from the URL. The two flags enable resuming a partial file
        // and disable automatic renaming.
        HttpHandler<File> handler = http.download(updateGameInfo.getUrl(),
                StringUtils.obtainTarget(updateGameInfo.getUrl()), true, false, new ManagerCallBack(updateGameInfo, callback));
        // ManagerCallBack reads the handler from the record, so any callback that runs before this
        // line sees null and skips copying the state.
        updateGameInfo.setHandler(handler);
        updateGameInfo.setState(handler.getState());

        db.saveOrUpdate(updateGameInfo);
    }

    public void removeDownload(int index) throws DbException {
        UpdateGameInfo updateGameInfo = updateInfoList.get(index);
        removeDownload(updateGameInfo);
    }

    public void removeDownload(UpdateGameInfo updateGameInfo) throws DbException {
        HttpHandler<File> handler = updateGameInfo.getHandler();
        // Only a live handler is cancelled; the record is removed from memory and the database
        // either way.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        updateInfoList.remove(updateGameInfo);
        db.delete(updateGameInfo);
        sendNumberOfTasksBroadcast();
    }

    public void stopDownload(int index) throws DbException {
        UpdateGameInfo updateGameInfo = updateInfoList.get(index);
        stopDownload(updateGameInfo);
    }

    public void stopDownload(UpdateGameInfo updateGameInfo) throws DbException {
        HttpHandler<File> handler = updateGameInfo.getHandler();
        // A live handler is cancelled, and its new state reaches the record through onCancelled.
        // With no handler, or one already cancelled, CANCELLED is set directly so the saved row
        // still shows the task stopped.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        } else {
            updateGameInfo.setState(HttpHandler.State.CANCELLED);
        }
        db.saveOrUpdate(updateGameInfo);
    }

    public void stopAllDownload() throws DbException {
        for (UpdateGameInfo updateGameInfo : updateInfoList) {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            if (handler != null && !handler.isCancelled()) {
                handler.cancel();
            } else {
                updateGameInfo.setState(HttpHandler.State.CANCELLED);
            }
        }
        db.saveOrUpdateAll(updateInfoList);
    }

    public void backupDownloadInfoList() throws DbException {
        for (UpdateGameInfo updateGameInfo : updateInfoList) {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            // Records without a handler keep the state they already had.
            if (handler != null) {
                updateGameInfo.setState(handler.getState());
            }
        }
        db.saveOrUpdateAll(updateInfoList);
    }

    public void addUpdateGame(UpdateGameInfo updateGameInfo) throws DbException{
        // A game id already in the list makes this a silent no-op, with no save and no broadcast.
        for(UpdateGameInfo updateGameInfo1 : updateInfoList){
            if(updateGameInfo1.getGameId().equals(updateGameInfo.getGameId())){
                return;
            }
        }
        // New entries start with no handler and in state UPDATE, meaning an update is available
        // but no download has begun.
        updateGameInfo.setHandler(null);
        updateGameInfo.setState(HttpHandler.State.UPDATE);
        updateInfoList.add(updateGameInfo);
        db.saveBindingId(updateGameInfo);
        sendNumberOfTasksBroadcast();
    }

    /**
     * Scans memory only and returns null when no entry matches.
     */
    public UpdateGameInfo getUpdateInfo(String game_id) throws DbException{
        UpdateGameInfo updateGameInfo = null;
        for(UpdateGameInfo updateGameInfo1 : updateInfoList){
            if( updateGameInfo1.getGameId().equals(game_id)){
                updateGameInfo = updateGameInfo1;
                break;
            }
        }
        return updateGameInfo;
    }

    /**
     * Stores a State as its integer value() and reads it back with valueOf on the column's int.
     */
    private class HttpHandlerStateConverter implements ColumnConverter<HttpHandler.State> {
        @Override
        public HttpHandler.State getFieldValue(Cursor cursor, int index) {
            return HttpHandler.State.valueOf(cursor.getInt(index));
        }

        @Override
        public HttpHandler.State getFieldValue(String fieldStringValue) {
            return fieldStringValue == null ? null : HttpHandler.State.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(HttpHandler.State fieldValue) {
            return fieldValue.value();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }

    }

    protected void sendNumberOfTasksBroadcast() {
        Intent intent = new Intent("LOCAL_INDEX_ACTION");
        // Uses the same action as the installed-games broadcast but a different extra key, so
        // receivers tell the two apart by the key.
        intent.putExtra("KEY_UPDATABLE_GAMES_COUNT", getUpdateInfoListSize());
        context.sendBroadcast(intent);
    }

    /**
     * Wraps the caller's callback so that each download event first updates and saves the record,
     * then passes the event on. The caller's callback may be null.
     */
    public class ManagerCallBack extends RequestCallBack<File> {

        private RequestCallBack<File> baseCallBack;
        private UpdateGameInfo updateGameInfo;

        public RequestCallBack<File> getBaseCallBack() {
            return baseCallBack;
        }

        public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
            this.baseCallBack = baseCallBack;
        }

        private ManagerCallBack(UpdateGameInfo updateGameInfo, RequestCallBack<File> baseCallBack) {
            this.baseCallBack = baseCallBack;
            this.updateGameInfo = updateGameInfo;
        }

        @Override
        public Object getUserTag() {
            // The user tag lives on the wrapped callback, and reads null when there is none.
            return baseCallBack == null ? null : baseCallBack.getUserTag();
        }

        @Override
        public void setUserTag(Object userTag) {
            if (baseCallBack != null) baseCallBack.setUserTag(userTag);
        }

        @Override
        public void onStart() {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            if (handler != null) {
                updateGameInfo.setState(handler.getState());
            }
            try {
                db.saveOrUpdate(updateGameInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null) baseCallBack.onStart();
        }

        @Override
        public void onCancelled() {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            if (handler != null) {
                updateGameInfo.setState(handler.getState());
            }
            try {
                db.saveOrUpdate(updateGameInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null) baseCallBack.onCancelled();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            if (handler != null) {
                updateGameInfo.setState(handler.getState());
            }
            // Percent done, for example 50 of 200 bytes gives 25.0. An unknown or zero total gives
            // 0 instead of dividing by zero.
            double n = total > 0 ? current * 100.0 / total : 0;
            updateGameInfo.setProgress(StringUtils.obtainPrecent(n));
            try {
                // The record is saved on every progress event, so the stored progress follows the
                // download.
                db.saveOrUpdate(updateGameInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null) baseCallBack.onLoading(total, current, isUploading);

        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            if (handler != null) {
                updateGameInfo.setState(handler.getState());
            }
            try {
                // A database error is only logged, so the caller's callback below still runs.
                db.saveOrUpdate(updateGameInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null) baseCallBack.onSuccess(responseInfo);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            HttpHandler<File> handler = updateGameInfo.getHandler();
            if (handler != null) {
                updateGameInfo.setState(handler.getState());
            }
            try {
                // As in the other events, the handler's state is saved before the failure is
                // forwarded to the caller's callback.
                db.saveOrUpdate(updateGameInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null) baseCallBack.onFailure(error, msg);
        }
    }
}
