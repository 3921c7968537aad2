/*
 * Builds the rows of a fixed menu list: row 3 shows its label with the current AppState title as a
 * value, and every other row shows its label with an icon chosen by position.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuAdapter extends ArrayAdapter {

	private final Context context;
	private final String[] items;

	/**
	 * values supplies both the adapter's item count and the labels that getView reads by index.
	 */
	public MenuAdapter(Activity context, String[] values) {
		super(context, LayoutIds.layoutItem, values);
		this.context = context;
		items = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		// Row with label and value.
		if(position == 3){
			
			// Each call inflates a new row rather than reusing convertView; the value is read from
			// AppState.title on every call, so the row shows the title current when it is drawn.
			rowView = inflater.inflate(LayoutIds.layoutValueItem, parent, false);
			TextView label = (TextView) rowView.findViewById(ViewIds.labelText);
			TextView value = (TextView) rowView.findViewById(ViewIds.valueText);
			label.setText(items[position]);
			value.setText(AppState.getInstance().title);
			
		// Row with label and icon.
		}else{

			rowView = inflater.inflate(LayoutIds.layoutItem, parent, false);
			TextView lblView = (TextView) rowView.findViewById(ViewIds.labelText);
			ImageView imgView = (ImageView) rowView.findViewById(ViewIds.iconImage);
			lblView.setText(items[position]);
			// Positions 0 to 2 and 4 to 6 get an icon; for example, position 4 gets fifthItemIcon.
			// A position above 6 keeps whatever image the layout defines.
			switch(position){
				case 0: imgView.setImageResource(IconIds.firstItemIcon); break;
				case 1: imgView.setImageResource(IconIds.secondItemIcon); break;
				case 2: imgView.setImageResource(IconIds.thirdItemIcon); break;
				case 4: imgView.setImageResource(IconIds.fifthItemIcon); break;
				case 5: imgView.setImageResource(IconIds.sixthItemIcon); break;
				case 6: imgView.setImageResource(IconIds.seventhItemIcon); break;
			}
		}	
		return rowView;
	}
}
