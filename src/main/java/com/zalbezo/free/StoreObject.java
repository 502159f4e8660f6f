/*
 * Models one store's listing for a strain, with its name, link, prices for five weights and
 * service flags. Instances are built from either a scraped HTML list item or a JSON record, and
 * both factories return null unless at least one price is found. Both then stamp a synthetic
 * update time derived from the name. Stores are sorted by the dollar value of one weight, passed
 * between Android components as a Parcel, and flattened into a key/value map for storage.
 */
package com.zalbezo.free;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StoreObject  implements Cloneable, Parcelable {
	public static final String TAG = "StoreObject";

	public String name = null;
	public String href = null;
	public String gram = null;
	public String eighth = null;
	public String quarter = null;
	public String half = null;
	public String ounce = null;

    public boolean dispensary = false, recreational = false, delivery = false;
    public Calendar updatedDate = null;
    public String strainType = null, strainName = null;
    /**
     * Prices set by the user, kept apart from the scraped ones; only the map builder reads them.
     */
    public String user_gram = null, user_eighth = null, user_quarter = null, user_half = null, user_ounce = null;

    public String lat = null, lng = null, phone = null, addr = null, distance = null, photo = null;

	public StoreObject() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
	 * together. Location, photo and user prices are not carried and come back null, and
	 * updatedDate is recomputed from the name rather than read.
	 */
	protected StoreObject(Parcel in) {
		name = in.readString();
		href = in.readString();
		gram = in.readString();
		eighth = in.readString();
		quarter = in.readString();
		half = in.readString();
		ounce = in.readString();

        strainType = in.readString();
        strainName = in.readString();

        dispensary = in.readByte() != 0;
        recreational = in.readByte() != 0;
        delivery = in.readByte() != 0;

        generateUpdatedDate();
	}

	/**
	 * Returns null unless the element has non-empty title and href attributes and contains a price
	 * block with at least one recognised weight. Each div's class list is checked for the copy
	 * marker (service flags) or the prices marker; the first match decides the div's role.
	 */
	public static StoreObject createStoreObject(Element li) {
		String name = li.attr("title");
		if (name.isEmpty()) {
			return null;
		}
		String href = li.attr("href");
		if (href.isEmpty()) {
			return null;
		}

		StoreObject obj = new StoreObject();
		obj.name = name; obj.href = href;

		boolean hasPriceInfo = false;

		Elements elements = li.getElementsByTag("div");

		for (Element element : elements) {
			String classes = element.attr("class");
			if (classes.isEmpty()) continue;

			boolean isDispensary = false, isPrices = false;

			String[] cs = TextUtils.split(classes, " ");

			for (int i = 0; i < cs.length; i++) {
				if (cs[i].equals("m-dispensary__copy")) {
					isDispensary = true;
					break;
				}
				if (cs[i].equals("m-dispensary__prices")) {
					isPrices = true;
					break;
				}
			}

			if (isDispensary) { // <div class="m-dispensary__copy">
				Elements lis = element.getElementsByTag("li");
				for (Element tag : lis) {
					// Labels are lower-cased, so "Delivery" and "delivery" both set the flag;
					// other labels are ignored.
					String key = tag.text().toLowerCase();

					if (key.equals("dispensary")) {
						obj.dispensary = true;
					}
					if (key.equals("recreational")) {
						obj.recreational = true;
					}
					if (key.equals("delivery")) {
						obj.delivery = true;
					}
				}
			}

			if (isPrices) { // <div class="m-dispensary__prices">
				// An empty price block rejects the whole store, even if another price block
				// exists. The outer loop keeps its own iterator, so reassigning this variable does
				// not change which divs it visits.
				elements = element.getElementsByTag("div");
				if (elements.size()<=0) {
					return null;
				}

				String key, value;
				boolean nextPriceFound = false;

				for (Element rows : elements) {

					Element keyTag = null, valueTag = null;
					// Spans are taken in document order: the first becomes the label and the
					// second the price, and any later spans are ignored.
					for (Element dataTag : rows.children()) {  // first two spans: weight label and price
						if (!dataTag.tagName().equals("span")) continue;


						if (keyTag==null) {
							keyTag = dataTag;
							continue;
						}

						if (valueTag == null) {
							valueTag = dataTag;
						}
					}

					if (keyTag!=null && valueTag !=null) {
						// the span whose class contains "price" holds the value
						if (keyTag.attr("class").contains("price")) {
							Element tmp = valueTag;
							valueTag = keyTag;
							keyTag = tmp;
						} else if (!valueTag.attr("class").contains("price")) {
							continue;
						}

						key = keyTag.text().toLowerCase();
						value = valueTag.text();

						if (key.isEmpty() || value.isEmpty()) {
							continue;
						}

						// Only these five labels are stored; a row with any other label still
						// leaves nextPriceFound unchanged, so a block of only unknown rows returns
						// null.
						if (key.equals("gram")) {
							obj.gram = value;
							nextPriceFound = true;
							continue;
						}

						if (key.equals("eighth")) {
							obj.eighth = value;
							nextPriceFound = true;
							continue;
						}

						if (key.equals("quarter")) {
							obj.quarter = value;
							nextPriceFound = true;
							continue;
						}

						if (key.equals("half")) {
							obj.half = value;
							nextPriceFound = true;
							continue;
						}

						if (key.equals("ounce")) {
							obj.ounce = value;
							nextPriceFound = true;
							continue;
						}
					}
				}

				if (!nextPriceFound) {
					return null;
				}

				hasPriceInfo = true;
			}
		}

		if (!hasPriceInfo) {
			return null;
		}

        obj.generateUpdatedDate();

		return obj;
	}


    /**
     * Builds a store from a JSON record: title and url are required. A license name containing
     * "delivery" marks only delivery, so the dispensary and recreational checks run only for
     * stores that don't deliver. For example, "Delivery Service" gives delivery=true with both
     * other flags false.
     */
    public static StoreObject createStoreObjectWikileaf(JSONObject obj) {
        String name = obj.optString("title"); if (name==null || name.isEmpty()) return null;
        String href = obj.optString("url");  if (href==null || href.isEmpty()) return null;

        StoreObject r = new StoreObject();
        r.name = name; r.href = href;

        String license_name = obj.optString("license_name"); if (license_name==null) license_name="";
        String sub_title = obj.optString("sub_title"); if (sub_title==null) sub_title = "";
        String store_type = obj.optString("store_type"); if (store_type==null) store_type="";

        license_name = license_name.toLowerCase();
        sub_title = sub_title.toLowerCase();
        store_type = store_type.toLowerCase();

        // Location and contact fields are copied as given; optString yields an empty string, not
        // null, when a key is absent.
        r.lat = obj.optString("lat");
        r.lng = obj.optString("lng");
        r.phone = obj.optString("phone");
        r.addr = obj.optString("address");
        r.distance = obj.optString("distance");
        r.photo = obj.optString("photo");

        if (license_name.contains("delivery")) {
            r.delivery = true;
        } else {
            if (license_name.contains("dispensary")) {
                r.dispensary = true;
            }

            if (store_type.contains("recreational")) {
                r.recreational = true;
            }
        }

        boolean hasPriceInfo = false;

        JSONObject prices = obj.optJSONObject("all_prices");

        // Keys "1" to "5" map to gram through ounce. Zero or negative prices are skipped, and so
        // are null and other non-numeric values, which optDouble reads as NaN.
        if (prices!=null) {
            String price = prices.optString("1");
            if (price!=null && price.length()>0 && prices.optDouble("1")>0) {
                r.gram = price;
                hasPriceInfo = true;
            }

            price = prices.optString("2");
            if (price!=null && price.length()>0 && prices.optDouble("2")>0) {
                r.eighth = price;
                hasPriceInfo = true;
            }

            price = prices.optString("3");
            if (price!=null && price.length()>0 && prices.optDouble("3")>0) {
                r.quarter = price;
                hasPriceInfo = true;
            }

            price = prices.optString("4");
            if (price!=null && price.length()>0 && prices.optDouble("4")>0) {
                r.half = price;
                hasPriceInfo = true;
            }

            price = prices.optString("5");
            if (price!=null && price.length()>0 && prices.optDouble("5")>0) {
                r.ounce = price;
                hasPriceInfo = true;
            }
        }

        if (!hasPriceInfo) return null;

        r.generateUpdatedDate();

        return r;
    }

    @Override
    protected Object clone() {
        StoreObject r = null;
        try {
            r = (StoreObject) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return r;
    }

    /**
     * Orders stores by the numeric price of one weight, ascending. Missing or unparsable prices
     * read as Double.MAX_VALUE and sort last, and equal prices fall back to name order.
     */
    private static class WeightPriceComparator implements Comparator<StoreObject> {
        private int weight = 0;
        public WeightPriceComparator(int weight) {
            this.weight = weight;
        }
        @Override
        public int compare(StoreObject lhs, StoreObject rhs) {
            int ret = lhs.getDollarPrice(weight).compareTo(rhs.getDollarPrice(weight));
            if (ret!=0)
                return ret;

            return lhs.name.compareTo(rhs.name);
        }
    }

    public void setStrain(String strainType, String strainName) {
        this.strainType = strainType;
        this.strainName = strainName;
    }

	/**
	 * Returns a shallow copy, or null if cloning fails.
	 */
	public StoreObject mutableCopy() {
        try {
            return (StoreObject) clone();
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Debug text only; it lists just the gram and half prices among the five weights.
	 */
	public String description() {
		String desc = "store :";
		if (name !=null) desc+=name;

		if (dispensary) desc+=" dispensary";
		if (recreational) desc+=" recreational";
		if (delivery) desc+=" delivery";

		if (gram!=null) desc+=" gram="+gram;
		if (half!=null) desc+=" half="+half;
		if (distance!=null) desc+=" d="+distance;
		if (photo!=null) desc+=" p="+photo;
		return desc;
	}

	/**
	 * Index 0 to 4 selects gram, eighth, quarter, half or ounce, and any other index gives null. A
	 * dollar sign is prefixed only if the text has none anywhere, so "12.5" becomes "$12.5".
	 */
	public String getPrice(int id) {
        String ret = null;

		if (id==0) ret = gram;
		if (id==1) ret = eighth;
		if (id==2) ret = quarter;
		if (id==3) ret = half;
		if (id==4) ret = ounce;

        if (ret==null) return null;

        if (!ret.contains("$")) {
            ret = "$"+ret;
        }

        return ret;
	}

    /**
     * Yields Double.MAX_VALUE for a missing, empty or unparsable price, so such stores sort after
     * all priced ones. For example, "$12.5" is trimmed, loses one leading "$" and parses to 12.5,
     * while "$1,200" fails to parse and gives MAX_VALUE.
     */
    public Double getDollarPrice(int weight) {
        try {
            String price = getPrice(weight);
            if (price==null) return Double.MAX_VALUE;

            price = price.trim();
            if (price.startsWith("$")) price = price.substring(1);

            if (price.isEmpty()) return Double.MAX_VALUE;

            return Double.valueOf(price);

        }catch (Exception e) {
            return Double.MAX_VALUE;
        }
    }


    /**
     * Produces a stable fake update time: the hour is 6 plus the first character's code mod 5, so
     * it stays between 6 and 10. For name "A" (65) the hour is 6; at 09:00 that gives yesterday
     * 06:00, at 15:00 today 06:00. An empty or null name uses 0, giving hour 6.
     */
    public void generateUpdatedDate() {
        Calendar now = MyDate.todayDate();
        int curHour = now.get(Calendar.HOUR_OF_DAY);

        char ch = 0;
        if (name!=null && name.length()>0)
            ch = name.charAt(0);

        int hr = 6 + ((int) ch)%5;

        Calendar pastDate = (Calendar) now.clone();
        // Clearing zeroes minutes, seconds and milliseconds, so only the date and hour set below
        // remain.
        pastDate.clear();

        pastDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
        pastDate.set(Calendar.MONTH, now.get(Calendar.MONTH));
        pastDate.set(Calendar.DATE, now.get(Calendar.DATE));
        pastDate.set(Calendar.HOUR_OF_DAY, 0); // 12:00 AM

        if (curHour < 12) { // before noon the update is dated the previous day
            pastDate.add(Calendar.DATE, -1); // 1 day ago
            pastDate.set(Calendar.HOUR_OF_DAY, hr);

        }else {
            pastDate.set(Calendar.HOUR_OF_DAY, hr);
        }

        updatedDate = pastDate;
    }

    /**
     * Reports whole hours elapsed, truncated. For example, 15:00 with an update at 06:00 gives 9.
     * Fewer than 2 hours, a future date clamped to 0, or no update date all give the one-hour
     * string.
     */
    public String updatedTimeAgo(int checkInterval) {
        Context cxt = AppService.getInstance().getContext();

        Calendar now = MyDate.todayDate();

        long dateDelta = 0;

        if (updatedDate!=null) {
            dateDelta = now.getTimeInMillis() - updatedDate.getTimeInMillis();
            if (dateDelta<0) dateDelta = 0;
            dateDelta /= 1000; // to seconds
            dateDelta /= (60 * 60); // to hours
        }

        if(dateDelta < 2)
            return cxt.getResources().getString(R.string.one_hour_ago);

        return cxt.getResources().getString(R.string.hours_ago, dateDelta);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(href);
		dest.writeString(gram);
		dest.writeString(eighth);
		dest.writeString(quarter);
		dest.writeString(half);
		dest.writeString(ounce);

        dest.writeString(strainType);
        dest.writeString(strainName);

        dest.writeByte((byte) (dispensary ? 1 : 0));
        dest.writeByte((byte) (recreational ? 1 : 0));
        dest.writeByte((byte) (delivery ? 1 : 0));
	}

	public static final Parcelable.Creator<StoreObject> CREATOR = new Parcelable.Creator<StoreObject>() {
		@Override
		public StoreObject createFromParcel(Parcel in) {
			return new StoreObject(in);
		}

		@Override
		public StoreObject[] newArray(int size) {
			return new StoreObject[size];
		}
	};

	/**
	 * Returns a new list holding only stores that have a price for the given weight index,
	 * cheapest first; the input list is left unchanged, and null input returns null.
	 * Collections.sort is stable, so stores tied on both price and name keep their input order.
	 */
	public static List<StoreObject> filterAndSort(List<StoreObject> list, int weight) {
		if (list==null) return null;

        List<StoreObject> ret = new ArrayList<>(list.size());
        for(StoreObject obj: list) {
            if (obj.getPrice(weight)==null) continue;
            ret.add(obj);
        }

        Collections.sort(ret, new WeightPriceComparator(weight));

        return ret;
	}

    /**
     * Returns null unless name, href and both strain fields are set. Flags are stored as 1 only
     * when true and are otherwise absent; prices are stored as text, and user prices go under
     * "u_"-prefixed keys.
     */
    public HashMap<String, Object> firebaseObject() {
        if (name==null || href==null || strainName==null || strainType==null) return null;

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("name", name);
        data.put("href", href);
        data.put("sname", strainName);
        data.put("stype", strainType);

        if (dispensary) data.put("dispensary", 1);
        if (recreational) data.put("recreational", 1);
        if (delivery) data.put("delivery", 1);

        if (gram!=null) data.put("gram", gram);
        if (eighth!=null) data.put("eighth", eighth);
        if (quarter!=null) data.put("quarter", quarter);
        if (half!=null) data.put("half", half);
        if (ounce!=null) data.put("ounce", ounce);

        if (user_gram!=null) data.put("u_gram", user_gram);
        if (user_eighth!=null) data.put("u_eighth", user_eighth);
        if (user_quarter!=null) data.put("u_quarter", user_quarter);
        if (user_half!=null) data.put("u_half", user_half);
        if (user_ounce!=null) data.put("u_ounce", user_ounce);

        return data;
    }
}
