/*
 * Shows updatable games and drives their downloads through UpdateGameManager. Each row's holder
 * draws the game's download state and progress, and its button stops, retries, resumes or starts
 * the download depending on that state. getView attaches a DownloadRequestCallBack to the game's
 * running HttpHandler and tags it with a weak reference to the row's holder, so each download
 * event redraws the row that now shows that game. When a row is drawn in the SUCCESS state,
 * refresh removes the download record, opens the installer for the downloaded file and broadcasts
 * "UPDATE_GAME_ACTION" so UpdateActivity reloads.
 */
package com.belnetec.mo365.mygame.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseAdapter;
import com.belnetec.mo365.mygame.UpdateGameInfo;
import com.belnetec.mo365.mygame.UpdateGameManager;
import com.belnetec.mo365.utils.PackageUtils;
import com.belnetec.mo365.utils.StringUtils;
import com.belnetec.mo365.view.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateAdapter extends MyBaseAdapter {

	private UpdateGameManager updateGameManager;
    private LayoutInflater mInflater;
	private Context mAppContext;

    public UpdateAdapter(Context context, UpdateGameManager updateGameManager) {
        this.mAppContext = context;
        this.updateGameManager = updateGameManager;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null manager yields an empty list instead of failing on the size call.
        return updateGameManager == null ? 0 : updateGameManager.getUpdateInfoListSize();
    }

    @Override
    public Object getItem(int i) {
        return updateGameManager.getUpdateGameInfo(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final UpdateGameInfo gameInfo = updateGameManager.getUpdateGameInfo(i);
        UpdateViewHolder gameItemHolder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_updatable_games_item,  null);
            gameItemHolder = new UpdateViewHolder(gameInfo);
            ViewUtils.inject(gameItemHolder, view);
            view.setTag(gameItemHolder);
            // New rows are drawn here; reused rows are drawn by update(gameInfo), which also
            // rebinds the game.
            gameItemHolder.refresh();
        } else {
        	gameItemHolder = (UpdateViewHolder) view.getTag();
        	gameItemHolder.update(gameInfo);
        }

        // Only games with a download handler get the callback wiring; other games show only their
        // stored state.
        HttpHandler<File> handler = gameInfo.getHandler();
        if (handler != null) {
            RequestCallBack<File> callBack = handler.getRequestCallBack();
            // A ManagerCallBack wraps an inner callback, and one is set only when none is present,
            // so an inner callback attached earlier, for example by a button press, is kept.
            if (callBack instanceof UpdateGameManager.ManagerCallBack) {
                UpdateGameManager.ManagerCallBack managerCallBack = (UpdateGameManager.ManagerCallBack) callBack;
                if (managerCallBack.getBaseCallBack() == null) {
                    managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
                }
            }
            // The tag is replaced on every bind, so after a row is reused, events go to the holder
            // that now shows this game. The weak reference lets a discarded holder be collected,
            // and refreshListItem then finds null and does nothing.
            callBack.setUserTag(new WeakReference<UpdateViewHolder>(gameItemHolder));
        }

        return view;
    }

    /**
     * 不要在回调打LOG，影响性能
     */
    public class DownloadRequestCallBack extends RequestCallBack<File> {

        /**
         * Every download event ends here and redraws the row from the game info; onLoading's byte
         * counts are not used, because progress text comes from getProgress.
         */
        private void refreshListItem() {
            if (userTag == null) {
                return;
            }
            // getView sets the tag as a WeakReference of UpdateViewHolder, which is what this cast
            // expects.
            WeakReference<UpdateViewHolder> tag = (WeakReference<UpdateViewHolder>) userTag;
            UpdateViewHolder holder = tag.get();
            if (holder != null) {
                holder.refresh();
            }
        }

        @Override
        public void onStart() {
            refreshListItem();
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            refreshListItem();
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            refreshListItem();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            refreshListItem();
        }

        @Override
        public void onCancelled() {
            refreshListItem();
        }
    }
    
    public class UpdateViewHolder {

    	
        @ViewInject(R.id.update_game_icon)
        public RoundedImageView game_icon;
        
        @ViewInject(R.id.update_game_name)
        public TextView game_name;
        
        @ViewInject(R.id.updateinfo_text)
        public TextView updateinfo_text;
        
        @ViewInject(R.id.update_game_size)
        public TextView game_size;
        
        @ViewInject(R.id.text_pro)
        private TextView text_pro;
        
        @ViewInject(R.id.update_game_btn_start)
        public Button btn_start;
        
    	/**
    	 * The game the row currently shows; update(UpdateGameInfo) replaces it when the row is
    	 * reused.
    	 */
    	private UpdateGameInfo updateGameInfo;

        public UpdateViewHolder(UpdateGameInfo updateGameInfo) {
        	this.updateGameInfo = updateGameInfo;
        }

        /**
         * This overload takes a View and is the click handler the annotation binds; the overload
         * that takes an UpdateGameInfo rebinds the row.
         */
        @OnClick(R.id.update_game_btn_start)
        public void update(View view) {
            HttpHandler.State state = updateGameInfo.getState();
            
            // Active states (WAITING, STARTED, LOADING) stop the download; FAILURE deletes the
            // partial file and restarts; CANCELLED and UPDATE start or resume; SUCCESS and any
            // other state do nothing on click.
            switch (state) {
                case WAITING:
                case STARTED:
                case LOADING:
                    try {
                    	updateGameManager.stopDownload(updateGameInfo);
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                    notifyDataSetChanged();
                    break;
                case FAILURE:{
                	// Removing the file left by the failed attempt means the new task begins
                	// without it.
                	File targetFile = new File(StringUtils.obtainTarget(updateGameInfo.getUrl()));
                	if (targetFile.exists()) {
                		targetFile.delete();
                	}
                    try {
                    	updateGameManager.startDownloadTask(updateGameInfo, new DownloadRequestCallBack());
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                    notifyDataSetChanged();
                    break;
                }
                case CANCELLED:
                case UPDATE:{
                    try {
                    	// Unlike FAILURE, this path keeps any file already at the target path.
                    	updateGameManager.startDownloadTask(updateGameInfo, new DownloadRequestCallBack());
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                    notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }

        public void update(UpdateGameInfo updateGameInfo) {
        	this.updateGameInfo = updateGameInfo;
            refresh();
        }

        /**
         * Draws the row from updateGameInfo and maps the state to a button label: stop while
         * active, retry after failure, resume after cancel, and update before any download.
         */
        public void refresh() {
        	game_name.setText(updateGameInfo.getGname());
        	application.imageLoader.displayImage(updateGameInfo.getGico(), game_icon);
        	updateinfo_text.setText("版本更新:"+updateGameInfo.getCur_ver()+"->"+updateGameInfo.getVersion());
        	game_size.setText("新版大小:"+updateGameInfo.getSize());
            // A null progress clears the text, so a recycled row does not keep the previous game's
            // progress.
            if (updateGameInfo.getProgress() != null) {
            	text_pro.setText("已下载 " + updateGameInfo.getProgress());
            } else {
            	text_pro.setText("");
            }
            HttpHandler.State state = updateGameInfo.getState();
            switch (state) {
                case WAITING:
                	btn_start.setText(mAppContext.getString(R.string.stop));
                    break;
                case STARTED:
                	btn_start.setText(mAppContext.getString(R.string.stop));
                    break;
                case LOADING:
                	btn_start.setText(mAppContext.getString(R.string.stop));
                    break;
                case FAILURE:
                	btn_start.setText(mAppContext.getString(R.string.retry));
                    break;
                case CANCELLED:
                	btn_start.setText(mAppContext.getString(R.string.resume));
                    break;
                case UPDATE:
                	btn_start.setText(mAppContext.getString(R.string.update));
                	break;
                // Runs whenever a row is drawn in SUCCESS: the download record is removed first,
                // then the installer opens the file at the URL's target path, then the broadcast
                // makes UpdateActivity refresh. A DbException from removeDownload skips both the
                // install and the broadcast.
                case SUCCESS:
                	try {
                		updateGameManager.removeDownload(updateGameInfo);
                		PackageUtils.installNormal(mAppContext, StringUtils.obtainTarget(updateGameInfo.getUrl()));
                		Intent intent = new Intent("UPDATE_GAME_ACTION");
                		mAppContext.sendBroadcast(intent);
                	} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
                    break;
                default:
                    break;
            }
            // Every row refresh, including those set off by download events, asks the whole list
            // to redraw.
            notifyDataSetChanged();
        }
    }
}
