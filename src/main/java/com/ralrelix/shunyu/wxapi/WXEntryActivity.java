package com.ralrelix.shunyu.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调 Activity
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
