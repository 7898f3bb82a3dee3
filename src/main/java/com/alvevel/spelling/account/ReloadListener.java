/*
 * Listens for record-completion callbacks from the account manager once registerListener has added
 * it. On each completion it refreshes chat data and resets function notifications, but only for
 * non-guest accounts. It also initialises the OAID gray setting when a user id is set.
 */
package com.alvevel.spelling.account;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.app.notify.FunctionNotifyManager;
import com.alvevel.spelling.util.DeviceInfo;
import com.obvalia.utils.BaseRecord;
import com.obvalia.utils.Logger;

public class ReloadListener implements BaseRecord.RecordListener {

    public void registerListener() {
        AppServices.getAccountManager().addRecordListener(this);
    }

    @Override
    public void onComplete() {
        Logger.info("reload data");
        AppServices.getChatManager().refresh();
        if (!AppServices.getAccountManager().isGuest()) {
            FunctionNotifyManager.getInstance().reset();
        }
        // A user id of 0 is taken as no signed-in user, so OAID setup is skipped.
        if (AppServices.getAccountManager().getUserId() != 0) {
            DeviceInfo.getInstance(AppController.instance().getApplication()).initOaidGray();
        }
    }
}
