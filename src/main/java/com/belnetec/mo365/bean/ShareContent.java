/*
 * Plain holder for shared content: a link, an image address and text.
 */
package com.belnetec.mo365.bean;

public class ShareContent {
	public String url;
	public String image_url;
	public String text;
}
