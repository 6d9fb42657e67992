/*
 * A ListView whose header row starts a refresh when it is pulled down past its own height and
 * released, or when it is tapped. dispatchTouchEvent moves mRefreshState between four states,
 * stretching the header's top padding during a pull. prepareForRefresh shows the spinner and
 * enters REFRESHING, and onRefresh notifies the listener. The owner must call onRefreshComplete
 * when loading ends; until then the state stays REFRESHING and further pulls and taps are ignored.
 * Item clicks are reported with header rows subtracted.
 */
package com.dalberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalberen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表：头部下拉超过其高度后松开，或点击头部，即刷新
 */
public class PullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	/**
	 * One of the four state constants; starts, and returns after each reset, at TAP_TO_REFRESH.
	 */
	private int mRefreshState = TAP_TO_REFRESH;
	/**
	 * Measured again on every ACTION_DOWN, because the header has no height until it has been laid
	 * out.
	 */
	private int mRefreshViewHeight;
	/**
	 * The padding from the layout, restored whenever the header is reset.
	 */
	private int mRefreshOriginalTopPadding;
	private float mDownY;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap during a running refresh is ignored, so the listener is not called twice.
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		// Adding the header in the constructor places it before any adapter is set, as older
		// ListView versions require. The null data and false make it unselectable.
		addHeaderView(mRefreshView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/** 列表项的位置不计头部，与数据的下标一致 */
	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With one header, the first data row arrives as position 1 and is passed on as 0.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mRefreshViewHeight = mRefreshView.getHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			// The drag is halved so the header moves at half the finger's speed; a move of 301.6
			// px gives (301)/2 = 150 px.
			int pulled = (int) (event.getY() - mDownY) / 2;
			// Stretching happens only when not refreshing, with the list scrolled to its top and
			// the finger below its starting point.
			if (mRefreshState != REFRESHING && getFirstVisiblePosition() == 0 && pulled > 0) {
				mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding + pulled,
						mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
				// For example, with a 100 px header a 250 px drag gives pulled 125, which is over
				// 100, so releasing will refresh.
				boolean release = pulled > mRefreshViewHeight;
				mRefreshState = release ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
				mRefreshViewText.setText(release ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release while REFRESHING or TAP_TO_REFRESH changes nothing; a short pull snaps the
			// header back.
			if (mRefreshState == RELEASE_TO_REFRESH) {
				prepareForRefresh();
				onRefresh();
			} else if (mRefreshState == PULL_TO_REFRESH) {
				resetHeader();
			}
			break;
		}
		// Every event is still passed on, so normal scrolling and clicks keep working during a
		// pull.
		return super.dispatchTouchEvent(event);
	}

	/** 头部显示正在刷新 */
	public void prepareForRefresh() {
		resetHeaderPadding();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		// Set last, so touches and taps are ignored from this point until onRefreshComplete.
		mRefreshState = REFRESHING;
	}

	public void onRefresh() {
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh();
	}

	/** 刷新完成：头部复原，列表有数据时把头部滚出视野 */
	public void onRefreshComplete() {
		resetHeader();
		// The time is formatted as month-day hour:minute, for example 05-21 14:03.
		mRefreshViewLastUpdated.setText("更新于：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
	}

	private void resetHeader() {
		mRefreshState = TAP_TO_REFRESH;
		resetHeaderPadding();
		mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
		// Only when data rows exist beyond headers and footers does it select the first data row,
		// which scrolls the header out of view.
		if (getCount() > getHeaderViewsCount() + getFooterViewsCount())
			setSelection(getHeaderViewsCount());
	}

	private void resetHeaderPadding() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}
}
