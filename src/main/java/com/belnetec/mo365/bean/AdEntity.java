/*
 * Plain mutable holder for one ad's image, title and target addresses, with no logic.
 */
package com.belnetec.mo365.bean;

public class AdEntity {
	/** 广告图片地址 */
	public String image_url;
	/** 广告标题 */
	public String title;
	/** 广告地址 */
	public String game_url;

}
