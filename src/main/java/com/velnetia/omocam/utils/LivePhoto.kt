/*
 * Saves a still bitmap together with a video as a single "moving photo" in the shared gallery,
 * using a byte layout chosen from Build.MANUFACTURER. save picks one of two private writers; each
 * one compresses the bitmap to a JPEG in the app's external pictures directory, appends
 * manufacturer-specific trailer bytes, copies the result into MediaStore under a DCIM subfolder,
 * and then deletes the temporary files. The object keeps no state between calls. Callers can check
 * isSupport first, because save returns false on other devices and also whenever a step throws.
 */
package com.velnetia.omocam.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object LivePhoto {

    /**
     * 判断是否支持直接保存为动态照片
     */
    fun isSupport(): Boolean {
        // Gives the same answer as save's branch choice, so a true result means save has a writer
        // for this device.
        return isHuawei() || isVivo()
    }

    /**
     * 保存为动态照片, 支持华为、荣耀、vivo，保存文件在DCIM/OMO复古相机下面
     * videoPath 要保存成动态照片的mp4路径
     */
    fun save(context: Context, bitmap: Bitmap, outputFileName: String, videoPath: String): Boolean {
        return if (isHuawei()) {
            // 华为、荣耀的key以LIVE_开头
            huaweiLivePhoto(context, bitmap, outputFileName, videoPath)
        } else if (isVivo()) {
            vivoLivePhoto(context, bitmap, outputFileName, videoPath)
        } else {
            // 其它手机认为不支持
            false
        }
    }

    private fun isHuawei(): Boolean {
        // The manufacturer is uppercased, so letter case does not matter, but the whole string
        // must match an entry exactly. A null manufacturer stays null and never matches.
        return arrayOf("HUAWEI", "OCE", "HONOR").contains(Build.MANUFACTURER?.uppercase())
    }

    private fun isVivo(): Boolean {
        return arrayOf("VIVO").contains(Build.MANUFACTURER?.uppercase())
    }

    /**
     * Produces one JPEG whose tail holds the complete video followed by a text key, and inserts
     * only an image entry.
     */
    private fun huaweiLivePhoto(
        context: Context,
        bitmap: Bitmap,
        outputFileName: String,
        videoPath: String
    ): Boolean {
        try {
            val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val outputFile = File(outputDir, "$outputFileName.jpg")
            // If the file already exists, this returns false without throwing; the stream opened
            // next truncates it anyway.
            outputFile.createNewFile()
            // 写到图片文件
            outputFile.outputStream().use {
                // The Boolean result of compress is ignored, so a failed encode does not stop the
                // method.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            // 读取视频文件
            val videoFile = File(videoPath)
            // 计算key，并转成字节数组
            val videoSizeWithKey = videoFile.length() + 45 + 2
            // sizeLength is the number of decimal digits in videoSizeWithKey. The check adds one
            // more when adding that digit count would push the sum to an extra digit.
            val sizeLength = videoSizeWithKey.toString().length
            // Example: a 1000-byte video gives 1047 with 4 digits, and 1051 still has 4 digits, so
            // keySize = 1047 + 4 - 40 = 1011. A 9950-byte video gives 9997, and 10001 has 5
            // digits, so keySize = 9997 + 5 - 40 = 9962.
            val keySize =
                videoSizeWithKey + (if ((sizeLength + videoSizeWithKey).toString().length > sizeLength) sizeLength + 1 else sizeLength) - 40
            // The spaces in this literal are written out as bytes, so changing them changes the
            // trailer's length and content.
            val key = "v3_f31_c            0:1900              LIVE_$keySize  ".toByteArray()
            // 将视频文件和key写到文件尾部
            outputFile.outputStream(true).use {
                // readBytes loads the whole video into memory at once.
                it.write(videoFile.readBytes())
                it.write(key)
            }
            // 拷贝到相册
            // 指定保存位置
            val suiteName = "OMO复古相机"
            val saveToPath = Environment.DIRECTORY_DCIM + "/" + suiteName
            // 构造插入条目的值
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, saveToPath)
            }
            // 插入
            context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )?.let { uri ->
                // 根据uri写入流
                context.contentResolver.openOutputStream(uri).use { outputStream ->
                    outputFile.inputStream().use { outputFileInputStream ->
                        outputFileInputStream.copyTo(outputStream!!)
                    }
                }
            }
            // 删除已经写完key的文件
            outputFile.delete()
        } catch (e: Exception) {
            Logger.e("LivePhoto", "huaweiLivePhoto: ${e.message}", e)
            return false
        }
        return true
    }

    /**
     * Writes a JPEG and a separate copy of the video, appends an identical trailer to both, and
     * inserts them as an image entry and a video entry.
     */
    private fun vivoLivePhoto(
        context: Context,
        bitmap: Bitmap,
        outputFileName: String,
        videoPath: String
    ): Boolean {
        try {
            val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val outputFile = File(outputDir, "$outputFileName.jpg")
            outputFile.createNewFile()
            // 写到图片文件
            outputFile.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }

            // The video is copied into app storage first, so appending the trailer never modifies
            // the file at videoPath.
            val videoFile = File(outputDir, "$outputFileName.mp4")
            videoFile.createNewFile()
            // 拷贝到视频文件
            File(videoPath).inputStream().use { videoFileInputStream ->
                videoFile.outputStream().use { outputStream ->
                    videoFileInputStream.copyTo(outputStream)
                }
            }

            // A millisecond timestamp followed by a fixed suffix. The same id goes into the
            // trailer of both files, so each image and video from one call carry a matching value;
            // two calls in the same millisecond would share it.
            val referSId = System.currentTimeMillis().toString() + "8c4d50c00000000"
            // trimIndent drops the blank first and last lines and the common twelve-space indent,
            // and the replace calls then join the remaining lines into a single line with no line
            // breaks.
            val extContentString =
                ("\n            vivo{\"com.android.camera.joint.fullview.orientation\":0,\"com.android.camera.fisheye\":-1,\n            \"com.android.camera.takenmodel\":\"vivo X Fold3\",\"com.android.camera.watermarkVersion\":\"\",\n            \"com.android.camera.camerafacing\":\"0\",\"com.android.camera.moduleid\":\"live_photo\",\n            \"com.android.camera.livephoto\":" + "\"$referSId\"" + ",\"version\":2014,\"com.android.camera.joint.fullview\":false}\n        ").trimIndent()
                    .replace("\n", "").replace("\r", "")
            val keyHeader = byteArrayOf(
                0, 0, 1, 115, 99, 97, 109, 101, 114, 97, 108, 98, 117, 109, 33, 0, 0, 0, 47
            )
            val referSIdString = referSId.toByteArray()
            // A fixed 15-byte tail. toByte wraps values above 0x7f to negative Bytes, but the
            // bytes written are unchanged.
            val keyTail = byteArrayOf(
                0xff.toByte(),
                0xff.toByte(),
                0xff.toByte(),
                0xff.toByte(),
                0x1b.toByte(),
                0x2a.toByte(),
                0x39.toByte(),
                0x48.toByte(),
                0x57.toByte(),
                0x66.toByte(),
                0x75.toByte(),
                0x84.toByte(),
                0x93.toByte(),
                0xa2.toByte(),
                0xb3.toByte()
            )
            // 然后写到图片文件尾部和视频文件尾部
            outputFile.outputStream(true).use {
                it.write(extContentString.toByteArray())
                it.write(keyHeader)
                it.write(referSIdString)
                it.write(keyTail)
            }
            videoFile.outputStream(true).use {
                it.write(extContentString.toByteArray())
                it.write(keyHeader)
                it.write(referSIdString)
                it.write(keyTail)
            }
            // 将文件保存到相册
            // 指定保存位置
            val suiteName = "OMO复古相机"
            val saveToPath = Environment.DIRECTORY_DCIM + "/" + suiteName
            // 构造插入条目的值
            val saveImageValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, saveToPath)
            }
            // 插入
            context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saveImageValues
            )?.let { uri ->
                // 根据uri写入流
                context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                    outputFile.inputStream().use { outputFileInputStream ->
                        outputFileInputStream.copyTo(outputStream)
                    }
                }
            }

            val saveVideoValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, saveToPath)
            }
            // 插入
            context.contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saveVideoValues
            )?.let { uri ->
                // 根据uri写入流
                context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                    videoFile.inputStream().use { videoFileInputStream ->
                        videoFileInputStream.copyTo(outputStream)
                    }
                }
            }
            // 删除文件
            outputFile.delete()
            // Only the temporary copies are removed; the source video at videoPath is left in
            // place.
            videoFile.delete()
        } catch (e: Exception) {
            Logger.e("LivePhoto", "vivoLivePhoto: ${e.message}", e)
            return false
        }
        return true
    }

    /**
     * 把hex位字符串转成字节数组
     */
    private fun hexStringToByteArray(hexString: String): ByteArray {
        val length = hexString.length
        val bytes = ByteArray(length / 2)
        for (i in 0 until length step 2) {
            bytes[i / 2] =
                ((hexString[i].digitToInt(16) shl 4) + hexString[i + 1].digitToInt(16)).toByte()
        }
        return bytes
    }
}

/** Opens the file for writing; with append, after its current content (kotlin.io's outputStream() cannot). */
private fun File.outputStream(append: Boolean) = FileOutputStream(this, append)
