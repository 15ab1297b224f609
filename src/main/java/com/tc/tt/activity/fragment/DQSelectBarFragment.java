/*
 * Runs a four-tab bar (start place, destination, filter, sort) above a collapsible area that holds
 * two lists, and edits the shared DQData filter. A tab click goes through onClick. It resets the
 * tab styling and plays the dismiss animation. Then it either fills the lists from the filter and
 * plays the show animation, or, on a second click of the same tab, writes the chosen title into
 * that tab. A right-list row click updates the filter, calls onClick on the open tab to close it,
 * and then notifies statusListener. selectedIndex is -1 while nothing is open, and it ties these
 * paths together.
 */
package com.tc.tt.activity.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.R;
import com.tc.tt.activity.activity.DQFilterActivity;

import java.util.ArrayList;
import java.util.Map;

public class DQSelectBarFragment extends TCFragment implements View.OnClickListener, Animator.AnimatorListener {
	private ListView selectbar_list0;
	private ListView selectbar_list1;
	private TCStatusListener statusListener;
	private View[] selectbarAreas;
	private View[] selectbarIVs;
	private TextView[] selectbarTVs;
	/**
	 * Index of the tab whose list is open, or -1. onClick compares against it to decide between
	 * opening and closing.
	 */
	private int selectedIndex;
	private View selectbar_list_area;
	private ObjectAnimator listShowAnimator;
	private ObjectAnimator listDismissAnimator;
	private int normalColor;
	private int selectedColor;

	/**
	 * Request code that onActivityResult matches for DQFilterActivity.
	 */
	private static final int CALL_FILTER = 7;

	private DQData.DQFilter filter;
	private SelectAdapter leftAdapter;
	private SelectAdapter rightAdapter;
	/**
	 * Right-list data for each left row of the destination tab. Index 0 is the single "all
	 * destinations" row. Index k ≥ 1 is the k-th province in destinationPalaces key order, with an
	 * "all" row at 0 followed by its cities.
	 */
	private ArrayList<String[]> destinationTitle1;
	private ArrayList<boolean[]> destinationSelects1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_selectbar, null);
		normalColor = getResources().getColor(R.color.dq_grey_drak);
		selectedColor = getResources().getColor(R.color.dq_red);
		selectbarAreas = new View[4];
		selectbarAreas[0] = layout.findViewById(R.id.selectbar_start_area);
		selectbarAreas[0].setOnClickListener(this);
		selectbarAreas[1] = layout.findViewById(R.id.selectbar_destination_area);
		selectbarAreas[1].setOnClickListener(this);
		selectbarAreas[2] = layout.findViewById(R.id.selectbar_select_area);
		selectbarAreas[2].setOnClickListener(this);
		selectbarAreas[3] = layout.findViewById(R.id.selectbar_sort_area);
		selectbarAreas[3].setOnClickListener(this);
		selectbarTVs = new TextView[4];
		selectbarIVs = new View[4];
		selectedIndex = -1;
		selectbarTVs[0] = (TextView) layout.findViewById(R.id.selectbar_start_tv);
		selectbarTVs[1] = (TextView) layout.findViewById(R.id.selectbar_destination_tv);
		selectbarTVs[2] = (TextView) layout.findViewById(R.id.selectbar_select_tv);
		selectbarTVs[3] = (TextView) layout.findViewById(R.id.selectbar_sort_tv);
		selectbarIVs[0] = layout.findViewById(R.id.selectbar_start_iv);
		selectbarIVs[1] = layout.findViewById(R.id.selectbar_destination_iv);
		selectbarIVs[2] = layout.findViewById(R.id.selectbar_select_iv);
		selectbarIVs[3] = layout.findViewById(R.id.selectbar_sort_iv);
		selectbar_list_area = layout.findViewById(R.id.selectbar_list_area);
		listShowAnimator = ObjectAnimator.ofFloat(selectbar_list_area, "scaleY", 0f, 1f).setDuration(300);
		listShowAnimator.addListener(this);
		listDismissAnimator = ObjectAnimator.ofFloat(selectbar_list_area, "scaleY", 1f, 0f).setDuration(300);
		listDismissAnimator.addListener(this);
		// A pivot at the top-left makes the scaleY animations unfold and fold the list from its
		// top edge.
		selectbar_list_area.setPivotX(0);
		selectbar_list_area.setPivotY(0);

		filter = DQData.getInstance().getDQFilter();

		selectbar_list0 = (ListView) layout.findViewById(R.id.selectbar_list0);
		selectbar_list1 = (ListView) layout.findViewById(R.id.selectbar_list1);
		leftAdapter = new SelectAdapter(true);
		rightAdapter = new SelectAdapter(false);
		selectbar_list0.setAdapter(leftAdapter);
		selectbar_list1.setAdapter(rightAdapter);
		selectbar_list0.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The left list is single-choice: only the tapped row stays true. The right list
				// is then switched to that row's destination set.
				for (int i = 0; i < leftAdapter.selects.length; i++) {
					if (i == position)
						leftAdapter.selects[i] = true;
					else
						leftAdapter.selects[i] = false;
				}
				leftAdapter.notifyDataSetChanged();
				setDestinationRightAdapter();
			}
		});
		selectbar_list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tab 2 never reaches here because it opens an activity instead of a list. When
				// selectedIndex is -1, the click does nothing.
				switch (selectedIndex) {
				case 0:
					for (int i = 0; i < rightAdapter.selects.length; i++) {
						if (i == position)
							rightAdapter.selects[i] = true;
						else
							rightAdapter.selects[i] = false;
					}
					rightAdapter.notifyDataSetChanged();
					ArrayList<DQData.DQFilter.DQFilterPalace> mStartPalaces = new ArrayList<DQData.DQFilter.DQFilterPalace>();
					// A start place is a single choice: the filter receives a one-element list
					// holding the tapped palace.
					mStartPalaces.add(filter.startPalaces.get(position));
					filter.setmStartPalaces(mStartPalaces);
					// Calling onClick with the open tab's own area takes its closing branch. That
					// branch shows the chosen title and sets selectedIndex to -1. Only after that
					// is the listener told to reload.
					onClick(selectbarAreas[selectedIndex]);
					if (statusListener != null)
						statusListener.onTCStatus(true, null);
					break;
				case 1:
					ArrayList<DQData.DQFilter.DQFilterPalace> mDestinationPalaces = new ArrayList<DQData.DQFilter.DQFilterPalace>();
					for (int i = 0; i < rightAdapter.selects.length; i++) {
						if (i == position) {
							rightAdapter.selects[i] = true;
							// Finds the selected left row j. For j = 0 (all destinations), the
							// list stays empty, and the next opening treats an empty list as
							// nationwide. For a province, right row 0 adds all its cities. Any
							// other row maps to city position - 1, because row 0 is the "all" row.
							// For example, right row 3 adds city index 2.
							for (int j = 0; j < leftAdapter.selects.length; j++) {
								if (leftAdapter.selects[j]) {
									if (j != 0) {
										// 省份的类型
										if (position == 0) {
											// 全部
											mDestinationPalaces.addAll(filter.destinationPalaces.get(leftAdapter.titles[j]));
										} else {
											// 具体的城市
											mDestinationPalaces.add(filter.destinationPalaces.get(leftAdapter.titles[j]).get(position - 1));
										}
									}
									break;
								}
							}
						} else {
							rightAdapter.selects[i] = false;
						}
					}
					// rightAdapter.selects is the same array as the destinationSelects1 entry, so
					// this choice is also kept there until the tab is opened again.
					rightAdapter.notifyDataSetChanged();
					filter.setmDestinationPalaces(mDestinationPalaces);
					onClick(selectbarAreas[selectedIndex]);
					if (statusListener != null)
						statusListener.onTCStatus(true, null);
					break;
				case 3:
					for (int i = 0; i < rightAdapter.selects.length; i++) {
						if (i == position)
							rightAdapter.selects[i] = true;
						else
							rightAdapter.selects[i] = false;
					}
					rightAdapter.notifyDataSetChanged();
					// The right titles were built from sortTyps in order, so position indexes
					// sortTyps directly.
					filter.setmSortType(filter.sortTyps.get(position));
					onClick(selectbarAreas[selectedIndex]);
					if (statusListener != null)
						statusListener.onTCStatus(true, null);
					break;
				}
			}
		});

		destinationTitle1 = new ArrayList<String[]>();
		destinationSelects1 = new ArrayList<boolean[]>();

		return layout;
	}

	@Override
	public void onClick(View v) {
		for (TextView tv : selectbarTVs) {
			// Tab 2's colour is left alone because onActivityResult sets it from whether the
			// filter is the default.
			if (tv != selectbarTVs[2])
				tv.setTextColor(normalColor);
		}
		for (View iv : selectbarIVs) {
			iv.setSelected(false);
		}
		// The dismiss animation plays on every click. When a tab opens, the show animation starts
		// afterwards.
		listDismissAnimator.start();
		if (selectbarAreas[0] == v) {
			if (selectedIndex != 0) {
				selectedIndex = 0;
				selectbarTVs[selectedIndex].setTextColor(selectedColor);
				selectbarTVs[selectedIndex].setText(R.string.dq_sb_title0);
				selectbarIVs[selectedIndex].setSelected(true);
				selectbar_list0.setVisibility(View.GONE);
				// 初始化
				String[] titles = new String[filter.startPalaces.size()];
				for (int i = 0; i < titles.length; i++) {
					titles[i] = filter.startPalaces.get(i).title;
				}
				boolean[] selects = new boolean[titles.length];
				for (DQData.DQFilter.DQFilterPalace palace : filter.getmStartPalaces()) {
					int index = filter.startPalaces.indexOf(palace);
					if (index != -1)
						selects[index] = true;
				}
				rightAdapter.setData(titles, selects);
				// Caps the list height at 300 dp when there are more than six rows. For example, 8
				// rows give dp2px(300), while 5 rows wrap their content.
				selectbar_list_area.getLayoutParams().height = rightAdapter.getCount() > 6 ? getHostActivity().dp2px(300) : ViewGroup.LayoutParams.WRAP_CONTENT;
				listShowAnimator.start();
			} else {
				// On the closing click, the first ticked title replaces the tab text. If no row is
				// ticked, the tab keeps the title it was given when it opened.
				for (int i = 0; i < rightAdapter.selects.length; i++) {
					if (rightAdapter.selects[i]) {
						selectbarTVs[selectedIndex].setText(rightAdapter.titles[i]);
						break;
					}
				}
				selectedIndex = -1;
			}
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "出发地点击");
		} else if (selectbarAreas[1] == v) {
			if (selectedIndex != 1) {
				selectedIndex = 1;
				selectbarTVs[selectedIndex].setTextColor(selectedColor);
				selectbarTVs[selectedIndex].setText(R.string.dq_sb_title1);
				selectbarIVs[selectedIndex].setSelected(true);
				selectbar_list0.setVisibility(View.VISIBLE);
				// 初始化
				boolean[] selects = new boolean[filter.destinationPalaces.size() + 1];
				for (int i = 0; i < selects.length; i++) {
					selects[i] = false;
				}
				destinationSelects1.clear();
				destinationTitle1.clear();
				boolean[] bs = new boolean[1];
				String[] ss = new String[] { "全部目的地" };
				destinationSelects1.add(bs);
				destinationTitle1.add(ss);
				// Builds each province's right titles: an "all" row, then its cities' titles.
				for (Map.Entry<String, ArrayList<DQData.DQFilter.DQFilterPalace>> i : filter.destinationPalaces.entrySet()) {
					boolean[] bs1 = new boolean[i.getValue().size() + 1];
					destinationSelects1.add(bs1);
					String[] ss1 = new String[bs1.length];
					ss1[0] = "全部";
					for (int j = 1; j < ss1.length; j++) {
						ss1[j] = i.getValue().get(j - 1).title;
					}
					destinationTitle1.add(ss1);
				}
				// 默认全国
				if (filter.getmDestinationPalaces().isEmpty()) {
					selects[0] = true;
					destinationSelects1.get(0)[0] = true;
				}
				String[] titles = new String[selects.length];
				titles[0] = "全部";
				int j = 1;
				// keySet walks the same unchanged map as the entrySet loop above, so j lines up
				// with index j in destinationTitle1 and destinationSelects1.
				for (String i : filter.destinationPalaces.keySet()) {
					titles[j] = i;
					if (!selects[0]) {
						// Only the group of the first chosen palace decides which province row is
						// ticked.
						if (filter.getmDestinationPalaces().get(0).group.equals(i)) {
							selects[j] = true;

							// If every city of that province is chosen, the "all" row is ticked
							// instead of the cities. For example, 5 chosen out of 5 cities gives 5
							// == 6 - 1.
							if (filter.getmDestinationPalaces().size() == destinationSelects1.get(j).length - 1) {
								destinationSelects1.get(j)[0] = true;
							} else {
								for (DQData.DQFilter.DQFilterPalace ins : filter.getmDestinationPalaces()) {
									for (int k = 0; k < destinationSelects1.get(j).length; k++) {
										if (ins.title.equals(destinationTitle1.get(j)[k])) {
											destinationSelects1.get(j)[k] = true;
											break;
										}
									}
								}
							}
						}
					}
					j++;
				}

				// Fills the left list, then fills the right list from whichever left row is now
				// ticked.
				leftAdapter.setData(titles, selects);
				setDestinationRightAdapter();
				listShowAnimator.start();
			} else {
				for (int i = 0; i < leftAdapter.selects.length; i++) {
					if (leftAdapter.selects[i]) {
						for (int j = 0; j < rightAdapter.selects.length; j++) {
							if (rightAdapter.selects[j]) {
								// Right row 0 means the whole left entry, so the province (or "all
								// destinations") title is shown. Otherwise the city title is
								// shown.
								if (j == 0) {
									// 显示省份
									selectbarTVs[selectedIndex].setText(leftAdapter.titles[i]);
								} else {
									// 显示具体城市
									selectbarTVs[selectedIndex].setText(rightAdapter.titles[j]);
								}
								break;
							}
						}
						break;
					}
				}
				selectedIndex = -1;
			}
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "目的地点击");
		} else if (selectbarAreas[2] == v) {
			// The filter tab never opens a list, so the list just dismissed above is forgotten.
			selectedIndex = -1;
			startActivityForResult(new Intent(getActivity().getApplicationContext(), DQFilterActivity.class), CALL_FILTER);
			getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "点击数");
		} else if (selectbarAreas[3] == v) {
			if (selectedIndex != 3) {
				selectedIndex = 3;
				selectbarTVs[selectedIndex].setTextColor(selectedColor);
				selectbarTVs[selectedIndex].setText(R.string.dq_sb_title3);
				selectbarIVs[selectedIndex].setSelected(true);
				selectbar_list0.setVisibility(View.GONE);
				// 初始化
				String[] titles = new String[filter.sortTyps.size()];
				for (int i = 0; i < titles.length; i++) {
					titles[i] = filter.sortTyps.get(i).title;
				}
				boolean[] selects = new boolean[titles.length];
				// Ticks the current sort type. If indexOf returns -1, no row is ticked.
				int index = filter.sortTyps.indexOf(filter.getmSortType());
				if (index != -1)
					selects[index] = true;
				rightAdapter.setData(titles, selects);
				selectbar_list_area.getLayoutParams().height = rightAdapter.getCount() > 6 ? getHostActivity().dp2px(300) : ViewGroup.LayoutParams.WRAP_CONTENT;
				listShowAnimator.start();
			} else {
				// On closing, the tab shows the current sort type's simpleTitle rather than its
				// list title.
				selectbarTVs[selectedIndex].setText(filter.getmSortType().simpleTitle);
				selectedIndex = -1;
			}
			TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "排序点击");
		}
	}

	/**
	 * Serves both lists, with isLeftOrRight true for the left one. setData keeps the given arrays
	 * by reference, so the click handlers' edits to selects change the caller's arrays too.
	 */
	private class SelectAdapter extends BaseAdapter {
		private final int LEFT_BG_COLOR = getResources().getColor(R.color.dq_brown_light);
		private String[] titles;
		private boolean[] selects;
		private boolean isLeftOrRight;// 是左边的还是右边的

		public SelectAdapter(boolean isLeftOrRight) {
			super();
			this.isLeftOrRight = isLeftOrRight;
		}

		public void setData(String[] titles, boolean[] selects) {
			this.titles = titles;
			this.selects = selects;
			notifyDataSetChanged();
			// 滚动到选中的位置
			boolean hit = false;
			// Scrolls the list to its first ticked row, or to the top when no row is ticked.
			for (int i = 0; i < selects.length; i++) {
				if (selects[i]) {
					hit = true;
					(isLeftOrRight ? selectbar_list0 : selectbar_list1).smoothScrollToPosition(i);
					break;
				}
			}
			if (!hit)
				(isLeftOrRight ? selectbar_list0 : selectbar_list1).smoothScrollToPosition(0);
		}

		@Override
		public int getCount() {
			// Before the first setData, titles is null and the list has no rows.
			return titles == null ? 0 : titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getHostActivity().getLayoutInflater().inflate(R.layout.layout_selectbar_list_item, null);
			TextView sb_list_text = (TextView) convertView.findViewById(R.id.sb_list_text);
			View sb_list_gou = convertView.findViewById(R.id.sb_list_gou);
			sb_list_text.setText(titles[position]);
			// A ticked left row gets coloured text on a transparent background, and the other left
			// rows get the tinted background. Right rows show sb_list_gou only when ticked.
			if (isLeftOrRight) {
				sb_list_gou.setVisibility(View.GONE);
				if (selects[position]) {
					sb_list_text.setTextColor(selectedColor);
					convertView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					sb_list_text.setTextColor(normalColor);
					convertView.setBackgroundColor(LEFT_BG_COLOR);
				}
			} else {
				if (selects[position])
					sb_list_gou.setVisibility(View.VISIBLE);
				else
					sb_list_gou.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (animation == listShowAnimator) {
			// Making the view visible at the start of the show animation lets the scale-up be
			// seen. The dismiss animation hides the view only at its end or on cancel.
			selectbar_list_area.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (animation == listShowAnimator) {
			selectbar_list_area.setVisibility(View.VISIBLE);
		} else if (animation == listDismissAnimator) {
			selectbar_list_area.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		if (animation == listShowAnimator) {
			selectbar_list_area.setVisibility(View.VISIBLE);
		} else if (animation == listDismissAnimator) {
			selectbar_list_area.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the filter screen counts. The tab turns red for a non-default
		// filter and grey otherwise, and then the listener is notified.
		if (requestCode == CALL_FILTER && resultCode == Activity.RESULT_OK) {
			selectbarTVs[2].setTextColor(filter.isDefaultFilter() ? getResources().getColor(R.color.dq_grey_drak) : getResources().getColor(R.color.dq_red));
			if (statusListener != null)
				statusListener.onTCStatus(true, null);
		}
	}

	/**
	 * 筛选
	 */
	public void setFilterListener(TCStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	/**
	 * Resets all four tab titles to string resources dq_sb_title0 to dq_sb_title3, looked up by
	 * name, and greys them. For example, i = 2 looks up dq_sb_title2. selectedIndex and the filter
	 * are left unchanged.
	 */
	public void reload() {
		for (int i = 0; i < 4; i++) {
			selectbarTVs[i].setText(getResources().getIdentifier("dq_sb_title" + i, "string", getHostActivity().getPackageName()));
			selectbarTVs[i].setTextColor(getResources().getColor(R.color.dq_grey_drak));
		}
	}

	/**
	 * Uses the first ticked left row i to pick the i-th destination set. Its height follows the
	 * longer of the two lists. If no left row is ticked, nothing changes.
	 */
	private void setDestinationRightAdapter() {
		for (int i = 0; i < leftAdapter.selects.length; i++) {
			if (leftAdapter.selects[i]) {
				rightAdapter.setData(destinationTitle1.get(i), destinationSelects1.get(i));
				selectbar_list_area.getLayoutParams().height = Math.max(leftAdapter.getCount(), rightAdapter.getCount()) > 6 ? getHostActivity().dp2px(300) : ViewGroup.LayoutParams.WRAP_CONTENT;
				break;
			}
		}
	}
}
