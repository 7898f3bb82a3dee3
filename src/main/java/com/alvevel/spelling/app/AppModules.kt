package com.alvevel.spelling.app

import com.alvevel.spelling.account.storage.KidFileLocator
import com.alvevel.spelling.me.viewmodel.UserViewModel
import com.alvevel.spelling.me.viewmodel2.MineCourseViewModel
import com.alvevel.spelling.me.viewmodel2.MineHeadViewModel
import com.alvevel.spelling.setting.account.KidInfoUpdater
import com.alvevel.spelling.setting.account.KidInfoViewModel
import com.alvevel.spelling.setting.account.LogoffCheckViewModel
import com.alvevel.spelling.setting.account.LogoffViewModel
import com.alvevel.spelling.setting.avatar.AvatarUploader
import com.alvevel.spelling.setting.avatar.LocalAvatarDataSource
import com.alvevel.spelling.setting.viewmodel.LogOffViewModel
import com.alvevel.spelling.setting.viewmodel.UserSettingViewModel
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Koin modules of the view models that screens inject (My tab, nickname edit and Settings,
 * log-off) and of the repositories they are built from.
 */
object AppModules {
    private val repositories = module {
        factory { MineHeadViewModel() }
        factory { MineCourseViewModel() }
        factory { LocalAvatarDataSource(KidFileLocator.getKidFile()) }
        // one kid info for every screen, so an edit made on one is what the others show
        single { KidInfoViewModel(get()) }
        factory { KidInfoUpdater() }
        factory { AvatarUploader() }
        factory { LogoffViewModel() }
        factory { LogoffCheckViewModel() }
    }

    private val viewModels = module {
        viewModel { UserViewModel(get(), get()) }
        viewModel { UserSettingViewModel(get(), get(), get()) }
        viewModel { LogOffViewModel(get(), get()) }
    }

    @JvmStatic
    fun getAppModules(): List<Module> = listOf(repositories, viewModels)
}
