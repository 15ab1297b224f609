package com.tc.db.activity;

import com.tc.tt.activity.activity.DQBindActivity;

/**
 * Sina Weibo bind screen of the DB version: the program's bind screen, a successful bind returns RESULT_OK.
 */
public class DBBindActivity extends DQBindActivity {
}
