/*
 * Shows one news item as a row with its headline, source and relative time, plus an optional extra
 * view in a content container. After inflation, `fillInIds` walks the child tree and keeps
 * references to the views with the known ids. `setNews` and `fillContent` then use those
 * references and skip any that were not found. Both return the cell itself, so calls can be
 * chained.
 */
package com.zalbezo.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

@SuppressWarnings("unused")
public class NewsCell extends RelativeLayout {
	private static final String TAG = "NewsCell";
	
	private Context context;
	private RelativeLayout content = null;
	private TextView headline = null;
	private TextView source = null;
	private TextView time = null;
	
	public NewsCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
    /**
     * Depth-first over every descendant, including the matched content layout. If two views share
     * an id, the last one visited wins.
     */
    private void fillInIds(ViewGroup viewGroup) {
        for (int cellIndex = 0; cellIndex < viewGroup.getChildCount(); ++cellIndex) {
            View child = viewGroup.getChildAt(cellIndex);
            int id = child.getId();
            
            if (id == R.id.headline)
            	headline = (TextView)child;
            else if (id == R.id.source)
            	source = (TextView)child;
            else if (id == R.id.time)
            	time = (TextView)child;
            else if (id == R.id.content)
            	content = (RelativeLayout)child;
            	
            if (child instanceof ViewGroup)
                this.fillInIds((ViewGroup)child);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after `super.onFinishInflate` so the inflated children already exist when they are
        // looked up.
        this.fillInIds(this);
    }


	/**
	 * Returns without change when the view is null or no content container was found. Each call
	 * appends one more child.
	 */
	public NewsCell fillContent(View view) {
		if (view == null ||
			this.content == null)
			return this;
		
		// Detach the view from its previous parent.
		if (view.getParent() != null)
			((ViewGroup)view.getParent()).removeView(view);

		RelativeLayout.LayoutParams lp =
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.content.addView(view, lp);
		return this;
	}

	public NewsCell setNews(HashMap<String, String> news) {
		// A missing key becomes an empty string, so the field is cleared rather than keeping
		// earlier text.
		String title = news.get("headline");
		if (title == null)
			title = "";
		if (headline != null) {
			headline.setText(title);
            headline.setTextColor(getResources().getColor(R.color.headlineColor));
        }
		
		String source_name = news.get("source");
		if (source_name == null)
			source_name = "";
		if (source != null) {
            source.setText(source_name);
            source.setTextColor(getResources().getColor(R.color.sourceColor));
        }
		
		String s = news.get("time");
		String time_ago = "";
		if (s != null) {
            // A present time string is turned into relative text by `Utils.timeAgo`, and a missing
            // one leaves the field empty.
            time_ago = Utils.timeAgo(s);
        }
		if (time != null) {
            time.setText(time_ago);
            time.setTextColor(getResources().getColor(R.color.timeNewsColor));
        }
		
		return this;
	}

}
