package com.tc.tt;

import com.tc.TCFragment;

/**
 * Base of the fragments shown in the TT main screen.
 */
public class TTMainBaseFragment extends TCFragment {
}
