/*
 * Presents a grid of share targets in a caller-supplied AlertDialog and carries a ShareContent
 * (text, url, image_url) to the chosen one through ShareSDK or, for the last position, the system
 * send chooser. For ShareSDK targets, an unauthorized platform is first authorized, and the
 * authorization listener then calls the matching share method. Positions 0 and 1 go through
 * shareToPlatform2, which reuses the second AlertDialog as an editing screen with dialog_2 as
 * progress; positions 2 to 5 share at once with dialog_1 as progress. showShareDialog creates both
 * static dialogs, so it must run before the other methods use them.
 */
package momo.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belnetec.mo365.R;

import java.util.HashMap;

import momo.android.adapter.GridShareAdapter;
import momo.android.bean.ShareContent;
import momo.android.main.activity.MainApplication;

public class ShareUtills {
	/**
	 * Loading dialog for positions 2 to 5, cancelled by the listeners of shareToPlatform and
	 * authorizeToPlatform; it is replaced on every showShareDialog call.
	 */
	public static Dialog dialog_1;
	/**
	 * Loading dialog shown once the user confirms an edited share in shareToPlatform2 and
	 * cancelled by that method's listener; also recreated on each showShareDialog call.
	 */
	public static Dialog dialog_2;
	/**
	 * Read once, when the class is first initialised; shareToPlatform2 uses its imageLoader and
	 * options to show the share image.
	 */
	private static  MainApplication application=MainApplication.getInstance();;
	
	 public static  void showShareDialog(final Activity activity ,final AlertDialog alertDialog,final AlertDialog alertDialog2
			 ,final ShareContent shareContent){
		// The SDK is initialised on every call, with debug output off and a 10000 ms (10 s)
		// connection timeout, before any platform is fetched.
		ShareSDK.initSDK(activity);
		ShareSDK.closeDebug();
		ShareSDK.setConnTimeout(10000);
		dialog_1 = createLoadingDialog(activity, "正在获取分享信息");
		dialog_2 = createLoadingDialog(activity, "分享中,请稍等");
		
	    // The dialog is shown before its window content is set, so the custom layout replaces what
	    // the AlertDialog builds on its first show.
	    alertDialog.show();
		final Window window = alertDialog.getWindow();
		window.setContentView(R.layout.layout_alert_dialog);
		window.setBackgroundDrawableResource(R.color.white);
	    GridView gridView=(GridView)window.findViewById(R.id.grid_share);
		GridShareAdapter shareAdapter=new GridShareAdapter(activity);
		gridView.setAdapter(shareAdapter);
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);  
		cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
				});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The chooser closes on every pick, before the branch for the position runs; a
				// position outside 0 to 6 only closes it.
				alertDialog.dismiss();
				// Position to target: 0 SinaWeibo, 1 TencentWeibo, 2 QZone, 3 QQ, 4 Wechat, 5
				// WechatMoments, 6 the system send chooser.
				switch (arg2) {
			    case 0:	
			    Platform platform= ShareSDK.getPlatform(activity, SinaWeibo.NAME);
			    platform.SSOSetting(true);
			    SinaWeibo.ShareParams params=new SinaWeibo.ShareParams();
			    params.setText(shareContent.text);
			    params.setUrl(shareContent.url);
			    params.setImageUrl(shareContent.image_url);
			    // isValid decides whether authorization comes first; either way the user ends up
			    // in the editing screen of shareToPlatform2, at once if valid or after a
			    // successful authorize.
			    if(platform.isValid())
			    { 
			        shareToPlatform2(activity,alertDialog2,platform, params,shareContent);
			    }else
			    { 
			        authorizeToPlatform2(activity,alertDialog2,platform, params,shareContent);
			    }
				break;
			    case 1:
			    Platform platform2= ShareSDK.getPlatform(activity, TencentWeibo.NAME);
			    platform2.SSOSetting(true);
			    TencentWeibo.ShareParams params2=new TencentWeibo.ShareParams();
			    params2.setText(shareContent.text);
			    params2.setImageUrl(shareContent.image_url);
			    params2.setUrl(shareContent.url);
			    if(platform2.isValid())
			    {
			        shareToPlatform2(activity,alertDialog2,platform2, params2,shareContent);
			    }else
			    {
			        authorizeToPlatform2(activity,alertDialog2,platform2, params2,shareContent);
			    }
			    break;

			    case 2:
			    // dialog_1 goes up before the share or authorization starts and stays until a
			    // listener in shareToPlatform or authorizeToPlatform cancels it.
			    dialog_1.show();
			    Platform platform3= ShareSDK.getPlatform(activity, QZone.NAME);
			    QZone.ShareParams params3=new QZone.ShareParams();
			    params3.setShareType(Platform.SHARE_WEBPAGE);
			    // A fixed title and site string is used here, with the share url as both the title
			    // link and the site link.
			    params3.setTitle("摸摸手游帮");
			    params3.setTitleUrl(shareContent.url);
			    params3.setSite("摸摸手游帮");
			    params3.setSiteUrl(shareContent.url);
			    // text without the trailing link
			    int c=shareContent.text.indexOf("http");
			    params3.setText(c >= 0 ? shareContent.text.substring(0, c) : shareContent.text);
			    params3.setUrl(shareContent.url);
			    params3.setImageUrl(shareContent.image_url);
			    if(platform3.isValid())
			    {
			        shareToPlatform(activity,platform3, params3);
			    }else
			    {
			        authorizeToPlatform(activity,platform3, params3);
			    }
			    break; 
			
			    case 3:
			    dialog_1.show();
			    Platform platform4= ShareSDK.getPlatform(activity, QQ.NAME);
			    QQ.ShareParams params4=new QQ.ShareParams();
			    params4.setShareType(Platform.SHARE_WEBPAGE);
			    params4.setTitle("摸摸手游帮");
			    params4.setTitleUrl(shareContent.url);
			    params4.setSite("摸摸手游帮");
			    params4.setSiteUrl(shareContent.url);
			    // Unlike QZone, QQ gets the full text, link included.
			    params4.setText(shareContent.text);
			    params4.setImageUrl(shareContent.image_url);
			    params4.setUrl(shareContent.url);
			    if(platform4.isValid())
			    {
			        shareToPlatform(activity,platform4, params4);
			    }else
			    {
			        authorizeToPlatform(activity,platform4, params4);
			    }
			    break;
			
			    case 4:
			    dialog_1.show();
			    Platform platform5= ShareSDK.getPlatform(activity, Wechat.NAME);
			    Wechat.ShareParams params5=new Wechat.ShareParams();
			    params5.setShareType(Platform.SHARE_WEBPAGE);
			    params5.setTitle("摸摸手游帮");
			    params5.setTitleUrl(shareContent.url);
			    params5.setImageUrl(shareContent.image_url);
			    params5.setUrl(shareContent.url);
			    params5.setText(shareContent.text);
			    if(platform5.isValid())
			    {
			        shareToPlatform(activity,platform5, params5);
			    }else
			    {
			        authorizeToPlatform(activity,platform5, params5);
			    }
			    break;
			    case 5:
			    dialog_1.show();
			    Platform platform6= ShareSDK.getPlatform(activity, WechatMoments.NAME);
			    WechatMoments.ShareParams params6=new WechatMoments.ShareParams();
			    params6.setShareType(Platform.SHARE_WEBPAGE);
			    // The text itself serves as the title here, where the Wechat branch uses the fixed
			    // title string.
			    params6.setTitle(shareContent.text);
			    params6.setTitleUrl(shareContent.url);
			    params6.setImageUrl(shareContent.image_url);
			    params6.setUrl(shareContent.url);
			    params6.setText(shareContent.text);
			    if(platform6.isValid())
			    {
			        shareToPlatform(activity,platform6, params6);
			    }else
			    {
			        authorizeToPlatform(activity,platform6, params6);
			    }
			    break;   
			    case 6:	
			    
					// No ShareSDK call and no loading dialog: only the text goes to whichever app
					// the user picks in a chooser titled with the activity's title.
					Intent intent = new Intent(Intent.ACTION_SEND);    
					intent.setType("text/plain");    
					intent.putExtra(Intent.EXTRA_SUBJECT, "分享");    
					intent.putExtra(Intent.EXTRA_TEXT, shareContent.text);    
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
					break;
				
			
			}
				
			}
		});
	}
	 /**
	  * Sets an authorization listener and only then calls authorize, so the listener is in place
	  * before any result. Every outcome shows a toast and cancels dialog_1; on success
	  * shareToPlatform installs its own listener on the same platform, replacing this one, and
	  * starts the share.
	  */
	 public static void authorizeToPlatform(final Activity activity,final  Platform platform, final Platform.ShareParams params)
	 {
	     platform.setPlatformActionListener(new PlatformActionListener() {
	         @Override
	         public void onError(Platform authorized, int action, Throwable t) {
	        	 toastSomething(activity, "授权失败");
	        	 if(dialog_1 != null){
	 				dialog_1.cancel();
	 			}
	    			  }
	         @Override
	         public void onComplete(Platform authorized, int action, HashMap<String, Object> hashMap) {
	        	 toastSomething(activity, authorized.getName()+"授权成功");
	        	 if(dialog_1 != null){
	         				dialog_1.cancel();
	         			}
	        	 // Called straight from the SDK callback, since shareToPlatform touches the UI
	        	 // only through toastSomething.
	        	 shareToPlatform(activity,platform, params);
	         }
	         @Override
	         public void onCancel(Platform authorized, int action) {
	        	 toastSomething(activity, "取消授权");
	        	 if(dialog_1 != null){
	         				dialog_1.cancel();
	         			}
	         }
	     });
	     platform.authorize();
	 }
	 /**
	  * Replaces the platform's listener with one that toasts the share result and cancels
	  * dialog_1, then shares params exactly as showShareDialog built them.
	  */
	 public static void shareToPlatform(final Activity activity,Platform platform,Platform.ShareParams params)
	 {
	     platform.setPlatformActionListener (new PlatformActionListener (){
	         @Override
	         public void onError(Platform platform, int action, Throwable t) {
	        	 toastSomething(activity, "分享失败");
	        	 if(dialog_1 != null){
	 				dialog_1.cancel();
	 			}
	      }
	         @Override
	         public void onComplete(Platform platform, int action, HashMap<String, Object> hstr) {
	        	 toastSomething(activity, "分享成功");
	        	 if(dialog_1 != null){
	 				dialog_1.cancel();
	 			}
	         }
	         @Override
	         public void onCancel(Platform platform, int action) {
	        	 toastSomething(activity, "分享取消");
	        	 if(dialog_1 != null){
	 				dialog_1.cancel();
	 			}
	         }
	     });
	     platform.share(params);
	 }
	 
	 /**
	  * Same authorize-then-share chain as authorizeToPlatform, but success hands over to the
	  * editing screen, and dialog_1 is not touched on any outcome.
	  */
	 public static void authorizeToPlatform2(final Activity activity,final AlertDialog alertDialog, final Platform platform, final Platform.ShareParams params
			 ,final ShareContent shareContent)
	 {
	     platform.setPlatformActionListener(new PlatformActionListener() {
	         @Override
	         public void onError(Platform authorized, int action, Throwable t) {
	        	 toastSomething(activity, "授权失败");
	    			  }
	         @Override
	         public void onComplete(Platform authorized, int action, HashMap<String, Object> hashMap) {
	        	 toastSomething(activity, "授权成功");
	        	 // shareToPlatform2 shows a dialog and builds views, so it is posted to the UI
	        	 // thread rather than run on the callback's thread.
	        	 activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						shareToPlatform2(activity,alertDialog,platform, params,shareContent);
					}
				});
	         }
	         @Override
	         public void onCancel(Platform authorized, int action) {
	        	 toastSomething(activity, "取消授权");
	         }
	     });
	     platform.authorize();
	 }
	 /**
	  * Turns alertDialog into an editing screen holding the share text and image; nothing is sent
	  * until OK is pressed, which shares the edited text with dialog_2 as progress. The result
	  * listener is installed here, before any click can happen, so it is in place when share runs.
	  */
	 public static void shareToPlatform2(final Activity activity,final AlertDialog alertDialog,final Platform platform,final Platform.ShareParams params,final ShareContent shareContent)
	 {
	        alertDialog.show();
	 		final Window window = alertDialog.getWindow();
	 		// An AlertDialog window carries this flag when created without a text-input view;
	 		// clearing it lets the EditText bring up the soft keyboard.
	 		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	 		window.setContentView(R.layout.layout_share_manager);
	 		window.setBackgroundDrawableResource(R.color.white);
	 		Button ok = (Button) window.findViewById(R.id.btn_share_ok);
	 		Button cancel = (Button) window.findViewById(R.id.btn_share_cancel);
	 		ImageView imageView=(ImageView) window.findViewById(R.id.image_share_content);
	 		final EditText editText=(EditText) window.findViewById(R.id.share_et_1);
	 		// The 140-character filter is set before the text, so a longer ShareContent text is
	 		// cut to its first 140 characters when filled in.
	 		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
	 		editText.setText(shareContent.text);
	 		application.imageLoader.displayImage(shareContent.image_url,imageView ,application.options);
	 		ok.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				  alertDialog.dismiss();
	 				  // dialog_2 is used without a null check, so showShareDialog must have
	 				  // created it earlier.
	 				  dialog_2.show();
	 				// 隐藏软键盘
			          InputMethodManager imm =  ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE));  
			          imm.hideSoftInputFromWindow( activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	 				  // 分享编辑后的文字
	 				  params.setText(editText.getText().toString());
	 				  platform.share(params);
	 			}
	 		});
	 		cancel.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				  // Cancel only closes the screen; no share runs, so no listener fires and
	 				  // dialog_2 is never shown.
	 				  alertDialog.dismiss();
	 				 // 隐藏软键盘
			          InputMethodManager imm =  ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE));  
			          imm.hideSoftInputFromWindow( activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	 			}
	 		});
	     platform.setPlatformActionListener (new PlatformActionListener (){
	         @Override
	         public void onError(Platform platform, int action, Throwable t) {
	        	 if(dialog_2 != null){
	 				dialog_2.cancel();
	 			}
	        	 toastSomething(activity, "分享失败");
	      }
	         @Override
	         public void onComplete(Platform platform, int action, HashMap<String, Object> hstr) {
	        	 if(dialog_2 != null){
	 				dialog_2.cancel();
	 			}
	        	 toastSomething(activity, "分享成功");
	         }
	         @Override
	         public void onCancel(Platform platform, int action) {
	        	 if(dialog_2 != null){
	 				dialog_2.cancel();
	 			}
	        	 toastSomething(activity, "分享取消");
	         }
	     });
	    
	 }
	 
	 
	/**
	 * Posts the toast to the UI thread, so the SDK listeners can call it from whatever thread they
	 * run on.
	 */
	public static void  toastSomething(final Activity activity,final String content)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Builds, but does not show, a dialog in the loading_dialog style holding a message and a
	 * spinning image. The animation starts on the image at build time; the dialog's content is the
	 * view with id dialog_view, stretched to fill both ways.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		
	// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息
		
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		// Cancelable, so the back key can close it while a share is still pending.
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;

	}
}
