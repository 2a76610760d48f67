/*
 * Stacks a collapsed header above a child view made by the subclass and intercepts touches in
 * dispatchTouchEvent. Once the child is at its top and the finger has moved down past the touch
 * slop, the child's gesture is cancelled and further moves resize the header. Releasing at or
 * beyond the header's full height starts a refresh and calls the listener; otherwise the header
 * collapses. While refreshing, touches pass straight through until onPullDownRefreshComplete
 * collapses the header.
 */
package com.belnetec.mo365.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnetec.mo365.R;

/**
 * 下拉刷新控件: 上面是刷新头, 下面是可刷新的视图。视图在顶部时往下拉出刷新头, 拉够刷新头的高度后松手即刷新。
 * @param <T> 可刷新的视图
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		/** 下拉松手后调用 */
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/** 上拉加载(本控件不触发) */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/*拉动的阻尼*/
	private static final float OFFSET_RADIO = 2.0f;

	private T mRefreshableView;
	private View mHeaderLayout;
	private TextView mHintText;
	private TextView mTimeText;
	private int mHeaderHeight;
	private int mTouchSlop;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;
	private boolean mPullRefreshEnabled = true;
	private boolean mRefreshing = false;
	private OnRefreshListener<T> mRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHintText = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_header_hint_textview);
		mTimeText = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_header_time);
		// 布局里的高度是拉出刷新头的高度, 平时收起
		LayoutParams params = (LayoutParams) mHeaderLayout.getLayoutParams();
		// The layout's height is kept as the full height and later compared with pixel heights, so
		// it has to be a fixed size.
		mHeaderHeight = params.height;
		params.height = 0;
		addView(mHeaderLayout, params);
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 makes the child take all the space the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** 创建可刷新的视图 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 视图是否在顶部, 可以下拉 */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public boolean isPullRefreshing() {
		return mRefreshing;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mTimeText.setText(getResources().getString(R.string.pull_to_refresh_header_last_time) + label);
	}

	/** 刷新结束, 收起刷新头 */
	public void onPullDownRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
		mHintText.setText(R.string.pull_to_refresh_header_hint_normal);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When pulling is disabled or a refresh is running, every event goes to the children
		// unchanged.
		if (mPullRefreshEnabled && !mRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = ev.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getY() - mLastMotionY;
				// The slop check stops small downward jitters from starting a pull, and
				// isReadyForPullDown keeps a pull from taking over the child's own scrolling.
				if (!mIsBeingDragged && deltaY > mTouchSlop && isReadyForPullDown()) {
					// 开始下拉, 视图不再收到这次触摸
					mIsBeingDragged = true;
					// The start point is reset here, so the slop distance is not added to the
					// header.
					mLastMotionY = ev.getY();
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// The children get a copy of this event as a cancel, which ends their own
					// handling of the gesture.
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				if (mIsBeingDragged) {
					// Finger movement is halved by OFFSET_RADIO, and the height never drops below
					// 0: moving 30 px down adds 15 px, while moving up shrinks the header.
					int height = Math.max(0, mHeaderLayout.getLayoutParams().height + (int) (deltaY / OFFSET_RADIO));
					setHeaderHeight(height);
					mHintText.setText(height >= mHeaderHeight ? R.string.pull_to_refresh_header_hint_ready
							: R.string.pull_to_refresh_header_hint_normal);
					mLastMotionY = ev.getY();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// Reaching the full height on release pins the header open at that height and
					// sets mRefreshing, which blocks further pulls. The listener is optional, so
					// with none set, only an outside call to onPullDownRefreshComplete turns
					// pulling back on.
					if (mHeaderLayout.getLayoutParams().height >= mHeaderHeight) {
						mRefreshing = true;
						setHeaderHeight(mHeaderHeight);
						mHintText.setText(R.string.pull_to_refresh_header_hint_loading);
						if (null != mRefreshListener) mRefreshListener.onPullDownToRefresh(this);
					} else {
						setHeaderHeight(0);
					}
					return true;
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		mHeaderLayout.getLayoutParams().height = height;
		mHeaderLayout.requestLayout();
	}
}
