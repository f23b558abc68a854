package com.otaliastudios.cameraview.filters

/**
 * 色温: the white-balance stage of the default chain. CameraView's TemperatureFilter does the work;
 * setTemperature takes -1 (cool) to 1 (warm) and is also parameter1, so snapshots keep it.
 */
class WhiteBalanceFilter : TemperatureFilter()
