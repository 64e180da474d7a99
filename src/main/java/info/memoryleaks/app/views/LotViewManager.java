/*
 * Builds and fills the swipeable row for one lot. init loads the in-cart and not-in-cart
 * background colors from resources, createLotView inflates a row, and updateView writes a
 * LotClient's text, quantity, category color, in-cart look and edit handler onto it.
 * updateLotIncart can also be called on its own to switch a row's background and strike-through
 * when only the cart state changes.
 */
package info.memoryleaks.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import info.memoryleaks.app.R;
import info.memoryleaks.app.server.types.LotClient;

/**
 * Manager of LotView .xml layout
 * Add or removes paint line in text
 * Also changes background color
 */
public class LotViewManager {

	private static final String TAG = LotViewManager.class.getName();

	/**
	 * Black and white are used until init has loaded the resource colors.
	 */
	private static int colorInCart = Color.BLACK;
	private static int colorNotInCart = Color.WHITE;

	public static void init(Context context) {
		colorInCart = context.getResources().getColor(R.color.incart);
		colorNotInCart = context.getResources().getColor(R.color.notincart);
	}

	public static View createLotView(Activity activity){

		View result = LayoutInflater.from(activity).inflate(R.layout.view_lot_swipable, null);
		// Swipe settings are applied only when the inflated root is a SwipeLayout; any other root
		// is returned unchanged.
		if(result instanceof SwipeLayout) {
			SwipeLayout sl = (SwipeLayout)result;
			sl.setDragEdge(SwipeLayout.DragEdge.Right);
			sl.setShowMode(SwipeLayout.ShowMode.LayDown);
		}
		return result;
	}

	public static void updateView(View view, LotClient lotClient, View.OnClickListener editButtonListener) {
		// Closes any open swipe without animation before the row is filled with this lot.
		if(view instanceof SwipeLayout) {
			((SwipeLayout)view).close(false, true);
		}

		((TextView) view.findViewById(R.id.view_lot_text)).setText(lotClient.serverLot.getText());
		TextView count = (TextView) view.findViewById(R.id.view_lot_text_measurment);
		// A count of zero shows empty text, leaving out the measure as well.
		if (lotClient.serverLot.getCount() != 0) {
			float countValue = lotClient.serverLot.getCount();
			// A fractional count is shown with two significant digits, so 1.5 with measure kg
			// gives "1.5 kg"; a whole value such as 3.0 is cast and shown as "3 kg".
			if (countValue -  Math.floor(countValue) != 0) {
				count.setText(String.format("%.2g %s", countValue, lotClient.serverLot.getMeasure()));
			} else {
				count.setText(String.format("%d %s", (int)countValue, lotClient.serverLot.getMeasure()));
			}
		} else {
			count.setText("");
		}

		int [] colors = view.getContext().getResources().getIntArray(R.array.category_colors);
		int type = lotClient.serverLot.getType();
		View categoryColor = view.findViewById(R.id.view_lot_category_color);
		// A type outside the color array falls back to the first color; with five colors, type 7
		// or -1 both use colors[0].
		if(type < 0 || type >= colors.length){
			categoryColor.setBackgroundColor(colors[0]);
		} else {
			categoryColor.setBackgroundColor(colors[type]);
		}
		updateLotIncart(view, lotClient.serverLot.getInCart());
		View bEdit = view.findViewById(R.id.view_lot_button_edit);
		bEdit.setOnClickListener(editButtonListener);
	}

	public static void updateLotIncart(View view, boolean incart) {
		View lotView = view.findViewById(R.id.view_lot_main);
		lotView.setBackgroundColor(incart ? colorInCart : colorNotInCart);
		TextView text = (TextView) lotView.findViewById(R.id.view_lot_text);
		TextView measure = (TextView) lotView.findViewById(R.id.view_lot_text_measurment);
		text.setPaintFlags(updatePaintFlags(text.getPaintFlags(), incart));
		measure.setPaintFlags(updatePaintFlags(measure.getPaintFlags(), incart));
	}

	/**
	 * Sets the strike-through bit when in cart and clears it otherwise, leaving all other paint
	 * flags as they were.
	 */
	private static int updatePaintFlags(int currentFlags, boolean incart) {
		return incart ? currentFlags | Paint.STRIKE_THRU_TEXT_FLAG : currentFlags & ~Paint.STRIKE_THRU_TEXT_FLAG;
	}
}
