/*
 * Plain record for a completed download, built from a DownloadInfo in DownloadManager's success
 * callback and read back only through getters; no field changes after construction.
 */
package com.belnetec.mo365.download;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One finished game download, kept by DownFinishedManager in table "downfinishedinfo" until the
 * game is installed or the record is deleted.
 */
@Table(name = "downfinishedinfo")
public class DownFinishedInfo {

	/**
	 * Row key, the only field the constructor does not set.
	 */
	@Id
	private long id;
	private String gameId;
	private String gameName;
	private String gameSize;
	private String iconUrl;
	private String webUrl;
	/**
	 * Path of the downloaded file, which DownloadManager.installApk passes to the installer.
	 */
	private String target;
	/** Read from the downloaded APK. */
	private String packageName;

	/**
	 * The no-argument constructor lets the database layer create instances when reading rows.
	 */
	public DownFinishedInfo() {
	}

	public DownFinishedInfo(String gameId, String gameName, String gameSize, String iconUrl, String webUrl,
			String target, String packageName) {
		this.gameId = gameId;
		this.gameName = gameName;
		this.gameSize = gameSize;
		this.iconUrl = iconUrl;
		this.webUrl = webUrl;
		this.target = target;
		this.packageName = packageName;
	}

	public String getGameId() {
		return gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public String getGameSize() {
		return gameSize;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getTarget() {
		return target;
	}

	public String getPackageName() {
		return packageName;
	}
}
