// Stand-in for the static helpers of a forked CameraView's Camera2Engine (switching among several back
// lenses, a torch driven through Camera2), which need that fork and a camera device. The library's own
// Camera2Engine stays as it is. Here there is one back lens and no separate torch control: lenses
// cannot be switched and the torch is not toggled separately, so MainActivity's own fallbacks run
// (zoom steps for the lens button, Flash.TORCH for the torch).
package com.otaliastudios.cameraview.engine.fork

import com.otaliastudios.cameraview.controls.Facing

object Camera2Engine {
    /** The back lens in use: 0 is the main lens, the only one here. */
    var currentBackCameraIdx = 0
        private set

    fun canSwitch(facing: Facing) = false

    fun switchCamera(facing: Facing) {}

    fun resetCamera() {
        currentBackCameraIdx = 0
    }

    fun shouldToggleTorch() = false

    fun toggleTorch(on: Boolean) {}
}
