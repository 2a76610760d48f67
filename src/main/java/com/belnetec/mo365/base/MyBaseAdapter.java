/*
 * Base list adapter that gives subclasses the application singleton and the shared constants.
 */
package com.belnetec.mo365.base;

import android.widget.BaseAdapter;

import com.belnetec.mo365.bean.ContentValue;

public abstract class MyBaseAdapter extends BaseAdapter implements ContentValue {
	protected	MyApplication application = MyApplication.getInstance();
}
