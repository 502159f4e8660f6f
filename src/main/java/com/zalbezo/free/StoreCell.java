/*
 * A list row view that, once inflated, finds its child views by id and then fills them from a
 * StoreObject: title, the price for a chosen weight, the update age, three badge flags, address,
 * distance and a photo loaded with Picasso. Each setter returns the cell for chaining and skips
 * any view the layout lacks, and the getters return "" in that case. fillContent moves an outside
 * view into the content container.
 */
package com.zalbezo.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class StoreCell extends RelativeLayout {
    private static final String TAG = "StoreCell";

    private Context context;

    private RelativeLayout content = null;

    private TextView title = null;
    private TextView addr = null;
    private TextView distance = null;
    private TextView price = null;
    private TextView dispensary = null;
    private TextView recreational = null;
    private TextView delivery = null;
    private TextView timeago = null;
    private ImageView image = null;

    public StoreCell(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        context = ctx;
    }

    /**
     * Walks every descendant depth-first, including the inside of matched groups. When two views
     * share an id, the later one found overwrites the earlier.
     */
    private void fillInIds(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            int viewId = child.getId();
            if (viewId == R.id.title)
                title = (TextView)child;
            else if (viewId == R.id.price)
                price = (TextView)child;
            else if (viewId == R.id.dispensary)
                dispensary = (TextView)child;
            else if (viewId == R.id.recreational)
                recreational = (TextView)child;
            else if (viewId == R.id.delivery)
                delivery = (TextView)child;
            else if (viewId == R.id.timeago)
                timeago = (TextView)child;
            else if (viewId == R.id.address)
                addr = (TextView)child;
            else if (viewId == R.id.distance)
                distance = (TextView)child;
            else if (viewId == R.id.image)
                image = (ImageView)child;
            else if (viewId == R.id.content)
                content = (RelativeLayout)child;

            if (child instanceof ViewGroup)
                fillInIds((ViewGroup)child);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only after inflation, so setters called before this find null fields
        // and change nothing.
        fillInIds(this);
    }

    /**
     * Compares x with the left edge of the price's parent, which getLeft gives in that parent's
     * own parent's coordinates, so x must be in the same frame.
     */
    public boolean onPrice(float x) {
        if (price == null)
            return false;

        View parent = (View)price.getParent();

        return x >= parent.getLeft();
    }

    public StoreCell fillContent(View v) {
        if (v == null)
            return this;

        if (content == null)
            return this;

        // A view can have only one parent, and addView throws if it is still attached, so it is
        // detached first.
        if (v.getParent() != null) {
            ViewGroup g = (ViewGroup)v.getParent();
            g.removeView(v);
        }

        // Resolves to RelativeLayout.LayoutParams, since this class extends RelativeLayout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.addView(v, params);

        return this;
    }

    public StoreCell setStore(StoreObject store, int pricing) {
        setTitle(store.name);
        setPrice(store, pricing);
        setTimeAgo(store, pricing);
        if (dispensary != null)
            dispensary.setVisibility(store.dispensary ? View.VISIBLE : View.INVISIBLE);
        if (recreational != null)
            recreational.setVisibility(store.recreational ? View.VISIBLE : View.INVISIBLE);
        if (delivery != null)
            delivery.setVisibility(store.delivery ? View.VISIBLE : View.INVISIBLE);
        setAddress(store.addr);
        setDistance(store.distance);
        // A missing photo shows the placeholder and cancels any load still pending for this row.
        setPhoto(store.photo, R.mipmap.store_placeholder);
        return this;
    }

    /**
     * A fallback of -1 means no placeholder. With a null url and -1, the current image is left
     * unchanged. An empty url counts as none.
     */
    public StoreCell setPhoto(String url, int fallback) {
        if (image == null)
            return this;

        if (url != null && url.length() > 0) {
            RequestCreator loader = Picasso.get().load(url);
            if (fallback != -1)
                loader.placeholder(fallback);
            loader.into(image);

        } else if (fallback != -1) {
            // A load still pending for the store this row showed before would overwrite it.
            Picasso.get().cancelRequest(image);
            image.setImageResource(fallback);
        }

        return this;
    }

    public StoreCell setTitle(String text) {
        if (text == null)
            text = "";

        if (title != null) {
            title.setText(text);
            title.setTextColor(getResources().getColor(R.color.nameColor));
        }

        return this;
    }

    public String getTitle() {
        if (title == null)
            return "";
        return title.getText().toString();
    }

    public StoreCell setAddress(String text) {
        if (text == null)
            text = "";

        if (addr != null) {
            addr.setText(text);
            addr.setTextColor(getResources().getColor(R.color.addressColor));
        }

        return this;
    }

    public String getAddress() {
        if (addr == null)
            return "";
        return addr.getText().toString();
    }

    public StoreCell setDistance(String text) {
        if (text == null)
            text = "";

        // Example: "2.4" becomes "2.4 mi"; an empty value stays empty and the view is hidden.
        if (text.length() > 0)
            text = text + " mi";

        if (distance != null) {
            distance.setText(text);
            distance.setTextColor(getResources().getColor(R.color.distanceColor));
            distance.setVisibility(text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        return this;
    }

    public String getDistance() {
        if (distance == null)
            return "";
        return distance.getText().toString();
    }

    public StoreCell setTimeAgo(StoreObject store, int pricing) {
        if (timeago != null) {
            // The age text comes from the StoreObject for the selected pricing.
            String text = store.updatedTimeAgo(pricing);
            timeago.setText(text);
            timeago.setTextColor(getResources().getColor(R.color.timeColor));
        }

        return this;
    }

    public StoreCell setPrice(StoreObject store, int pricing) {
        String text = null;
        // pricing: 0 gram, 1 eighth, 2 quarter, 3 half, 4 ounce
        switch (pricing) {
        case 0:
            text = store.gram;
            break;
        case 1:
            text = store.eighth;
            break;
        case 2:
            text = store.quarter;
            break;
        case 3:
            text = store.half;
            break;
        case 4:
            text = store.ounce;
            break;
        }

        // A pricing value outside 0 to 4 leaves text null, so the price view is cleared.
        if (text == null)
            text = "";
        // The dollar sign is added only when missing: "12" becomes "$12", while "$12" stays as is.
        if (text.length() > 0 && !text.contains("$"))
            text = "$" + text;

        if (price != null) {
            price.setText(text);
            price.setTextColor(getResources().getColor(R.color.priceColor));
        }

        return this;
    }

    public String getPrice() {
        if (price == null)
            return "";
        return price.getText().toString();
    }
}
