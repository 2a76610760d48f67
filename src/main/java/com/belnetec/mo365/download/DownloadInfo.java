/*
 * Holds one download's description and live status for DownloadManager. The constructor fixes what
 * to fetch and where, while state, progress, fileLength, speed and handler change as the request
 * runs. Fields marked Transient are left out of the stored row, so after a restart handler is null
 * and speed is 0.
 */
package com.belnetec.mo365.download;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * One game download, kept by DownloadManager in table "downloadinfo". The request handler lives
 * only in memory; state and bytes received are stored.
 */
@Table(name = "downloadinfo")
public class DownloadInfo {

	/**
	 * Set when DownloadManager saves the new record with saveBindingId.
	 */
	@Id
	private long id;
	@Transient
	private HttpHandler<File> handler;
	/** Bytes a second at the last progress report. */
	@Transient
	private long speed;
	/**
	 * Null until the first request starts; DownloadManager copies it from the handler on each
	 * event.
	 */
	private HttpHandler.State state;
	private String url;
	private String fileName;
	/**
	 * Local file path that the download writes to and that removeDownload deletes.
	 */
	private String target;
	private String gameId;
	private String gameName;
	private String gameSize;
	private String iconUrl;
	private String webUrl;
	/**
	 * Bytes received so far; together with fileLength it gives the percent, so 250 of 1000 is 25.
	 */
	private long progress;
	/**
	 * Total size reported by the request; it stays 0 until the first progress report, and
	 * DownloadManager reads 0 as 0 percent.
	 */
	private long fileLength;

	public DownloadInfo() {
	}

	public DownloadInfo(String url, String fileName, String target, String gameId, String gameName,
			String gameSize, String iconUrl, String webUrl) {
		this.url = url;
		this.fileName = fileName;
		this.target = target;
		this.gameId = gameId;
		this.gameName = gameName;
		this.gameSize = gameSize;
		this.iconUrl = iconUrl;
		this.webUrl = webUrl;
	}

	public long getId() {
		return id;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTarget() {
		return target;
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

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
}
