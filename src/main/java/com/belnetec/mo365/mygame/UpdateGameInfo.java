/*
 * Holds one updatable game as an xUtils database row: the download link and size, name, icon,
 * version strings and web page describe the game, while progress and state follow its update
 * download. Only the request handler is left out of the table, so rows read back carry the saved
 * progress and state but no live handler.
 */
package com.belnetec.mo365.mygame;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * One game with a newer version, kept by UpdateGameManager in table "updategameinfo" together
 * with its update download. The request handler lives only in memory.
 */
@Table(name = "updategameinfo")
public class UpdateGameInfo {

	/**
	 * Row key of the table; the class gives it no getter or setter.
	 */
	@Id
	private long id;
	private String gameId;
	private String url;
	private String size;
	private String gname;
	private String gico;
	private String version;
	private String issingle;
	private String cur_ver;
	private String web_url;
	/** Percent text of the update download, null before it starts. */
	private String progress;
	/**
	 * Last known state of the download, stored with the row so it outlives the request; null until
	 * set.
	 */
	private HttpHandler.State state;
	/**
	 * Not a column, so a row loaded from the database returns null from getHandler until a new
	 * request is attached with setHandler.
	 */
	@Transient
	private HttpHandler<File> handler;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public String getGico() {
		return gico;
	}

	public void setGico(String gico) {
		this.gico = gico;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setIssingle(String issingle) {
		this.issingle = issingle;
	}

	public String getCur_ver() {
		return cur_ver;
	}

	public void setCur_ver(String cur_ver) {
		this.cur_ver = cur_ver;
	}

	public String getWeb_url() {
		return web_url;
	}

	public void setWeb_url(String web_url) {
		this.web_url = web_url;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}
}
