/*
 * Serves as a list row whose title, image and content children are found by id once inflation
 * finishes. Callers can then put an arbitrary view into the content area and set the title text.
 * The title "__" is a marker for the current location: it shows a localised label in its own
 * colour, and setString also makes the icon visible for it. Calls made before inflation do
 * nothing, because the child references are still null.
 */
package com.zalbezo.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SuggestionCell extends RelativeLayout {
	private static final String TAG = "SuggestionCell";

	private Context context = null;
	private RelativeLayout content = null;
	private ImageView icon = null;
	private TextView title = null;

	public SuggestionCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	/**
	 * Walks the tree depth-first; if an id appears more than once, the last match found wins.
	 */
	private void fillInIds(ViewGroup root) {
		for (int k = 0; k < root.getChildCount(); k++) {

			View child = root.getChildAt(k);

			int typ = 0;

			int viewId = child.getId();

			if (viewId == R.id.title) typ = 2;
			else if (viewId == R.id.image) typ = 3;
			else if (viewId == R.id.content) typ = 1;

			switch (typ) {
			case 1:
				content = (RelativeLayout) child;
				break;

			case 2:
				title = (TextView) child;
				break;
			case 3:
				icon = (ImageView)child;
				break;
			}

			if (child instanceof ViewGroup) {
				fillInIds((ViewGroup)child);
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		fillInIds(this);
	}
	
	/**
	 * Does nothing until inflation has found the content child. The view is detached from any
	 * current parent first, because Android refuses to add a view that already has a parent. It is
	 * then laid out full width with its own height.
	 */
	public SuggestionCell fillContent(View v) {
		
		if (v==null) return this;
		if (content==null) return this;

        if (v.getParent()!=null) ((ViewGroup) v.getParent()).removeView(v);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        content.addView(v, param);

		return this;
	}
	
	public SuggestionCell setString(String text) {
		
		setTitle(text);
		
		if (text.equals("__")) {
			if (icon!=null) icon.setVisibility(View.VISIBLE);
		}else {
			if (icon!=null) icon.setVisibility(View.INVISIBLE);
		}
		
		return this;
	}
	
	/**
	 * A null title is shown as an empty string.
	 */
	public SuggestionCell setTitle(String text) {
		
		if (text==null) text = "";
		
		if (title != null) {

			if (text.equals("__")) {
				title.setText(R.string.current_location);
				title.setTextColor(getResources().getColor(R.color.myLocationColor));
				
			}else {
				title.setText(text);
				title.setTextColor(getResources().getColor(R.color.otherLocationColor));
			}

		}
		
		return this;
	}
	
	/**
	 * Returns the displayed text, so after "__" it gives the localised current-location label, not
	 * "__".
	 */
	public String getTitle() {
		if (title == null) return "";
		return title.getText().toString();
	}
}
