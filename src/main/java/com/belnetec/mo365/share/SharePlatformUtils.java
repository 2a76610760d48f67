/*
 * Starts a share on each supported platform through ShareSDK. The two weibo platforms go in two
 * steps: the share method checks authorization and either opens the edit dialog or starts
 * authorization, and the direct method, called from that dialog, sends the post. The other
 * platforms fill in their share parameters and send at once. Each send gets a fresh
 * SharePlatformListener bound to the caller's handler, which deals with the result.
 */
package com.belnetec.mo365.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belnetec.mo365.bean.ContentValue;
import com.belnetec.mo365.bean.ShareContent;
import com.belnetec.mo365.utils.NotificationUtils;

public class SharePlatformUtils implements ContentValue{

	/**
	 * Authorization results only produce a toast; nothing is shared, so the user has to pick the
	 * platform again after authorizing.
	 */
	public static void authorizeToPlatform(Activity mAppContext,Platform platform){
		final AuthorizePlatformListener authorizePlatformListener = new AuthorizePlatformListener(mAppContext);
		platform.setPlatformActionListener(authorizePlatformListener);
		platform.authorize();
	}

	public static void shareToSinaWeibo(Activity mAppContext,
			ShareContent shareContent,Handler mHandler) {
		final Platform sinaWeibo = ShareSDK.getPlatform(mAppContext, SinaWeibo.NAME);	
		// isValid() tells whether the platform is already authorized; only then are the start
		// notification shown and the edit dialog opened. Otherwise the authorize notification is
		// shown instead and this share is not sent.
		if(sinaWeibo.isValid()){
			NotificationUtils.showNotificationStart(mAppContext);
			AlertDialogUtils.showShareDialogWithEdit(mAppContext,shareContent, SinaWeibo.NAME,mHandler);
		}else{
			NotificationUtils.ShowAuthorizeStart(mAppContext);
			authorizeToPlatform(mAppContext,sinaWeibo);
		}
	}

	public static void directShareToSinaWeibo(Activity mAppContext,
			ShareContent shareContent,Handler mHandler) {
		final Platform sinaWeibo = ShareSDK.getPlatform(mAppContext, SinaWeibo.NAME);	
		SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
		// The listener is set on the platform right before share(), so this call's result goes to
		// this handler; text, url and image come straight from shareContent, whose text may have
		// just been edited in the dialog.
		final SharePlatformListener sharePlatformListener = new SharePlatformListener(mAppContext, mHandler);
		shareParams.setText(shareContent.text);
		shareParams.setUrl(shareContent.url);
		shareParams.setImageUrl(shareContent.image_url);
		
		sinaWeibo.setPlatformActionListener(sharePlatformListener);
		sinaWeibo.share(shareParams);
	}
	
	/**
	 * Same authorize-or-edit check as the Sina Weibo method, for Tencent Weibo.
	 */
	public static void shareToTencentWeibo(Activity mAppContext,
			ShareContent shareContent,Handler mHandler) {
		final Platform tencentWeibo = ShareSDK.getPlatform(mAppContext, TencentWeibo.NAME);	
		if(tencentWeibo.isValid()){
			NotificationUtils.showNotificationStart(mAppContext);
			AlertDialogUtils.showShareDialogWithEdit(mAppContext,shareContent, TencentWeibo.NAME,mHandler);		
		}else{
			NotificationUtils.ShowAuthorizeStart(mAppContext);
			authorizeToPlatform(mAppContext,tencentWeibo);
		}
	}

	public static void directShareToTencentWeibo(Activity mAppContext,
			ShareContent shareContent,Handler mHandler) {
		final Platform tencentWeibo = ShareSDK.getPlatform(mAppContext, TencentWeibo.NAME);	
		TencentWeibo.ShareParams shareParams = new TencentWeibo.ShareParams();
		final SharePlatformListener sharePlatformListener = new SharePlatformListener(mAppContext, mHandler);
		shareParams.setText(shareContent.text);
		shareParams.setUrl(shareContent.url);
		shareParams.setImageUrl(shareContent.image_url);
		
		tencentWeibo.setPlatformActionListener(sharePlatformListener);
		tencentWeibo.share(shareParams);
	}

	public static void shareToQZone(Activity mAppContext, ShareContent shareContent,Handler mHandler) {
		final Platform qzone = ShareSDK.getPlatform(mAppContext, QZone.NAME);		
		QZone.ShareParams shareParams = new QZone.ShareParams();	
		final SharePlatformListener sharePlatformListener = new SharePlatformListener(mAppContext, mHandler);	
	
		// Sent as a webpage: the title and site are a fixed string and both link fields use the
		// content url, so the title and the site lead to the same page; QQ below fills the same
		// fields.
		shareParams.setShareType(Platform.SHARE_WEBPAGE);
		shareParams.setTitle("摸摸手游帮");
		shareParams.setSite("摸摸手游帮");
		shareParams.setTitleUrl(shareContent.url);
		shareParams.setSiteUrl(shareContent.url);	
		
		shareParams.setText(shareContent.text);		
		shareParams.setUrl(shareContent.url);
		shareParams.setImageUrl(shareContent.image_url);
		
		qzone.setPlatformActionListener(sharePlatformListener);
		qzone.share(shareParams);
	}

	public static void shareToQQ(Activity mAppContext,ShareContent shareContent,Handler mHandler) {
		final Platform qqShare = ShareSDK.getPlatform(mAppContext, QQ.NAME);	
		QQ.ShareParams shareParams = new QQ.ShareParams();
		final SharePlatformListener sharePlatformListener = new SharePlatformListener(mAppContext, mHandler);	

		shareParams.setShareType(Platform.SHARE_WEBPAGE);
		shareParams.setTitle("摸摸手游帮");
		shareParams.setSite("摸摸手游帮");
		shareParams.setTitleUrl(shareContent.url);
		shareParams.setSiteUrl(shareContent.url);
		
		shareParams.setText(shareContent.text);		
		shareParams.setUrl(shareContent.url);
		shareParams.setImageUrl(shareContent.image_url);

		qqShare.setPlatformActionListener(sharePlatformListener);
		qqShare.share(shareParams);
	}

	public static void shareToWechat(Activity mAppContext,ShareContent shareContent,
			Handler mHandler) {
		final Platform wechat = ShareSDK.getPlatform(mAppContext,Wechat.NAME);		
		Wechat.ShareParams shareParams = new Wechat.ShareParams();	
		final SharePlatformListener sharePlatformListener = new SharePlatformListener(mAppContext, mHandler);	
		
		// The WeChat friends share sets no site fields, unlike QZone and QQ.
		shareParams.setShareType(Platform.SHARE_WEBPAGE);
		shareParams.setTitle("摸摸手游帮");
		shareParams.setTitleUrl(shareContent.url);
		shareParams.setText(shareContent.text);		
		shareParams.setUrl(shareContent.url);
		shareParams.setImageUrl(shareContent.image_url);
		
		wechat.setPlatformActionListener(sharePlatformListener);
		wechat.share(shareParams);
	}

	public static void shareToWechatMoments(Activity mAppContext,ShareContent shareContent,
			Handler mHandler) {
		final Platform wechatMoments = ShareSDK.getPlatform(mAppContext,WechatMoments.NAME);		
		WechatMoments.ShareParams shareParams = new WechatMoments.ShareParams();	
		final SharePlatformListener sharePlatformListener = new SharePlatformListener(mAppContext, mHandler);	
		
		shareParams.setShareType(Platform.SHARE_WEBPAGE);
		// Moments uses the share text itself as the title instead of the fixed string used for
		// WeChat friends.
		shareParams.setTitle(shareContent.text);
		shareParams.setTitleUrl(shareContent.url);
		shareParams.setText(shareContent.text);		
		shareParams.setUrl(shareContent.url);
		shareParams.setImageUrl(shareContent.image_url);
		
		wechatMoments.setPlatformActionListener(sharePlatformListener);
		wechatMoments.share(shareParams);
	}

	/**
	 * Sends text and url joined by a space in one plain-text ACTION_SEND intent; for example, text
	 * "abc" and url "def" give "abc def". No listener is attached, so no notification or result
	 * broadcast follows.
	 */
	public static void shareToMore(Activity mAppContext,ShareContent shareContent) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/*");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent.text +" "+shareContent.url);
		mAppContext.startActivity(sendIntent);
	}
}
