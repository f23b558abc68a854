package com.otaliastudios.cameraview.filter

/**
 * The app's code reads [MultiFilter.filters] (package-private in CameraView 2.7.2) and calls
 * [BaseFilter.onPreDraw] (protected) from other packages. These extensions sit in the library's
 * own package, where both are visible, and forward to them; the served library stays unchanged.
 */
val MultiFilter.filters: List<Filter> get() = filters

fun BaseFilter.onPreDraw(timestampUs: Long, transformMatrix: FloatArray) = onPreDraw(timestampUs, transformMatrix)

/**
 * CameraView 2.7.2's BaseFilter always builds its own GlTextureProgram in onCreate and feeds it in
 * onPreDraw; it has no switch to skip that. Set to true while a GPUImage program owns the filter
 * (ConvertedFilter): the base program is then looked up on the GPUImage names instead (attribute
 * "position", uniform uMVPMatrix, no texture coordinates and no texture matrix), so its work is
 * confined to an identity MVP and the position attribute GPUImage sets again on every draw.
 */
var BaseFilter.shouldSkipSuper: Boolean
    get() = vertexTextureCoordinateName == null
    set(value) {
        vertexPositionName = if (value) "position" else BaseFilter.DEFAULT_VERTEX_POSITION_NAME
        vertexTextureCoordinateName = if (value) null else BaseFilter.DEFAULT_VERTEX_TEXTURE_COORDINATE_NAME
        vertexTransformMatrixName = if (value) null else BaseFilter.DEFAULT_VERTEX_TRANSFORM_MATRIX_NAME
    }
