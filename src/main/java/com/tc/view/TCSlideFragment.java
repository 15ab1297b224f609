/*
 * A fragment that hosts a TCSlideView and keeps child fragments in two containers: an above one
 * for the middle view and a behind one for the left or right view. Showing left or right puts the
 * given fragment into the behind container and slides. showMidView records the fragment as
 * pending; it swaps immediately when the slide view's current index is 0, and otherwise waits
 * until the slide view reports the middle as shown from the left or right. That swap replaces the
 * above fragment and removes the behind one in a single transaction, and slide callbacks are
 * forwarded to an optional listener.
 */
package com.tc.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tc.R;

public class TCSlideFragment extends Fragment implements TCSlideView.TCSlideViewListener {

    private TCSlideView tcSlideView;
    private FrameLayout behindView;
    private FrameLayout aboveView;
    private TCSlideView.TCSlideViewListener slideViewListener;
    private Fragment aboveFragment, behindFragment, tempMidFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tcSlideView = new TCSlideView(getActivity());
        // The containers are inflated without a parent and are handed to the slide view by the
        // show methods.
        aboveView = (FrameLayout)inflater.inflate(R.layout.tc_slide_fragment_above_container, null);
        behindView = (FrameLayout)inflater.inflate(R.layout.tc_slide_fragment_behind_container, null);

        tcSlideView.setTCSlideViewListener(this);

        return tcSlideView;
    }

    public void setTCSlideViewListener (TCSlideView.TCSlideViewListener slideViewListener) {
        if (tcSlideView != null) {
            // The listener is stored only once onCreateView has created the slide view; calls made
            // earlier are ignored.
            this.slideViewListener = slideViewListener;
        }
    }

    public void showMidView(final Fragment fragment) {
        tempMidFragment = fragment;
        // When getCurrentShowingIndex() is 0 the above fragment is swapped at once; otherwise the
        // swap waits for onMidShowFromLeft or onMidShowFromRight.
        if (tcSlideView.getCurrentShowingIndex() == 0) {
            showAboveFragment();
        }
        tcSlideView.showMid(aboveView);
    }

    public void showLeftView (Fragment fragment, int leftEdgeWidth) {
        showBehindFragment(fragment);
        tcSlideView.showLeftView(behindView, leftEdgeWidth);
    }

    public void showRightView (Fragment fragment, int rightEdgeWidth) {
        showBehindFragment(fragment);
        tcSlideView.showRightView(behindView, rightEdgeWidth);
    }

    @Override
    public void onLeftShow() {
        if (slideViewListener != null)
            slideViewListener.onLeftShow();
    }

    @Override
    public void onRightShow() {
        if (slideViewListener != null)
            slideViewListener.onRightShow();
    }

    @Override
    public void onMidShowFromLeft() {
        showAboveFragment();
        if (slideViewListener != null) {
            slideViewListener.onMidShowFromLeft();
        }
    }

    @Override
    public void onMidShowFromRight() {
        showAboveFragment();
        if (slideViewListener != null) {
            slideViewListener.onMidShowFromRight();
        }
    }

    private void showAboveFragment () {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // A pending fragment already in place is not replaced again, and a null pending fragment
        // keeps the current one.
        if (aboveFragment != tempMidFragment && tempMidFragment != null) {
            aboveFragment = tempMidFragment;
            fragmentTransaction.replace(R.id.tc_slide_fragment_above_container, aboveFragment);
        }
        if (behindFragment != null) {
            fragmentTransaction.remove(behindFragment);
        }
        fragmentTransaction.commit();
        // Clearing the field keeps a later call from removing the same behind fragment twice.
        behindFragment = null;
    }

    private void showBehindFragment(Fragment fragment) {
        behindFragment = fragment;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace discards whatever fragment the behind container held before.
        fragmentTransaction.replace(R.id.tc_slide_fragment_behind_container, behindFragment);
        fragmentTransaction.commit();
    }
}
