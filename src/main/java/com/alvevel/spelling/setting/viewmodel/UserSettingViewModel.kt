/*
 * Mirrors the child profile into kidInfoLiveData through an observer that is added in init and
 * removed in onCleared. Each update passes kidInfoCallback, which patches the one changed field
 * into the repository's cached object by reflection and then republishes that object. An avatar
 * change first uploads the file, and only a non-empty media id is then saved.
 */
package com.alvevel.spelling.setting.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.text.TextUtils
import com.alvevel.spelling.gsonparsemodel.KidInfo
import com.alvevel.spelling.setting.account.KidInfoUpdater
import com.alvevel.spelling.setting.account.KidInfoViewModel
import com.alvevel.spelling.setting.avatar.AvatarUploader
import java.io.File

class UserSettingViewModel(private val setRepository: KidInfoUpdater, private val getKidInfoRepository: KidInfoViewModel, private val uploadImageDataSource: AvatarUploader) : ViewModel() {

    /**
     * Read once at construction, so later changes to the repository's file are not seen here.
     */
    val avatarFile: File? = getKidInfoRepository.avatarFile

    val kidInfoLiveData = MutableLiveData<KidInfo>()
    val messageLiveData: MutableLiveData<String> = MutableLiveData()



    /**
     * 数据发生改变，通知kidInfoLiveData 展示最新数据
     */
    private val kidInfoObserver = Observer<KidInfo> {
        // Only a non-null emission republishes, and it publishes the repository's current value
        // rather than the emitted one.
        it?.run {
            kidInfoLiveData.value = getKidInfoRepository.kidInfoLiveData.value
        }
    }

    // Copies the field named by new.modifyFieldName from new into old via reflection
    private fun copyModifiedField(old: KidInfo?, new: KidInfo) {
        val fieldName = new.modifyFieldName
        // A null old object or field name copies nothing. For example, if the name is nickname,
        // old keeps all its other values.
        if (old != null && fieldName != null) {
            val oldField = old::class.java.getDeclaredField(fieldName)
            oldField.isAccessible = true
            val newField = new::class.java.getDeclaredField(fieldName)
            newField.isAccessible = true

            oldField.set(old, newField.get(new))
        }

    }

    /**
     * A null result clears the screen's data. Otherwise the cached object is patched in place and
     * republished, even when the copy threw.
     */
    val kidInfoCallback:(new:KidInfo?) -> Unit = { new ->
        if(new == null) kidInfoLiveData.value = null else {
            try {
                copyModifiedField(getKidInfoRepository.kidInfoLiveData.value, new)
            } catch (e: Exception) {

            }
            kidInfoLiveData.value = getKidInfoRepository.kidInfoLiveData.value
        }

    }

    init {
        getKidInfoRepository.kidInfoLiveData.observeForever(kidInfoObserver)
    }


    override fun onCleared() {
        super.onCleared()
        getKidInfoRepository.kidInfoLiveData.removeObserver(kidInfoObserver)

    }

    fun refreshKidInfo() {
        getKidInfoRepository.loadKidInfo()
    }

    fun updateIntValue(value: Int) {
        setRepository.updateSex(value, kidInfoCallback)
    }

    fun updateLongValue(value: Long) {
        setRepository.updateBirth(value,kidInfoCallback)
    }

    fun uploadAvatar() {
        if (avatarFile != null) {
            uploadImageDataSource.callback = (object : AvatarUploader.UploadCallback {
                override fun onUploaded(mediaId: String?, result: Boolean, data: String?) {
                    // An empty media id leaves the avatar unchanged, and result and data are not
                    // read.
                    if(!TextUtils.isEmpty(mediaId)) {
                        setRepository.updateAvatar(mediaId, kidInfoCallback)
                    }
                }
            })
            avatarFile.path.run {
                uploadImageDataSource.filePath = this
                uploadImageDataSource.upload()
            }
        }
    }

    fun updateStringValue(input: String) {
        setRepository.updateNickname(input,kidInfoCallback)
    }

    fun loadKidInfo() {
        // Only asks the repository to delete its local avatar file, and makes no load request.
        getKidInfoRepository.deleteLocalAvatar()
    }

}
