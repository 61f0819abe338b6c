/*
 * Shows each fitness choice as a row with an icon, a name and a MET value, both in the closed view
 * and in the dropdown. Each value string is an index into the Config fitness arrays.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ManualAddAdaptor extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private ArrayList<String> values;

    public ManualAddAdaptor(Context context, ArrayList<String> values) {

        super(context, R.layout.manualadd_arrayadaptor, values);

        this.values = values;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, whether or not convertView is given.
        View rowView = inflater.inflate(R.layout.manualadd_arrayadaptor, parent, false);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        TextView fitness = (TextView) rowView.findViewById(R.id.label);
        TextView record = (TextView) rowView.findViewById(R.id.date);
        
        // Values must be numeric strings within the Config arrays' range. For "2" the row shows
        // FITNESS_IMG[2], FITNESS_NAME[2] and FITNESS_MET_STRING[2] followed by " MET".
        int loc = Integer.parseInt(values.get(position));
        
        imageView.setImageResource(Config.FITNESS_IMG[loc]);
        fitness.setText(Config.FITNESS_NAME[loc]);
        record.setText(Config.FITNESS_MET_STRING[loc]+" MET");
        
        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	return getCustomView(position, convertView, parent);
    }
}
