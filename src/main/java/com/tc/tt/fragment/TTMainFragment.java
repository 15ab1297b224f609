/*
 * Adds no behaviour to its base; it only defines the callback its host implements for the bar's
 * left button.
 */
package com.tc.tt.fragment;

import com.tc.tt.TTMainBaseFragment;

/**
 * The middle fragment of the TT main screen; its host hears the action bar's left button.
 */
public class TTMainFragment extends TTMainBaseFragment {

	public interface TTMainMidActionBarListener {
		public void actionBarLeftButtonClicked();
	}
}
