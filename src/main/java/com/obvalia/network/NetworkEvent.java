/*
 * EventBus event kinds for the network layer; HttpTask posts kEventAuthFail, holding the task,
 * when the token is invalid.
 */
package com.obvalia.network;

// 网络相关的EventBus消息，定义在一起
public enum NetworkEvent {
    kEventAuthFail,				// 认证失败，可能是token过期了
}
