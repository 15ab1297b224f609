package com.tc.sns;

/**
 * Tencent Weibo account of the app. The apps create none (createTCTencentWeibo returns null) and
 * call no member, so it holds nothing.
 */
public class TCTencentWeibo {
}
