/*
 * Runs a four-page swipeable introduction. The inner pager adapter builds each page as a fragment,
 * which shows one tour image picked by the section number passed in its arguments. A row of four
 * indicator images mirrors the current page, and tapping one jumps the pager to that page. The
 * page-change listener keeps the indicators, the skip text and the start button in step, and the
 * start button appears only on the last page. Both skip and start open the login screen and close
 * the tour.
 */
package com.selnenia.documenthub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.documenthub.csb.CSBLoginActivity;

public class AppTourActivity extends FragmentActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Static, so every instance of this activity shares one pager reference, and onDestroy has to
	 * decide which instance owns it.
	 */
	static ViewPager mViewPager;

	ImageView pagePosImg0, pagePosImg1, pagePosImg2, pagePosImg3;
	TextView skipText;
	Button StartButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_tour);

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.act_tour_pager_tour);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		pagePosImg0 = (ImageView) findViewById(R.id.act_tour_img_page0);
		pagePosImg1 = (ImageView) findViewById(R.id.act_tour_img_page1);
		pagePosImg2 = (ImageView) findViewById(R.id.act_tour_img_page2);
		pagePosImg3 = (ImageView) findViewById(R.id.act_tour_img_page3);
		skipText = (TextView) findViewById(R.id.act_tour_txt_skipstep);
		StartButton = (Button) findViewById(R.id.act_tour_btn_readytostart);

		// Page 0 is shown first and the listener fires only on later page changes, so the first
		// indicator is marked selected by hand.
		pagePosImg0.setImageResource(R.drawable.tour_selected);

		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (position == 0)
							pagePosImg0.setImageResource(R.drawable.tour_selected);
						else
							pagePosImg0.setImageResource(R.drawable.tour_unselected);
						if (position == 1)
							pagePosImg1.setImageResource(R.drawable.tour_selected);
						else
							pagePosImg1.setImageResource(R.drawable.tour_unselected);
						if (position == 2)
							pagePosImg2.setImageResource(R.drawable.tour_selected);
						else
							pagePosImg2.setImageResource(R.drawable.tour_unselected);
						// The last page, index 3, swaps the skip text for the start button; any
						// other page shows skip and hides start.
						if (position == 3) {
							pagePosImg3.setImageResource(R.drawable.tour_selected);
							skipText.setVisibility(View.INVISIBLE);
							StartButton.setVisibility(View.VISIBLE);
						} else {
							pagePosImg3.setImageResource(R.drawable.tour_unselected);
							skipText.setVisibility(View.VISIBLE);
							StartButton.setVisibility(View.INVISIBLE);
						}
					}
				});

		// Each indicator jumps straight to its own page, and the page-change listener then updates
		// all four indicators.
		pagePosImg0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
			}
		});
		pagePosImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);
			}
		});
		pagePosImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(2);
			}
		});
		pagePosImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(3);
			}
		});
		skipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppTourActivity.this,
						CSBLoginActivity.class);
				startActivityForResult(intent, CSBLoginActivity.REQUEST_CODE);

				// Finishing right after launching login takes the tour off the back stack, so Back
				// from login does not return here.
				finish();
			}
		});
		StartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppTourActivity.this,
						CSBLoginActivity.class);
				startActivityForResult(intent, CSBLoginActivity.REQUEST_CODE);

				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the shared static pager, so it is cleared
		// only while its context is still this activity.
		if (mViewPager != null && mViewPager.getContext() == this) {
			mViewPager = null;
		}
		super.onDestroy();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Positions are zero-based but section numbers start at 1, so position 2 becomes
			// section 3 and shows tour_page3.
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER,
					position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the four indicator images and the position checks in the page-change
			// listener.
			return 4;
		}
	}

	public static class DummySectionFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_app_tour,
					container, false);
			ImageView dummyImageView = (ImageView) rootView
					.findViewById(R.id.frg_tour_img_section);

			// A section number outside 1 to 4 matches no case and leaves the layout's default
			// image in place.
			switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
			case 1:
				dummyImageView.setImageResource(R.drawable.tour_page1);
				break;
			case 2:
				dummyImageView.setImageResource(R.drawable.tour_page2);
				break;
			case 3:
				dummyImageView.setImageResource(R.drawable.tour_page3);
				break;
			case 4:
				dummyImageView.setImageResource(R.drawable.tour_page4);
				break;
			}
			return rootView;
		}
	}

}
