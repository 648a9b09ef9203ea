/*
 * Builds the pages of an offers pager, one per entry of the offers_array resource. Position 0
 * shows an info layout, position 1 shows a features layout that reports which of four levels are
 * unlocked from the boolean preferences level1 to level4, and other positions show an empty View.
 * Because getItemPosition reports every page as gone, a data set change makes the pager rebuild
 * the pages and so re-read those preferences.
 */
package com.obvetro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.afwkawaii.R;

public class ViewPagerAdapterOffers extends PagerAdapter{
	private final Context context;
	Resources res;
	ViewPager pag;
	ImageView iv;
	/**
	 * Static and separate from the other pager's titles; each construction reloads it.
	 */
	private static String[] titles;

	public ViewPagerAdapterOffers(Context context, ViewPager p) {
		this.context=context;
		pag=p;
		res=context.getResources();
		titles = res.getStringArray(R.array.offers_array);
	}
	public String getPageTitle(int position) {
		return titles[position];
	}
	@Override
	public int getItemPosition(Object object){
		return PagerAdapter.POSITION_NONE;
	}
	@Override
	public int getCount() {
		return titles.length;
	}
	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view.equals(object));
	}
	@Override
	public Object instantiateItem(final View pager, int position) {
		int resId = 0;
		View v=new View(pager.getContext());
		LayoutInflater inflater = (LayoutInflater) pager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Variables to save app settings
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit();
		//Get which position we are at
		switch (position){

		case 0: resId = R.layout.offersinfo;
		v = inflater.inflate(resId, null, false);
		break;
		case 1: 
			resId = R.layout.offersfeatures;
			v = inflater.inflate(resId, null, false);
			
			final ImageView ivLevel1=(ImageView)v.findViewById(R.id.ivLevel1);
			final ImageView ivLevel2=(ImageView)v.findViewById(R.id.ivLevel2);
			final ImageView ivLevel3=(ImageView)v.findViewById(R.id.ivLevel3);
			final ImageView ivLevel4=(ImageView)v.findViewById(R.id.ivLevel4);

			final TextView tvLevel1=(TextView)v.findViewById(R.id.tvLevel1);
			final TextView tvLevel2=(TextView)v.findViewById(R.id.tvLevel2);
			final TextView tvLevel3=(TextView)v.findViewById(R.id.tvLevel3);
			final TextView tvLevel4=(TextView)v.findViewById(R.id.tvLevel4);

			// Each level first shows its points threshold (1000, 2000, 3000 or 4500) followed by
			// the pointsneeded text; the checks below overwrite that text for unlocked levels.
			tvLevel1.setText("1000 "+res.getText(R.string.pointsneeded));
			tvLevel2.setText("2000 "+res.getText(R.string.pointsneeded));
			tvLevel3.setText("3000 "+res.getText(R.string.pointsneeded));
			tvLevel4.setText("4500 "+res.getText(R.string.pointsneeded));

			// Each level is checked on its own, so any mix of unlocked levels shows correctly. An
			// unlocked level gets the unlocked text in white and the heart_on image, while locked
			// ones keep the layout's default image.
			if(prefs.getBoolean("level1", false)==true){
				tvLevel1.setText(res.getText(R.string.unlocked));
				tvLevel1.setTextColor(Color.WHITE);
				ivLevel1.setImageResource(R.drawable.heart_on);
			}
			if(prefs.getBoolean("level2", false)==true){
				tvLevel2.setText(res.getText(R.string.unlocked));
				tvLevel2.setTextColor(Color.WHITE);
				ivLevel2.setImageResource(R.drawable.heart_on);
			}
			if(prefs.getBoolean("level3", false)==true){
				tvLevel3.setText(res.getText(R.string.unlocked));
				tvLevel3.setTextColor(Color.WHITE);
				ivLevel3.setImageResource(R.drawable.heart_on);
			}
			if(prefs.getBoolean("level4", false)==true){
				tvLevel4.setText(res.getText(R.string.unlocked));
				tvLevel4.setTextColor(Color.WHITE);
				ivLevel4.setImageResource(R.drawable.heart_on);
			}
			break;
		}
			((ViewPager) pager).addView(v ,0 );
		
			// The view was added at index 0 of the pager and doubles as the page key matched by
			// isViewFromObject.
			return v;
		
		}
		
		@Override
		public void finishUpdate(View view) {
		
		}
		
		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		
		}
		
		/**
		 * No state is saved; pages are rebuilt from preferences.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View view) {
		
		}
		
		
	}
