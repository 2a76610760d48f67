/*
 * Shows the my-games screen as two switchable pages, installed games and games with updates, each
 * tied to a tab label and a stored count key.
 */
package com.belnetec.mo365.mygame.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belnetec.mo365.R;
import com.belnetec.mo365.base.MyBaseGroupActivity;

/**
 * 我的游戏：已安装、可更新两页（InstalledActivity、UpdateActivity），由两个标签切换
 */
public class GameIndexActivity extends MyBaseGroupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would return null
		// otherwise.
		setContentView(R.layout.layout_mygames_index);
		setupPages("我的游戏", (ImageView) findViewById(R.id.cursor_2), (ViewFlipper) findViewById(R.id.viewpage_2),
				LOCAL_INDEX_ACTION);
		addPage("installed", InstalledActivity.class, (TextView) findViewById(R.id.text_mygame_1), KEY_INSTALLED_GAMES_COUNT);
		addPage("update", UpdateActivity.class, (TextView) findViewById(R.id.text_mygame_2), KEY_UPDATABLE_GAMES_COUNT);
	}
}
