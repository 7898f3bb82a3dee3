package com.obvalia.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

import org.json.JSONObject;

import com.obvalia.image.Picture;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;

/**
 * 获取资源にinterface
 */
public interface AccountEnvironment {

    /**
     * 获取Preferences
     *
     * @return Preferences
     */
    SharedPreferences getPreferences();

    /**
     * Get Avatar pictures
     *
     * @param gender    User's gender
     * @param avatarUrl User's avatar url
     * @return 头像
     */
    Picture getAvatarCache(int gender, String avatarUrl);

    /**
     * Send request
     *
     * @param path     request path
     * @param param    request param
     * @param callback callback
     * @return net task
     */
    HttpTask post(final String path, final JSONObject param, HttpTask.TaskCallback callback);

    /**
     * Update files
     *
     * @param path     Request path
     * @param fileList File Names
     * @param param    The rest of the parameters
     * @param callback Request callback
     * @return 请求Net task
     */
    HttpTask upload(
            final String path, final Collection<NetworkClient.FilePart> fileList, final JSONObject param,
            HttpTask.TaskCallback callback);

    /**
     * Get the path that replaces the endpoint's built-in one
     *
     * @param endpoint Interface address
     * @return the path, or null for the built-in one
     */
    String getPathOverride(Endpoint endpoint);


    /**
     * DefaultAccountEnvironment returns AppContext's context here. It is used to load avatar
     * pictures and to report rejected network tasks.
     */
    Context getContext();

}
