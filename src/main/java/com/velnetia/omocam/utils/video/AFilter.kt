/*
 * A subclass links its program in onCreate through createProgramByAssetsFile, which also looks up
 * vPosition, vCoord and vTexture by those fixed names. create, setSize and draw must run where a
 * GL context is current. draw uses the handles found at link time, so create has to come first.
 * Both quads are built once per instance, in direct buffers.
 */
package com.velnetia.omocam.utils.video

import android.content.res.Resources
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Base of the GL filters that read their shaders from the assets: a full-screen quad drawn with
 * the program of onCreate, the texture bound by onBindTexture.
 */
abstract class AFilter(private val mRes: Resources) {
    /**
     * These stay 0 until createProgramByAssetsFile sets them. A name missing from the shaders
     * gives -1.
     */
    protected var mProgram = 0
    protected var mHPosition = 0
    protected var mHCoord = 0
    protected var mHTexture = 0

    /** Texture unit the input is bound to. */
    var textureType = 0

    /** Id of the input texture. */
    var textureId = 0

    /**
     * Four clip-space corners in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right.
     */
    private val vertexBuffer = floatBuffer(floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f))
    /**
     * Texture coordinates are paired with those corners, so v = 0 lands on the top edge and u = 0
     * on the left.
     */
    private val coordBuffer = floatBuffer(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f))

    fun create() {
        onCreate()
    }

    fun setSize(width: Int, height: Int) {
        onSizeChanged(width, height)
    }

    fun draw() {
        // The program is selected first because onBindTexture's glUniform1i sets a uniform of the
        // program in use.
        GLES20.glUseProgram(mProgram)
        onBindTexture()
        GLES20.glEnableVertexAttribArray(mHPosition)
        GLES20.glVertexAttribPointer(mHPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(mHCoord)
        GLES20.glVertexAttribPointer(mHCoord, 2, GLES20.GL_FLOAT, false, 0, coordBuffer)
        // Four strip vertices make the two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Both arrays are disabled again, so other programs on this context don't find them
        // enabled.
        GLES20.glDisableVertexAttribArray(mHPosition)
        GLES20.glDisableVertexAttribArray(mHCoord)
    }

    protected abstract fun onCreate()

    protected abstract fun onSizeChanged(width: Int, height: Int)

    protected open fun onBindTexture() {
        // textureType is an offset from unit 0. With 1, the texture goes to GL_TEXTURE1 and the
        // sampler is set to 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureType)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(mHTexture, textureType)
    }

    protected fun createProgramByAssetsFile(vertex: String, fragment: String) {
        createProgram(readAsset(vertex), readAsset(fragment))
    }

    private fun createProgram(vertexSource: String, fragmentSource: String) {
        val vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        mProgram = GLES20.glCreateProgram()
        GLES20.glAttachShader(mProgram, vertex)
        GLES20.glAttachShader(mProgram, fragment)
        GLES20.glLinkProgram(mProgram)
        mHPosition = GLES20.glGetAttribLocation(mProgram, "vPosition")
        mHCoord = GLES20.glGetAttribLocation(mProgram, "vCoord")
        mHTexture = GLES20.glGetUniformLocation(mProgram, "vTexture")
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Reads the whole asset as text; use closes the stream.
     */
    private fun readAsset(path: String): String = mRes.assets.open(path).bufferedReader().use { it.readText() }

    /**
     * The buffer is direct and in native order, at 4 bytes per float, so 8 floats take 32 bytes.
     * Position is reset to 0 so GL reads from the first value.
     */
    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values).position(0)
        }
}
