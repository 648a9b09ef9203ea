/*
 * Supplies list rows that pair an icon with a text label, both taken from parallel arrays indexed
 * by row position. Each row is inflated from the layout given at construction and filled through
 * its ivApplogo and tvAppName views.
 */
package com.obvetro.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.afwkawaii.R;

public class AppArrayAdapter extends ArrayAdapter<String>{
	private String[] mStrings;
	private Drawable [] mIcons;
	private LayoutInflater mInflater;
	private int mViewResourceId;
	
	public AppArrayAdapter(Context ctx, int viewResourceId , String[] name, Drawable [] icons) {
		
		super(ctx, viewResourceId, name);
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrings=name;
		mIcons=icons;
		mViewResourceId = viewResourceId;
	}
	public int getCount(){
		return mStrings.length;
	}
	public String getItem(int position){
		return mStrings[position];
	}
	public long getItemId(int position){
		return 0;
	}

public View getView(int position, View convertView, ViewGroup parent) {
	convertView = mInflater.inflate(mViewResourceId,null);
	
	ImageView iv = (ImageView)convertView.findViewById(R.id.ivApplogo);
	// mIcons is indexed by the same position as the names, so it needs at least as many entries as
	// there are names, because getCount counts only the names.
	iv.setImageDrawable(mIcons[position]);
	
	TextView tv = (TextView)convertView.findViewById(R.id.tvAppName);
	tv.setText(mStrings[position]);
	
	return convertView;
	}
}
