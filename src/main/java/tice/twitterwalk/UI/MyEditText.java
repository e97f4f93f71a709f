package tice.twitterwalk.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/** The compose and search text box: a MultiAutoCompleteTextView (screen-name completion after '@'). */
public class MyEditText extends MultiAutoCompleteTextView {

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
