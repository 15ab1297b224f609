/*
 * Stand-in for Baidu Frontia's FrontiaApplication: the push SDK's app initialisation; nothing to set up here.
 */
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {

	public static void initFrontiaApplication(Context context) {
	}
}
