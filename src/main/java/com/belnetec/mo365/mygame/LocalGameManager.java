/*
 * Keeps an in-memory list of installed-game records mirrored to the xUtils database shared through
 * MyApplication. The constructor loads every stored row once and falls back to an empty list if
 * the query throws or returns null. Adding and removing change the list and the database together,
 * then broadcast the new count under LOCAL_INDEX_ACTION. Lookups scan the list in order, matching
 * by game id or by package name, and return the first match. updateInstalledGame and
 * backInstalledInfoList write to the database without broadcasting, because the count does not
 * change.
 */
package com.belnetec.mo365.mygame;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.ContentValue;

import java.util.ArrayList;
import java.util.List;

public class LocalGameManager implements ContentValue {

    /**
     * Used only to send the count broadcast.
     */
    private Context mAppContext;
    private DbUtils db;
    private List<InstalledGameInfo> installedInfoList;

    public LocalGameManager(Context context) {
        db = MyApplication.getInstance().dbUtils;
        try {
            // If findAll throws, the error is logged and the list stays null until the fallback
            // below replaces it.
            installedInfoList = db.findAll(Selector.from(InstalledGameInfo.class));
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        if (installedInfoList == null) {
            installedInfoList = new ArrayList<InstalledGameInfo>();
        }
        mAppContext = context;
    }

    public int getInstalledInfoListSize() {
        return installedInfoList.size();
    }

    public InstalledGameInfo getInstalledGameInfo(int index) {
        return installedInfoList.get(index);
    }

    /**
     * Returns the live list, so changes made through it skip both the database and the broadcast.
     */
    public List<InstalledGameInfo> getInstalledInfoList() {
        return installedInfoList;
    }

    public void addInstalledGame(InstalledGameInfo installedGameInfo) throws DbException{
            // The entry is added to memory before saving; if saving throws, it stays in the list
            // and no broadcast is sent.
            installedInfoList.add(installedGameInfo);
            db.saveBindingId(installedGameInfo);
            sendNumberOfTasksBroadcast();
    }

    public void addAllInstalledGame(List<InstalledGameInfo> installedGameInfoList) throws DbException {
        // Takes the caller's list object itself, so later edits to it show up here. Rows stored
        // earlier that are absent from the new list stay in the database.
        this.installedInfoList = installedGameInfoList;
        db.saveOrUpdateAll(installedInfoList);
        sendNumberOfTasksBroadcast();
    }

    public void updateInstalledGame(String id,String time) throws DbException{
        // Every entry with a matching id is updated and saved, not just the first one.
        for (InstalledGameInfo installedGameInfo : installedInfoList){
            if(installedGameInfo.getId().equals(id)){
                installedGameInfo.setLast_time(time);
                db.saveOrUpdate(installedGameInfo);
            }
        }
    }

    public void removeInstalledGame(int index) throws DbException {
        InstalledGameInfo installedGameInfo = installedInfoList.get(index);
        removeInstalledGame(installedGameInfo);
    }

    public void removeInstalledGame(InstalledGameInfo installedGameInfo) throws DbException {
        // List.remove drops the first element equal to the argument. The database row is then
        // deleted even if nothing was in the list.
        installedInfoList.remove(installedGameInfo);
        db.delete(installedGameInfo);
        sendNumberOfTasksBroadcast();
    }

    public void backInstalledInfoList() throws DbException {
        db.saveOrUpdateAll(installedInfoList);
    }

    protected void sendNumberOfTasksBroadcast() {
        Intent intent = new Intent("LOCAL_INDEX_ACTION");
        // The count is taken after the change: adding one game to a list of 2 sends 3.
        intent.putExtra("KEY_INSTALLED_GAMES_COUNT", getInstalledInfoListSize());
        mAppContext.sendBroadcast(intent);
    }

    public boolean hasGame(String id){
        boolean result = false;
        for (InstalledGameInfo installedGameInfo : installedInfoList){
            if(installedGameInfo.getId().equals(id)){
                result = true;
                break;
            }
        }
        return  result;
    }

    public boolean hasGame2(String pName){
        boolean result = false;
        for (InstalledGameInfo installedGameInfo : installedInfoList){
            if(installedGameInfo.getPname().equals(pName)){
                result = true;
                break;
            }
        }
        return  result;
    }

    public String getPName(String id){
        // Stays null when no entry has this id.
        String result = null;
        for (InstalledGameInfo installedGameInfo : installedInfoList){
            if(installedGameInfo.getId().equals(id)){
                result=installedGameInfo.getPname();
                break;
            }
        }
        return result;
    }

    public String getGameId(String pName){
        String result = null;
        for (InstalledGameInfo installedGameInfo : installedInfoList){
            if(installedGameInfo.getPname().equals(pName)){
                result=installedGameInfo.getId();
                break;
            }
        }
        return result;
    }

    public String getLastTime(String id){
        // Returns an empty string rather than null when the id is not found.
        String result = "";
        for (InstalledGameInfo installedGameInfo : installedInfoList){
            if(installedGameInfo.getId().equals(id)){
                result=installedGameInfo.getLast_time();
                break;
            }
        }
        return result;
    }
}
