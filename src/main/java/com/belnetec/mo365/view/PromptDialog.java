/*
 * A Dialog in the given theme whose content is set from its layout at construction; the class adds
 * nothing else.
 */
package com.belnetec.mo365.view;

import android.app.Dialog;
import android.content.Context;

import com.belnetec.mo365.R;

/**
 * 确认对话框：标题、提示语、确定和取消两个按钮，由 DialogUtils.showMyDialog 填写
 */
public class PromptDialog extends Dialog {

	public PromptDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.layout_dialog_4);
	}
}
