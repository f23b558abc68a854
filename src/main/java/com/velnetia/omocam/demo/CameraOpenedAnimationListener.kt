/*
 * Hides the camera preview view once its animation ends; the start and repeat events are ignored.
 */
package com.velnetia.omocam.demo

import android.view.View
import android.view.animation.Animation

class CameraOpenedAnimationListener(private val activity: MainActivity) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        activity.cameraPreview.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
