/*
 * Shows the app's version name, read through SystemUtils, on an about screen, and closes it with a
 * reverse slide from goBackAbout or the back key.
 */
package momo.android.setting.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belnetec.mo365.R;

import momo.android.base.BaseActivity;
import momo.android.utils.SystemUtils;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @描述:关于界面
 */
public class AboutActivity extends BaseActivity {
    @ViewInject(id=R.id.current_version)
    private TextView current_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_momo);
        current_version.setText("当前版本 : v"+ SystemUtils.getVersionName(AboutActivity.this));
    }

    public void goBackAbout(View v){
        this.finish();
        overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; repeats while the key is held go to the default
        // handling, so finish and its animation run once.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0){
            finish() ;
            overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left) ;
            return true ;
        }else{
            return super.onKeyDown(keyCode, event) ;
        }
    }



}
