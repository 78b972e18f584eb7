/*
 * Supplies CameraX with the default Camera2-based configuration through an abstract Application
 * subclass that concrete app classes extend.
 */
package com.branedor.camera.camera

import android.app.Application

import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig

abstract class CameraProvider : Application(), CameraXConfig.Provider {
    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }
}
