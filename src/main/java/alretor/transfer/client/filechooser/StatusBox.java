/*
 * A TextView that collects status messages one per line. When setScrollView links it to its
 * enclosing ScrollView, it can scroll that view to show newly added text.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import app.crypto.AppUtils;

public class StatusBox extends TextView {

	/**
	 * Null until the first append and AppUtils.NEWLINE from then on; it acts as the separator
	 * placed before every later message.
	 */
	private String lastText = null;

	private ScrollView scrollView = null;

	public StatusBox(Context context) {
		super(context);
	}

	public StatusBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void appendText(String text) {
		if (text != null) {
			// Carriage returns are removed and one trailing newline is dropped. Appending "a\r\n"
			// then "b" shows "a", a newline, then "b", with no trailing newline.
			String txt = text.replaceAll("\r", "");
			if (txt.endsWith(AppUtils.NEWLINE)) {
				txt = txt.substring(0, txt.length() - 1);			
			}
			if (lastText == null) {
				append(txt);
				lastText = AppUtils.NEWLINE;
			} else {
				if (!txt.startsWith(lastText)) {
					txt = lastText + txt;
				}
				append(txt);
			}
		}
	}
	
	/**
	 * Takes heights from the scroll view, this view and its text layout before appending, then
	 * adds the layout's growth to this view's old height. For example, with this view 400 high,
	 * the scroll view 300 high and 20 pixels of new text, the target is 420, so it scrolls to 120.
	 * Nothing scrolls while the view has no layout yet, no ScrollView is set, or scrollDown is
	 * false.
	 */
	public void appendAndScroll(String text, boolean scrollDown) {
		Layout layout = getLayout();
		int scrollDelta = 0;
		int prevHeight = 0;
		int viewHeight = 0;
		int newHeight = 0;

		if (layout == null || scrollView == null || !scrollDown) {
			// Do nothing and append text...
		} else {
			// Store current position values before scrolling...
			scrollDelta = scrollView.getScrollY();
			prevHeight = scrollView.getHeight();
			viewHeight = getHeight();
			newHeight = layout.getHeight();
		}
		appendText(text);
		if (layout == null || scrollView == null || !scrollDown) {
			return;
		}
		// Scroll to the end of text by adding the difference of layout
		newHeight = (layout.getHeight() - newHeight);
		newHeight += viewHeight;
		if (newHeight <= prevHeight) {
			// Content fits in the scroll view, stay at the top
			scrollView.scrollTo(0, 0);
		} else if (prevHeight < newHeight || (scrollDelta + prevHeight) >= (viewHeight - getLineHeight())) {
			scrollView.scrollTo(0, newHeight - prevHeight);
		}
	}

	public ScrollView getScrollView() {
		return scrollView;
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

}
