/*
 * Builds a WeChat mini-program share object from a ParamMap, reading the url, miniprogram_id and
 * miniprogram_path keys. Each key defaults to an empty string when absent, and share ticket is
 * enabled.
 */
package com.alvevel.spelling.thirdpart.share;

import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.obvalia.log.ParamMap;

/**
 * 接入微信小程序分享
 */
public class MiniProgramShare {
    public static WXMiniProgramObject createMiniProgramObject(ParamMap map) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = map.getString("url", "");
        miniProgram.userName = map.getString("miniprogram_id", "");
        miniProgram.path = map.getString("miniprogram_path", "");
        miniProgram.withShareTicket = true;
        return miniProgram;
    }
}
