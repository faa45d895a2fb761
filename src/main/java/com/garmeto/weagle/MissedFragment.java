/*
 * Lists missed calls from static lists that CallRecords holds, showing name, number and date in
 * each row. No copies are made, so the adapter reads those shared lists directly. Rows are read
 * from the end of the lists, so the last-added call appears at the top.
 */
package com.garmeto.weagle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeto.weagleapp.R;

import java.util.ArrayList;

public class MissedFragment extends Fragment {
	private ListView mListview;
	private ArrayList<String> missednumber_list;
	private ArrayList<String> missedname_list;
	private ArrayList<String> misseddate_list;
	private View view;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment is not being placed in a layout, so no view is
		// inflated.
		if (container == null) {
			return null;
		}
		
		view = inflater.inflate(R.layout.call_details, container, false);
		// These share CallRecords' lists rather than copying them.
		missednumber_list = CallRecords.missednumber_list;
		missedname_list = CallRecords.missedname_list;
		misseddate_list = CallRecords.misseddate_list;
		mListview = (ListView) view.findViewById(R.id.mylist);
		mListview.setAdapter(new mCustomList());
		return view;
	}

	public class mCustomList extends BaseAdapter {

		public int getCount() {

			// The count comes from the number list while the indexes come from the name list's
			// size, so all three lists must be the same length.
			return missednumber_list.size();
		}

		public Object getItem(int position) {
			return missednumber_list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				LayoutInflater mLayoutinflater = getActivity().getLayoutInflater();
				row = mLayoutinflater.inflate(R.layout.custom_row_call, parent,
						false);
			} else {
				row = convertView;
			}

			TextView textView_row1 = (TextView) row.findViewById(R.id.textrow1);
			TextView textView_row2 = (TextView) row.findViewById(R.id.textrow2);
			TextView textView_row3 = (TextView) row.findViewById(R.id.textrow3);

			/* newest missed call first */
			textView_row1.setText(missedname_list.get(missedname_list.size()
					- position - 1));
			// With three entries, position 0 reads index 2 and position 2 reads index 0, so every
			// row draws from the same index across all three lists.
			textView_row2.setText(missednumber_list
					.get(missedname_list.size() - position - 1));
			textView_row3.setText(misseddate_list.get(missedname_list.size()
					- position - 1));

			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

				}
			});

			return row;
		}
	}

}
