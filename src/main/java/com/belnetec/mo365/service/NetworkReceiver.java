/*
 * Updates the shared MyApplication.netWorkType whenever the system reports a connectivity change,
 * so other code can read the current link kind without querying ConnectivityManager itself.
 */
package com.belnetec.mo365.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lidroid.xutils.util.LogUtils;
import com.belnetec.mo365.base.MyApplication;
import com.belnetec.mo365.bean.NetWorkType;

/**
 * 监听网络状态切换
 *
 */
public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * Kept as fields but fetched again on each connectivity broadcast.
	 */
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private MyApplication application;

	/**
	 * The application singleton is read when the system constructs the receiver.
	 */
	public NetworkReceiver() {
		application = MyApplication.getInstance();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				LogUtils.d("网络可用");
				application.netWorkType = NetWorkType.TYPE_AVAILABLE;
			} else {
				LogUtils.d("没有可用网络");
				application.netWorkType = NetWorkType.TYPE_NONE;
			}
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// This chain always assigns netWorkType, replacing the value set just above. Mobile is
			// checked first, so with both mobile and Wi-Fi connected the result is TYPE_MOBILE,
			// and with neither it is TYPE_NONE.
			if (mobNetInfo != null && mobNetInfo.isConnected()) {
				application.netWorkType = NetWorkType.TYPE_MOBILE;
				LogUtils.d("当前为移动网络");
			} else if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
				application.netWorkType = NetWorkType.TYPE_WIFI;
				LogUtils.d("当前为WIFI网络");
			} else {
				application.netWorkType = NetWorkType.TYPE_NONE;
				LogUtils.d("当前网络不可用");
			}
		}
	}

}
