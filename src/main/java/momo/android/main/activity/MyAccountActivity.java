/*
 * Shows the user centre as a list whose header and footer depend on the stored login flag, and
 * sends taps on its rows to other screens. When is_login is true, initializeViews fills header_2
 * from the cached user name, icon and grade, adds a logout footer and refreshes the grade and
 * unread count from the server; otherwise it shows header_1. Logging out clears the same
 * preference keys that LoginActivity writes, then restarts this activity so the list is rebuilt in
 * its logged-out form. The shared application object carries the QQ SDK handles, image loader,
 * HTTP client and a WebView.
 */
package momo.android.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belnetec.mo365.R;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import momo.android.adapter.MyCenterAdapter;
import momo.android.base.BaseActivity;
import momo.android.bean.Constant;
import momo.android.setting.activity.LoginActivity;
import momo.android.setting.activity.MyGoldActivity;
import momo.android.setting.activity.MyHomePageActivity;
import momo.android.setting.activity.MyMessageActivity;
import momo.android.setting.activity.PersonalInfo;
import momo.android.setting.activity.SettingActivity;
import momo.android.setting.mygame.IndexGamesActivity;
import momo.android.utils.PreferencesUtils;
import momo.android.view.RoundedImageView;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity
{
	private Context context;
	private MyCenterAdapter adapter;
	/**
	 * Shown as the list header when logged out; header_2 is used when logged in and holds the
	 * avatar, name and grade views filled in initializeViews.
	 */
	private View header_1;
	private View header_2;
	private RoundedImageView imageView;
	private TextView name;
	private TextView score;
	
	@ViewInject(id = R.id.my_center_list)
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_mycenter);

		this.context = this;

		// Runs before the SDK handles below are created; initializeViews never touches them, and
		// exitLogin, which does, runs only after a later click.
		initializeViews();

		// 创建腾讯
		application.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);

		// 实例化腾讯
		application.mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", context);

	}

	public void initializeViews()
	{
		this.adapter = new MyCenterAdapter(context);
		this.header_1 = LayoutInflater.from(context).inflate(R.layout.layout_headerholder_1, null);
		this.header_2 = LayoutInflater.from(context).inflate(R.layout.layout_headerholder_2, null);
		this.imageView = (RoundedImageView) this.header_2.findViewById(R.id.image_header_icon);
		this.name = (TextView) this.header_2.findViewById(R.id.text_user_name);
		this.score = (TextView) this.header_2.findViewById(R.id.text_score);
		this.listView.setOnItemClickListener(onItemClickListener);

		// The login flag decides the whole layout, and ListView counts the chosen header as
		// position 0 when it reports clicks to onItemClickListener.
		if (PreferencesUtils.getBoolean(context, "is_login", false))
		{
			addFooterView();
			this.listView.addHeaderView(header_2);
			application.imageLoader.displayImage(PreferencesUtils.getString(context, "user_icon"), imageView,
					application.options);
			name.setText(PreferencesUtils.getString(context, "user_name"));
			// Shows the cached grade at once, so the header is filled even if the request below is
			// slow or fails.
			score.setText("我的等级:LV" + PreferencesUtils.getString(context, "user_grade"));

			AjaxParams params = new AjaxParams();
			params.put("user_id", PreferencesUtils.getString(context, "user_id"));

			// Asks the server for this user_id's unread message count and current level; the reply
			// must be a JSON object with string fields msg and level.
			application.finalHttp.post("http://m.gamesite.example/member/post.php?action=post_msgcount", params, new AjaxCallBack<String>()
			{

				@Override
				public void onSuccess(String t)
				{
					
					try
					{
						JSONObject jsonObject = new JSONObject(t);

						String msgcount = jsonObject.getString("msg");

						String level = jsonObject.getString("level");

						// The new level is written to preferences first and the label is then read
						// back from them, so the cache and the screen show the same value.
						PreferencesUtils.putString(context, "user_grade", level);
						
						score.setText("我的等级:LV" + PreferencesUtils.getString(context, "user_grade"));

						// A count of "0" leaves the adapter unchanged; any other value, for
						// example "3", is handed to adapter.setText.
						if (!msgcount.equals("0"))
						{
							adapter.setText(msgcount);
						}

					} catch (JSONException e)
					{
						// A malformed reply only logs the trace, and the label keeps the cached
						// grade.
						e.printStackTrace();
					}

				}

			});

		} else
		{
			this.listView.addHeaderView(header_1);
		}

		this.listView.setAdapter(adapter);

	}

	/**
	 * Builds the logout footer: a vertical, centred LinearLayout padded 40 px left and right and
	 * 20 px top and bottom, holding one full-width button. The button gets btn_exit_id so the
	 * shared onClickListener can pick it out.
	 */
	public void addFooterView()
	{
		LinearLayout linearLayout = new LinearLayout(context);
		// AbsListView.LayoutParams are used because this layout becomes a direct child of the
		// ListView.
		linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setPadding(40, 20, 40, 20);

		Button button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		button.setText("退出当前账号");
		button.setTextColor(Color.WHITE);
		button.setTextSize(20);
		button.setBackgroundResource(R.drawable.button_selector);
		button.setId(btn_exit_id);

		button.setOnClickListener(onClickListener);

		linearLayout.addView(button);
		this.listView.addFooterView(linearLayout);
	}

	/**
	 * A compile-time constant, so addFooterView above already sees 665 even though it is declared
	 * further down.
	 */
	private final int btn_exit_id = 665;

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			// Only the logout button is handled; any other view using this listener does nothing.
			if (view.getId() == btn_exit_id)
			{
				// Re-checks the flag, so a second tap after logout, before this activity closes,
				// does nothing.
				if (PreferencesUtils.getBoolean(context, "is_login", false))
				{
					// 执行后台退出登录
					exitLogin();
					toastSomething("你已经退出登陆");
					// 关闭当前页面,开启新页面

					finish();
					// A fresh copy runs initializeViews again with is_login now false, so header_1
					// is shown and the footer is gone.
					Intent intent = new Intent(MyAccountActivity.this, MyAccountActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		}
	};

	/**
	 * Ends the QQ session if it is valid, asks the page in the shared WebView to log out when that
	 * WebView exists, blanks the four user keys, clears is_login, and finally clears and stops
	 * push notifications.
	 */
	public void exitLogin()
	{
		// 退出腾讯

		if (application.mTencent.isSessionValid())
		{
			application.mTencent.logout(getApplicationContext());
		}
		if (application.webView != null)
			application.webView.loadUrl("javascript:Member.Logout()");

		PreferencesUtils.putString(context, "user_id", null);

		PreferencesUtils.putString(context, "user_name", null);

		PreferencesUtils.putString(context, "user_grade", null);

		PreferencesUtils.putString(context, "user_icon", null);

		PreferencesUtils.putBoolean(context, "is_login", false);

		JPushInterface.clearAllNotifications(getApplicationContext());

		JPushInterface.stopPush(getApplicationContext());

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions count the list header, so 0 is the header view itself and 1 to 6 are the
			// adapter rows in order; any other position does nothing.
			switch (position)
			{
			case 0:
				// 我的主页
				if (PreferencesUtils.getBoolean(context, "is_login", false))
				{
					// 已经登录
					startActivity(new Intent(MyAccountActivity.this, MyHomePageActivity.class));
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else
				{
					// Marks that login started from here, so LoginActivity reopens this screen
					// after a successful server login.
					Constant.LOGIN_WAY = 1;
					// 跳转至登陆阶段
					finish();
					startActivity(new Intent(MyAccountActivity.this, LoginActivity.class));
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				break;
			case 1:
				// 个人信息
				startActivity(new Intent(MyAccountActivity.this, PersonalInfo.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 2:
				// 我的游戏
				startActivity(new Intent(MyAccountActivity.this, IndexGamesActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 3:
				// 我的下载
				startActivity(new Intent(MyAccountActivity.this, DownloadIndexActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 4:
				// 我的消息
				startActivity(new Intent(MyAccountActivity.this, MyMessageActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 5:
				// 燃料金额
				startActivity(new Intent(MyAccountActivity.this, MyGoldActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case 6:
				// 系统设置
				startActivity(new Intent(MyAccountActivity.this, SettingActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Same close and reverse slide as onBackPressed; its public single-View signature is the form
	 * a layout onClick attribute requires.
	 */
	public void OnBackAccount(View view)
	{
		this.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

}
