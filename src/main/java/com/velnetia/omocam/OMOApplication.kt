/*
 * Sets up process-wide services once at app start: a crash callback, log routing for the camera
 * and album libraries, the app context, preferences, and the album picker's executor, image
 * loader, folder order and item animator; the crash hook goes in first so the later steps run
 * under it.
 */
package com.velnetia.omocam

import android.app.Application
import androidx.recyclerview.widget.DefaultItemAnimator
import com.otaliastudios.cameraview.CameraLogger
import com.wanjian.cockroach.Cockroach
import com.velnetia.omocam.utils.AlbumLoggerProxy
import com.velnetia.omocam.utils.CameraLoggerProxy
import com.velnetia.omocam.utils.GlideImageLoader
import com.velnetia.omocam.utils.GlobalConfig
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.EasyAlbum
import io.github.tellerel.Folder
import io.github.tellerel.LogProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

class OMOApplication: Application() {



    override fun onCreate() {
        super.onCreate()

        install()

        CameraLogger.registerLogger(CameraLoggerProxy)
        // Camera messages below warning level are dropped.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_WARNING)
        LogProxy.register(AlbumLoggerProxy)
        GlobalConfig.setAppContext(this)
        // Screens read their settings from SPUtil, and any of them may be the first one started.
        SPUtil.init(this)
        // Folders are ordered with String.compareTo, which is case-sensitive, so "Zoo" sorts
        // before "album" because uppercase letters come first.
        EasyAlbum.config()
            .setExecutor(Dispatchers.IO.asExecutor())
            .setImageLoader(GlideImageLoader)
            .setDefaultFolderComparator { folder1: Folder, folder2: Folder -> folder1.name.compareTo(folder2.name) }
            .setItemAnimator(DefaultItemAnimator())
    }

    private fun install(){
        // The thread may be null, so its name is read with a safe call.
        Cockroach.install { t, e ->
                Logger.e("Cockroach", "Thread" + t?.name, e)
        }
    }
}
