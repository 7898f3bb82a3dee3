/*
 * Single-value enum that names the WeChat Pay return result type.
 */
package com.alvevel.spelling.wxapi;

public enum WeiXinPayResultType {
	/**
	 * 微信支付返回
	 */
	kWeiXinPayReturn
}
