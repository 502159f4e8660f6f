/*
 * Shows a listed item's prices for up to five weights (gram, eighth, quarter, half, ounce) and
 * lets the user either confirm each price or type a different one, then submits the result after a
 * dialog. onCreate collects the table's TableRow children into rows: row 0 holds the name, rows
 * 2w+1 and 2w+2 hold the label and the edit/confirm row for weight index w, and row 11 holds the
 * submit button. The confirm-button listener and the shared text watcher map a view back to its
 * weight index and call clickConfirm or textChangedInRow, which update confirmed and userPrices
 * and then refresh that row and the submit state. On agreement, the choices copied into the item's
 * user_ fields are posted through AppService and the activity closes.
 */
package com.zalbezo.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ReportActivity extends AppCompatActivity {

    private static final String TAG = "ReportActivity";

    /**
     * Item received in the launching intent; submitPrice writes the user's answers back into it
     * before posting.
     */
    private StoreObject price = null;
    /**
     * Number of TableRow children found in the layout; rows has room for 12, matching the fixed
     * indexes 0 to 11 used below.
     */
    private int row_count = 0;
    private TableRow[] rows = new TableRow[12];
    /**
     * weights lists, in display order, the weight indexes whose price is non-null, so the text
     * watcher only searches rows that are shown.
     */
    private int weight_count = 0;
    private int[] weights = new int[5];
    /**
     * For each weight, at most one of confirmed[w] and userPrices[w] is in effect: confirming
     * clears the typed price, and typing clears the confirmation.
     */
    private boolean[] confirmed = new boolean[5];
    private String[] userPrices = new String[5];
    /**
     * Count of weights that are confirmed or have a typed price; any value above zero enables both
     * submit controls.
     */
    private int confirm_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        Bundle b = i.getExtras();
        price = b.getParcelable("Price");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.report_title);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        for (int k = 0; k < 5; k++) {
            confirmed[k] = false;
            userPrices[k] = null;
        }
        // Non-TableRow children are skipped, so rows indexes count table rows only.
        TableLayout table = (TableLayout) findViewById(R.id.table);
        for (int k = 0; k < table.getChildCount(); k++) {
            View view = table.getChildAt(k);
            if (view instanceof TableRow) {
                rows[row_count] = (TableRow) view;
                row_count += 1;
            }
        }

        TextView tv = (TextView) rows[0].getChildAt(0);
        tv.setText(price.name);

        // Weight indexes 0 to 4 line up with the confirmed, userPrices and user_ slots used in
        // submitPrice.
        setRow(0, price.gram);
        setRow(1, price.eighth);
        setRow(2, price.quarter);
        setRow(3, price.half);
        setRow(4, price.ounce);

        if (rows[11] != null) {
            Button button = (Button) rows[11].getChildAt(0);
            button.setOnClickListener(mSubmitListener);
        }

        // Sets the submit button's initial state, which is disabled because nothing is confirmed
        // or typed yet.
        updateSubmit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed. Just close this activity.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        MenuItem item = menu.findItem(R.id.menu_submit);
        // Reads confirm_count, which is why updateSubmit calls invalidateOptionsMenu when that
        // count moves to or from zero.
        item.setEnabled(confirm_count > 0);
        return true;
    }

    @Override
    public void onStart() { super.onStart(); }
    @Override
    public void onPause() { super.onPause(); }
    @Override
    public void onResume() { super.onResume(); }
    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submit from the action bar; other items go to the default handling.
        int id = item.getItemId();

        if (id == R.id.menu_submit) {
            Log.i(TAG, "Submit selected");
            submitPrice();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateSubmit() {
        boolean old_state = false;
        int tmp = 0;

        for (int k = 0; k < 5; k++) {
            if (confirmed[k]) {
                tmp += 1;
            } else if (userPrices[k] != null) {
                tmp += 1;
            }
        }

        // The menu only needs rebuilding when the count crosses zero, because only then does the
        // enabled state change; for example 0→1 or 1→0 triggers it, while 1→2 does not.
        if ((confirm_count == 0 && tmp != 0) || (confirm_count != 0 && tmp == 0)) {
            old_state = true;
        }

        confirm_count = tmp;

        if (rows[11] != null) {
            Button button = (Button) rows[11].getChildAt(0);
            button.setEnabled(confirm_count > 0);
        }

        if (old_state) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Syncs one edit row with the state: the button icon shows a checkmark when confirmed, and the
     * EditText is rewritten only when its text differs from userPrices[weight].
     */
    private void updateEditRow(int weight) {
        EditText et = (EditText) rows[2 * weight + 2].getChildAt(0);
        Button button = (Button) rows[2 * weight + 2].getChildAt(1);
        Drawable drawable = null;
        boolean editable = false;

        if (confirmed[weight]) {
            Log.d(TAG, "set row " + weight + " to checkmark");
            Resources res = getResources();
            drawable = res.getDrawable(R.drawable.ic_checkmark);
        } else {
            Log.d(TAG, "set row " + weight + " to empty");
            Resources res = getResources();
            drawable = res.getDrawable(R.drawable.ic_empty);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        button.invalidate();

        // For example, after confirming a row where "12" was typed, userPrices is null while the
        // text is non-empty, so the field is cleared.
        String tmp = et.getText().toString();
        if (userPrices[weight] == null) {
            editable = (tmp.length() > 0);
        } else {
            editable = !tmp.equals(userPrices[weight]);
        }
        if (editable) {
            // Detaching the watcher stops setText from re-entering textChangedInRow through
            // afterTextChanged.
            et.removeTextChangedListener(filterTextWatcher);
            if (userPrices[weight] != null) {
                et.setText(userPrices[weight]);
            } else {
                et.setText("");
            }
            et.addTextChangedListener(filterTextWatcher);
        }
    }

    /**
     * A null price hides both rows of that weight and leaves it out of weights; otherwise the
     * label, the confirm button text and the filtered EditText are set up.
     */
    private void setRow(int weight, String price_str) {
        String[] names = getResources().getStringArray(R.array.weights);
        String title = getResources().getString(R.string.confirm_button);
        if (price_str != null) {
            weights[weight_count++] = weight;

            // Adds the currency sign when it is missing, so a price of "10" shows as "$10".
            if (!price_str.contains("$")) {
                price_str = "$" + price_str;
            }

            TextView tv = (TextView) rows[2 * weight + 1].getChildAt(0);
            tv.setText(price.strainName + " - " + names[weight]);

            Button button = (Button) rows[2 * weight + 2].getChildAt(1);
            button.setText(title + " " + price_str);
            button.setOnClickListener(mClickListener);

            EditText et = (EditText) rows[2 * weight + 2].getChildAt(0);
            et.setFilters(new InputFilter[] { new MoneyValueFilter() });
            et.addTextChangedListener(filterTextWatcher);
            updateEditRow(weight);
        } else {
            rows[2 * weight + 1].setVisibility(View.GONE);
            rows[2 * weight + 2].setVisibility(View.GONE);
        }
    }

    /**
     * Toggles confirmation; confirming also drops any typed price, so the refresh below clears the
     * field.
     */
    private void clickConfirm(int weight) {
        hideKeyboard();
        if (confirmed[weight]) {
            confirmed[weight] = false;
        } else {
            confirmed[weight] = true;
            userPrices[weight] = null;
        }
        updateEditRow(weight);
        updateSubmit();
    }

    /**
     * Called for each text change in a row's EditText: typing withdraws a confirmation, and an
     * empty field counts as no price.
     */
    private void textChangedInRow(int weight) {
        EditText et = (EditText) rows[2 * weight + 2].getChildAt(0);
        if (confirmed[weight]) {
            confirmed[weight] = false;
        }
        String str = et.getText().toString();
        userPrices[weight] = (str.length() > 0) ? str : null;
        updateEditRow(weight);
        updateSubmit();
    }

    private void submitPrice() {
        hideKeyboard();

        // A confirmed weight reports the listed price; an unconfirmed one reports the typed value,
        // or null if nothing was typed.
        price.user_gram = (confirmed[0]) ? price.gram : userPrices[0];
        price.user_eighth = (confirmed[1]) ? price.eighth : userPrices[1];
        price.user_quarter = (confirmed[2]) ? price.quarter : userPrices[2];
        price.user_half = (confirmed[3]) ? price.half : userPrices[3];
        price.user_ounce = (confirmed[4]) ? price.ounce : userPrices[4];

        showPopup();
    }

    private void showPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.confirm_title);

        String warning = getResources().getString(R.string.confirm_msg);
        String app = getResources().getString(R.string.app_name);
        // Substitutes the app's display name for the literal placeholder app_name in the message
        // text.
        warning = warning.replace("app_name", app);
        alertDialogBuilder.setMessage(warning);

        alertDialogBuilder.setPositiveButton(R.string.confirm_agree,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Posting happens only on agreement; cancelling or touching outside
                        // dismisses the dialog and leaves the activity open with its choices.
                        postPrice();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.confirm_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Just cancel dialog
                    }
                });

        // Showing Alert Message
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void postPrice() {
        AppService.getInstance().postFirebasePrice(price);
        finish();
    }

    // Keyboard

    /**
     * Hides the soft keyboard
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch down outside the focused EditText's visible screen area, focus is cleared and
        // the keyboard hidden; the event is still dispatched normally afterwards.
        if (AppConfig.report_hide_keyboard_on_outside_touch && event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    view.clearFocus();
                    hideKeyboard();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Listener

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirm button sits in edit row 2w+2, so its parent's position k gives the
            // weight by integer division: k = 6 gives (6 - 1) / 2 = 2.
            TableRow tr = (TableRow) v.getParent();
            for (int k = 0; k < row_count; k++) {
                if (tr == rows[k]) {
                    int weight = (k - 1) / 2;
                    if (weight >= 0 && weight <= 4) {
                        clickConfirm(weight);
                    }
                }
            }
        }
    };

    private View.OnClickListener mSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitPrice();
        }
    };

    /**
     * One watcher is shared by every price field; afterTextChanged finds the row by comparing the
     * changed Editable with each shown EditText's own Editable by identity.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            for (int k = 0; k < weight_count; k++) {
                int weight = weights[k];
                EditText et = (EditText) rows[2 * weight + 2].getChildAt(0);
                if (s == et.getEditableText()) {
                    textChangedInRow(weight);
                    break;
                }
            }
        }
    };
}
