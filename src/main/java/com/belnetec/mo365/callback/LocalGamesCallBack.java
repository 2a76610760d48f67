/*
 * Receives the server's JSON list of installed games that have updates and converts each entry
 * into an UpdateGameInfo. Each one is stored through the UpdateGameManager obtained from
 * DownloadService. Whatever the outcome, the optional Handler gets exactly one LOAD_DATA_FINISHED
 * message, so a waiting screen can stop loading. TotalGamesCallBack creates this callback and
 * passes it to its update-check request.
 */
package com.belnetec.mo365.callback;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.UpdateGameEntity;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.mygame.UpdateGameManager;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class LocalGamesCallBack extends RequestCallBack<String> implements
		ContentValue {
	private Gson gson;
	private List<UpdateGameEntity> updaEntities;
	protected UpdateGameManager updateGameManager;
	private Handler handler;

	/**
	 * The handler may be null; both success and failure then finish without messaging anyone.
	 */
	public LocalGamesCallBack(Context mAppContext, Handler handler) {
		updateGameManager = DownloadService.getUpdateGameManager(mAppContext);
		gson = new Gson();
		this.handler = handler;
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		String content = responseInfo.result;
		Type listType = new TypeToken<LinkedList<UpdateGameEntity>>() {
		}.getType();
		// The TypeToken keeps the generic element type so that Gson builds UpdateGameEntity
		// objects. Gson returns null for an empty body, which the next check routes to onFailure.
		updaEntities = gson.fromJson(content, listType);
		if (updaEntities == null) { // 空的回复：与请求失败一样结束加载
			onFailure(null, content);
			return;
		}
		LogUtils.i("====本手机可更新游戏数量:" + updaEntities.size());
		for (UpdateGameEntity updateGameEntity : updaEntities) {
			UpdateGameInfo gameInfo = new UpdateGameInfo();
			gameInfo.setGameId(updateGameEntity.id);
			gameInfo.setUrl(updateGameEntity.url);
			gameInfo.setSize(updateGameEntity.size);
			gameInfo.setGname(updateGameEntity.gname);
			gameInfo.setGico(updateGameEntity.gico);
			gameInfo.setVersion(updateGameEntity.version);
			gameInfo.setIssingle(updateGameEntity.issingle);
			gameInfo.setCur_ver(updateGameEntity.cur_ver);
			gameInfo.setWeb_url(updateGameEntity.web_url);
			// A database error on one game is logged and the loop goes on, so one bad row does not
			// drop the remaining games.
			try {
				updateGameManager.addUpdateGame(gameInfo);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(LOAD_DATA_FINISHED);
		}
	}

	@Override
	public void onFailure(HttpException exception, String msg) {
		if (handler != null) {
			handler.sendEmptyMessage(LOAD_DATA_FINISHED);
		}
	}

}
