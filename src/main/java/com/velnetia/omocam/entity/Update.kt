/*
 * Holds a version's code, name, download URL, content text and an integer force flag.
 */
package com.velnetia.omocam.entity

data class Update(
    var id: Int,
    var versionCode: Int,
    var downloadUrl: String,
    var versionName: String,
    var versionContent: String,
    var versionForce: Int
)
