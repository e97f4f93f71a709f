package tice.twitterwalk.UI;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup bar of ActionItems shown under (or, without room, over) an anchor view. Built in code:
 * a horizontally scrolling row of TextViews, each with its icon above its title.
 * A click calls the listener with the item's position and action id, then closes the bar.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final LinearLayout mTrack;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.HORIZONTAL);
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.addView(mTrack);

		mWindow = new PopupWindow(context);
		mWindow.setContentView(scroller);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is what lets touches outside the bar close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xEE303030));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		final int pos = mTrack.getChildCount();
		final int actionId = action.getActionId();

		int pad = (int)(8 * mContext.getResources().getDisplayMetrics().density);
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(0xFFFFFFFF);
		item.setTextSize(12);
		item.setGravity(Gravity.CENTER);
		item.setPadding(pad, pad, pad, pad);
		item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		item.setClickable(true);
		item.setFocusable(true);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, pos, actionId);
				dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (mWindow.isShowing())
			mWindow.dismiss();
	}
}
