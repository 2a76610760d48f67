/*
 * Carries text, an image URL and a link for one share.
 */
package momo.android.bean;

public class ShareContent {

	public String text, image_url, url;
}
