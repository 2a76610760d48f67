/*
 * xUtils database mapping for table downloadhistory with columns id and gameId; it declares no
 * accessors.
 */
package com.belnetec.mo365.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "downloadhistory")
public class DownloadHistory {
	@Column(column = "id")
	private long id;
	@Column(column = "gameId")
	private String gameId;
}
