/*
 * Inflates swipeable rows for lotlists that drag from the left edge, and setViewValues binds a
 * row's name, a click listener on its share button and a touch listener on its front view. The row
 * layout must contain the lotlist text view.
 */
package info.memoryleaks.app.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import info.memoryleaks.app.R;

/**
 * View manager class for Lotlist view layout
 */

public class LotlistViewManager {

	public static View create(Activity activity) {
		View result = LayoutInflater.from(activity).inflate(R.layout.view_lotlist_swipable, null);
		if(result instanceof SwipeLayout) {
			SwipeLayout sl = (SwipeLayout)result;
			sl.setDragEdge(SwipeLayout.DragEdge.Left);
		}
		return result;
	}

	public static void setViewValues(View view, String name, View.OnClickListener shareClickListener, View.OnTouchListener lotlistClickListener) {
		TextView tw = (TextView) view.findViewById(R.id.view_lotlist_text);
		view.findViewById(R.id.view_lotlist_share).setOnClickListener(shareClickListener);
		// When the text view is missing, IllegalArgumentException is thrown, but only after the
		// share listener has already been attached.
		if (tw != null) {
			tw.setText(name);
			view.findViewById(R.id.view_lotlist_swipable_front).setOnTouchListener(lotlistClickListener);

		} else throw new IllegalArgumentException("View must contain view_lotlist_text");
	}
}
