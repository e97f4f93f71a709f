package tice.twitterwalk.Utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tokens are screen names after an '@': "hi @ab|" completes "ab". A space ends a token,
 * and a completed name gets a trailing space.
 */
public class AtTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		while (i > 0) {
			char c = text.charAt(i - 1);
			if (c == '@')
				return i;
			if (Character.isWhitespace(c))
				break;
			i--;
		}
		// No '@' before the cursor in this word: an empty token, so nothing is suggested.
		return cursor;
	}

	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();
		while (i < len && !Character.isWhitespace(text.charAt(i)))
			i++;
		return i;
	}

	public CharSequence terminateToken(CharSequence text) {
		int len = text.length();
		if (len > 0 && text.charAt(len - 1) == ' ')
			return text;
		if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned)text, 0, len, Object.class, sp, 0);
			return sp;
		}
		return text + " ";
	}
}
