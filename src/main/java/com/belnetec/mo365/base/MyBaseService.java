/*
 * Base for started services (onBind returns null, so none can bind). It gives subclasses the
 * application singleton and the local game manager, plus handler, timer, count and last_time
 * fields left for them to set.
 */
package com.belnetec.mo365.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.download.DownloadService;
import com.belnetec.mo365.mygame.LocalGameManager;

import java.util.Timer;

public class MyBaseService extends Service implements ContentValue {
	protected	MyApplication	application	  = MyApplication.getInstance();
	protected	Handler		  handler;
	protected	Timer			timer;
	protected	LocalGameManager  localGameManager = DownloadService.getLocalGameManager(application);
	protected	int			  count;
	protected	String		  last_time;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
