/*
 * Supplies one inflated name view per person to a ViewPager and keeps the current page's name
 * highlighted. Each view is tagged "personView" plus its position. A tap on a name reads that tag
 * back to select its page, and highlightSelected finds the current page's view by the same tag
 * after every update. When hideOthers is set and the session owner flag was true at construction,
 * people flagged by isOtherUser are left out of the count and get no view.
 */
package com.synonia.tab;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.synonia.tab.ui.DisplayUtils;

public class PersonPagerAdapter extends PagerAdapter {
	private PersonList people;
	private boolean hideOthers;
	private boolean groupMode;

	public PersonPagerAdapter(PersonList people) {
		this(people, false);
	}

	public PersonPagerAdapter(PersonList people, boolean hideOthers) {
		// groupMode is read only once here, so a later change to the session owner flag does not
		// reach this adapter.
		groupMode = BillSplitSession.INSTANCE.isOwner();
		this.people = people;
		this.hideOthers = hideOthers;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// All pager items should update whenever any change is made
        return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View) object);
	}

	@Override
	public int getCount() {
		// Hidden people lower the count, but positions still index the full list; with [A, C,
		// other B] the count is 2 and the pages show A and C.
		int numPeople = people.size();
		if (hideOthers && groupMode) {
			for (Person person : people) {
				if (person.isOtherUser()) {
					numPeople--;
				}
			}
		}
		return numPeople;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		highlightSelected((ViewPager)container);
	}

	/**
	 * Shared by every item's touch listener; each ACTION_DOWN overwrites it before the matching
	 * ACTION_UP reads it.
	 */
	private Point touchPoint = new Point();
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Returning null here adds no view for this person.
		if (hideOthers && groupMode && people.get(position).isOtherUser()) {
			return null;
		}
		View v = ((LayoutInflater)container.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.people_list_item, null);
		final PersonListItemTextView tv = (PersonListItemTextView)
				v.findViewById(R.id.person_name);
		tv.setText(people.get(position).getName());
		v.setTag("personView" + position);
		// Allow some finger movement between down and up on lower density screens
		final int fuzz = DisplayUtils.getDensity(container.getContext().getResources()) < 1.5F ? 5 : 0;
		tv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View container = (View)v.getParent();
				String personViewTag = (String)container.getTag();
				PersonListPager pager =
						(PersonListPager)container.getParent();
				// Reads the position from the parent view's tag, so "personView3" gives 3.
				int pos = Integer.parseInt(personViewTag.replace("personView", ""));
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchPoint.x = (int)event.getX();
					touchPoint.y = (int)event.getY();
					break;
				case MotionEvent.ACTION_UP:
					int upX = (int)event.getX();
					int upY = (int)event.getY();
					// Movement beyond fuzz on either axis counts as a drag and leaves the page
					// unchanged; with fuzz 5 a shift of 6 pixels is ignored, and with fuzz 0 any
					// shift is. Every event returns true, so the text view consumes all touches.
					if (Math.abs(touchPoint.x - upX) > fuzz || Math.abs(touchPoint.y - upY) > fuzz) {
						return true;
					}
					pager.setCurrentItem(pos);
					break;
				}
				return true;
			}
		});

		((ViewPager)container).addView(v);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void highlightSelected(ViewPager pager) {
		int currentItem = pager.getCurrentItem();
		// Returns before any page view has been added.
		if (pager.getChildCount() == 0) {
			return;
		}
		// iterate over cached views and reset their highlight states
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each child is cast to FrameLayout with the name view as child 0; a child built any
			// other way throws ClassCastException.
			FrameLayout view = (FrameLayout)pager.getChildAt(i);
			PersonListItemTextView textView =
					(PersonListItemTextView)view.getChildAt(0);
			textView.setHighlighted(false);
		}

		// set the highlight state on the currently selected view
		FrameLayout currentPagerItem = (FrameLayout)pager
				.findViewWithTag("personView" + currentItem);
		PersonListItemTextView tv =
				(PersonListItemTextView)currentPagerItem.getChildAt(0);
		tv.setHighlighted(true);
	}

	/**
	 * Swapping the list does not notify the pager; a following notifyDataSetChanged rebuilds every
	 * view because getItemPosition returns POSITION_NONE.
	 */
	public void setPeople(PersonList people) {
		this.people = people;
	}
}
