/*
 * Draws from an external OES texture with shaders loaded from assets, binding it to texture unit
 * textureType and pointing the sampler uniform mHTexture at that same unit.
 */
package com.velnetia.omocam.utils.video

import android.content.res.Resources
import android.opengl.GLES11Ext
import android.opengl.GLES20

class OesFilter(mRes: Resources) : AFilter(mRes) {
    override fun onCreate() {
        createProgramByAssetsFile("filter/oes_base_vertex.sh", "filter/oes_base_fragment.sh")
    }

    override fun onBindTexture() {
        //激活纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureType)
        //绑定OES扩展纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        //设置片元着色器的纹理采样器
        GLES20.glUniform1i(mHTexture, textureType)
    }

    /**
     * Left empty, so size changes leave this filter's state as it is.
     */
    override fun onSizeChanged(width: Int, height: Int) {
        //不改变
    }
}
