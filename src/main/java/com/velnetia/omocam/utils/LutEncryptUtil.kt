/*
 * Reads AES-encrypted images from the encrypted_luts asset folder and turns them back into
 * bitmaps, and can also produce such encrypted bytes from a bitmap. encryptBitmap compresses the
 * bitmap to PNG and then encrypts it. loadLutBitmap reads the asset, decrypts it and decodes the
 * result, so an asset only loads if it was encrypted with the same key.
 */
package com.velnetia.omocam.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object LutEncryptUtil {
    private const val ENCRYPT_KEY = "YOUR_16BYTE_KEY_"  // 16字节
    private const val ALGORITHM = "AES"

    /**
     * Returns null on any thrown failure, such as a missing asset or a decryption error. It also
     * returns null when BitmapFactory cannot decode the decrypted bytes.
     */
    fun loadLutBitmap(context: Context, lutName: String): Bitmap? {
        return try {
            val input = context.assets.open("encrypted_luts/$lutName")
            val encrypted = input.use { it.readBytes() }
            val decrypted = decrypt(encrypted)
            BitmapFactory.decodeByteArray(decrypted, 0, decrypted.size)
        } catch (e: Exception) {
            Log.e("LutEncryptUtil", "Error loading or decrypting LUT: $lutName", e)
            null
        }
    }

    // 加密：将Bitmap转为字节数组后加密
    fun encryptBitmap(bitmap: Bitmap): ByteArray {
        val outputStream = ByteArrayOutputStream()
        // The quality value of 100 is ignored for lossless PNG, so the pixels come back unchanged
        // after decoding.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val bytes = outputStream.toByteArray()
        return encrypt(bytes)
    }

    private fun encrypt(input: ByteArray): ByteArray {
        // The key bytes come from encoding the string with the default charset, and decrypt does
        // the same conversion, so both sides build the same key.
        val key = SecretKeySpec(ENCRYPT_KEY.toByteArray(), ALGORITHM)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(input)
    }

    // 解密
    private fun decrypt(encryptedData: ByteArray): ByteArray {
        val key = SecretKeySpec(ENCRYPT_KEY.toByteArray(), ALGORITHM)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding") // 对应加密时的模式
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(encryptedData)
    }
}
