/*
 * A listener cannot travel in an Intent, so show parks it in a static field and starts the
 * activity with the title, subtitle, labels, checked index and type as extras. onCreate copies the
 * parked listener into the instance, and a row tap calls it with the row's position before
 * finishing. Only the most recent show call's listener is kept: a second show before the first
 * screen is created replaces the first listener.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolia.launcher.iphonex.R;

/**
 * A one-choice list. The checked row is marked; a tap reports the row to the listener handed to
 * show() and closes. Type 1 shows each label (a colour) as a swatch.
 */
public class SingleSelectActivity extends Activity {

	public interface OnItemSelectedListener {
		void onItemSelected(int row);
	}

	/**
	 * Set by show and read in onCreate. Both run on the main thread, so the copy happens before
	 * the next show call can change it.
	 */
	private static OnItemSelectedListener pendingListener;
	private OnItemSelectedListener listener;

	public static void show(Context ctx, String title, String subtitle, String[] labels, int checked, int type,
			OnItemSelectedListener l) {
		pendingListener = l;
		ctx.startActivity(new Intent(ctx, SingleSelectActivity.class).putExtra("title", title)
				.putExtra("subtitle", subtitle).putExtra("labels", labels).putExtra("checked", checked)
				.putExtra("type", type));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_select);
		// Copied at creation, so a later show call for another screen does not change which
		// listener this screen calls.
		listener = pendingListener;
		final Intent in = getIntent();
		// Defaults to 0, so without the extra the first row is marked as checked.
		final int checked = in.getIntExtra("checked", 0);
		final boolean swatch = in.getIntExtra("type", 0) == 1;
		((TextView) findViewById(R.id.select_title)).setText(in.getStringExtra("title"));
		TextView subtitle = findViewById(R.id.select_subtitle);
		subtitle.setText(in.getStringExtra("subtitle"));
		// Hidden only when the extra is null; an empty string still leaves the subtitle view
		// visible, showing no text.
		subtitle.setVisibility(in.getStringExtra("subtitle") == null ? View.GONE : View.VISIBLE);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = findViewById(R.id.select_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.single_select_item, R.id.select_label,
				in.getStringArrayExtra("labels")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView may hand back a recycled row and sets its label text, so the
				// visibility, colour and check mark below are reapplied on every call.
				View row = super.getView(position, convertView, parent);
				View color = row.findViewById(R.id.select_swatch);
				color.setVisibility(swatch ? View.VISIBLE : View.GONE);
				row.findViewById(R.id.select_label).setVisibility(swatch ? View.GONE : View.VISIBLE);
				if (swatch) {
					// In swatch mode each label must be a colour string that Color.parseColor
					// accepts, such as "#FF0000" or "red"; any other string throws
					// IllegalArgumentException.
					color.setBackgroundColor(Color.parseColor(getItem(position)));
				}
				((ImageView) row.findViewById(R.id.select_check)).setImageResource(
						position == checked ? R.drawable.select_checked : R.drawable.select_unchecked);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a listener the tap only closes the screen.
				if (listener != null) {
					listener.onItemSelected(position);
				}
				finish();
			}
		});
	}
}
