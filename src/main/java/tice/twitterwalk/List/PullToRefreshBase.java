package tice.twitterwalk.List;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical container around one scrollable view T. A small header TextView tells the user to pull;
 * the subclass decides where the header sits (PullToRefreshListView puts it in the list as its first row).
 * When T is at its top and the user drags down past the header's height, the header shows
 * "Refreshing..." and the OnRefreshListener runs. onRefreshComplete() resets the header.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	static final String TEXT_PULL = "Pull down to refresh";
	static final String TEXT_REFRESHING = "Refreshing...";

	protected final TextView mHeader;
	private final T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;
	private final int mTouchSlop;
	private final int mMinPull;
	private final int mHeaderPad;
	private float mDownX, mDownY;
	private boolean mReadyForPull = false;
	private boolean mPulling = false;
	private boolean mRefreshing = false;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMinPull = (int)(40 * density);
		mHeaderPad = (int)(8 * density);

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setTextSize(12);
		mHeader.setPadding(0, mHeaderPad, 0, mHeaderPad);
		mHeader.setText(TEXT_PULL);

		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Creates T; the base's mHeader is already built and may be attached to it here. */
	protected abstract T createRefreshableView(Context context);

	/** True when T shows its very first row at the top, so a downward drag means "pull". */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mPulling = false;
		resetHeader();
	}

	private void resetHeader() {
		mHeader.setText(mRefreshing ? TEXT_REFRESHING : TEXT_PULL);
		mHeader.setPadding(0, mHeaderPad, 0, mHeaderPad);
	}

	private int pullThreshold() {
		return Math.max(mHeader.getHeight(), mMinPull);
	}

	/** Notes where a gesture starts and whether T is at its top then. */
	private void startGesture(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mReadyForPull = isReadyForPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing)
			return false;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (mReadyForPull && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX))
				mPulling = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing)
			return false;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the down event (e.g. the list is empty there).
			startGesture(ev);
			return mReadyForPull;
		case MotionEvent.ACTION_MOVE:
			if (!mReadyForPull)
				return false;
			float dy = ev.getY() - mDownY;
			if (dy > pullThreshold()) {
				mRefreshing = true;
				mPulling = false;
				resetHeader();
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			} else {
				// Follow the finger a little so the pull is visible.
				mHeader.setPadding(0, mHeaderPad + (int)Math.max(dy, 0) / 2, 0, mHeaderPad);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			mReadyForPull = false;
			resetHeader();
			return true;
		}
		return false;
	}
}
