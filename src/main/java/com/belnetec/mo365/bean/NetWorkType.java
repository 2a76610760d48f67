/*
 * Network connection states: none, connected, mobile data or Wi-Fi.
 */
package com.belnetec.mo365.bean;

public enum NetWorkType {
	/** 没有网络 */
	TYPE_NONE, 
	/**已连接*/
	TYPE_AVAILABLE ,
	/** 数据流量 */
	TYPE_MOBILE, 
	/** wifi 状态 */
	TYPE_WIFI
}
