package com.otaliastudios.cameraview

import android.hardware.Camera
import android.media.CamcorderProfile
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import java.io.File

// The camera's results have package-private constructors: tests make them here, as the engine does.
fun pictureResult(jpeg: ByteArray, width: Int, height: Int) = PictureResult(PictureResult.Stub().apply {
    data = jpeg; size = Size(width, height); facing = Facing.BACK; format = PictureFormat.JPEG; isSnapshot = true
})

fun videoResult(mp4: File) = VideoResult(VideoResult.Stub().apply { file = mp4; facing = Facing.BACK; isSnapshot = true })

/** One back camera with its recording profiles, so CameraView's Camera1 engine opens under Robolectric. */
fun addBackCamera() {
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    for (quality in CamcorderProfile.QUALITY_LOW..CamcorderProfile.QUALITY_2160P) {
        ShadowCamcorderProfile.addProfile(0, quality,
            ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 1000000, 30, 640, 480, 3, 96000, 1, 44100))
    }
}
