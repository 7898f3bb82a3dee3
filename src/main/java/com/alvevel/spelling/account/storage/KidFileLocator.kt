/*
 * Builds the kid file path by joining the picture directory, the current user id and "_kid".
 */
package com.alvevel.spelling.account.storage

import com.alvevel.spelling.app.AppServices
import com.obvalia.utils.PathManager
import java.io.File

object KidFileLocator {

    fun getKidFile(): File {
        return File("${PathManager.getInstance().picDir}${AppServices.getAccountManager().userId}_kid")
    }
}
