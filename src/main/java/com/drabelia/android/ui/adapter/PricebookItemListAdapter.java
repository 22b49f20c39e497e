/*
 * Displays price book rows from a cursor, each with a description, a code and a price formatted in
 * one fixed currency. setFilterText turns the search text into a list of literal regex terms.
 * bindView passes those terms to Util.highlightMatches for both the description and the code, then
 * renders the tagged result with Html.fromHtml. filterText stays null until setFilterText is first
 * called.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.regex.Pattern;

import com.drabelia.android.R;
import com.drabelia.android.util.Util;

public class PricebookItemListAdapter extends CursorAdapter {	
    private LayoutInflater inflater = null;
    private final float density;
    private final Context context;
	/**
	 * Currency code applied to every row's price.
	 */
	private final String currency;

    public PricebookItemListAdapter(Context context, Cursor cursor, String defaultCurrency) {
        // The last argument is autoRequery = false, so the adapter does not requery the cursor
        // when its content changes.
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        currency = defaultCurrency;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) { 
    	View view = inflater.inflate(R.layout.pricebook_list_item, parent, false);
        return view;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	TextView nameLabel = (TextView) view.findViewById(R.id.pricebook_item_name);
    	TextView codeLabel = (TextView) view.findViewById(R.id.pricebook_item_code);
    	TextView priceLabel = (TextView) view.findViewById(R.id.pricebook_item_price);
    	
    	// The cursor must provide columns named description, code and price; getColumnIndex gives
    	// -1 for a missing one.
    	String description = cursor.getString(cursor.getColumnIndex("description"));
    	String code = cursor.getString(cursor.getColumnIndex("code"));
    	Double price = cursor.getDouble(cursor.getColumnIndex("price"));    	
    	
    	if (description != null) {
        	// Wraps every case-insensitive match of any term in bold/underline tags, keeping the
        	// text's own casing. For example, terms "pipe" and "10" turn "Pipe 10mm" into
        	// "<b><u>Pipe</u></b> <b><u>10</u></b>mm".
        	description = Util.highlightMatches(description, filterText);
    	}
    	if (code != null) {
        	code = Util.highlightMatches(code, filterText);
    	}
    	
    	// A null field is shown as empty text instead of being passed to Html.fromHtml.
    	Spanned descriptionSpanned = Html.fromHtml(description != null ? description : "");
    	Spanned codeSpanned = Html.fromHtml(code != null ? code : "");
    	
    	nameLabel.setText(descriptionSpanned);
    	codeLabel.setText(codeSpanned);
    	priceLabel.setText(Util.formatCurrency(currency, price));
    }
    
	public void setFilterText(CharSequence constraint) {
		if (constraint == null) {
			// A null constraint yields no terms at all.
			this.filterText = new String[0];
		}
		else {
			// Splits the text on single spaces, for example "pipe 10" into "pipe" and "10";
			// consecutive spaces produce empty terms.
			this.filterText = TextUtils.split(String.valueOf(constraint), " ");
			for (int i = 0; i < this.filterText.length; ++i) {
				// Quoting makes each term match literally, so "1.5" matches only "1.5" and not
				// "125".
				filterText[i] = Pattern.quote(filterText[i]);
			}
		}
	}
    
    @Override
    public void changeCursor(Cursor cursor) {
       super.changeCursor(cursor);
    }
    
	/**
	 * Regex-quoted search terms from setFilterText; null before the first call.
	 */
	private String[] filterText = null;
}
