/*
 * Builds a plate dialog's items as plain TextViews in the plate_items container rather than
 * through a list adapter. showItem clears the container and rebuilds the rows, so it can run again
 * on an orientation change. The background colour is read while items are built, so it must be set
 * before showItem. The click listener is looked up at tap time, so it can be set before or after.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;

/**
 * Fills a plate dialog's item container (plate_items) with one row per title, two titles a row in
 * landscape; a tap sends the title's position.
 */
public class NPPlateAdapter {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final Activity activity;
	private final Dialog dialog;
	private final ArrayList<String> itemList;
	private ItemClickListener itemClickListener;
	private int backgroundColor = Color.TRANSPARENT;

	public NPPlateAdapter(Activity activity, Dialog dialog, ArrayList<String> itemList) {
		this.activity = activity;
		this.dialog = dialog;
		this.itemList = itemList;
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setBackground(int color) {
		this.backgroundColor = color;
	}

	public void showItem(int orientation) {
		LinearLayout container = (LinearLayout) dialog.findViewById(R.id.plate_items);
		// Clears the old rows so a second call doesn't add the items twice.
		container.removeAllViews();

		// For example, five titles in landscape give rows of 2, 2 and 1, and the lone item in the
		// last row fills it.
		int columns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
		LinearLayout row = null;
		for (int i = 0; i < itemList.size(); i++) {
			// A new row starts at every index divisible by columns; index 0 always starts one, so
			// row is set before use.
			if (i % columns == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			TextView item = new TextView(activity);
			item.setText(itemList.get(i));
			item.setTextColor(Color.WHITE);
			item.setBackgroundColor(backgroundColor);
			// Padding and margins are in pixels, so they look smaller on denser screens.
			item.setPadding(24, 24, 24, 24);
			// Copied into a final local so each listener keeps its own position.
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(position);
					}
				}
			});
			// Width 0 with weight 1 splits each row evenly among its items.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(2, 2, 2, 2);
			row.addView(item, params);
		}
	}
}
