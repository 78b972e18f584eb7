/*
 * Shrinks an image file in two stages and writes it into destinationFolder under the source file's
 * name. The first stage picks a power-of-two sample size while decoding, and the second scales
 * exactly to fit the bounds. The setters chain and only affect calls to compressToFile made after
 * them.
 */
package com.branedor.common.compressor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Scales an image down to fit maxWidth by maxHeight and writes it, in the given format and
 * quality, under its own name into destinationFolder.
 */
class Compressor(private val destinationFolder: String) {
    private var quality = 80
    private var maxWidth = 1024
    private var maxHeight = 1024
    private var compressFormat = Bitmap.CompressFormat.JPEG

    fun setQuality(quality: Int) = apply { this.quality = quality }
    fun setMaxWidth(maxWidth: Int) = apply { this.maxWidth = maxWidth }
    fun setMaxHeight(maxHeight: Int) = apply { this.maxHeight = maxHeight }
    fun setCompressFormat(format: Bitmap.CompressFormat) = apply { compressFormat = format }

    fun compressToFile(imageFile: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.path, bounds)
        var sample = 1
        // Doubles the sample while half the sampled size still reaches a bound. For 4000x3000 with
        // 1024 bounds, 4000/2=2000 forces sample 2, then 4000/4=1000 stops it, so about 2000x1500
        // is decoded.
        while (bounds.outWidth / (sample * 2) >= maxWidth || bounds.outHeight / (sample * 2) >= maxHeight) sample *= 2
        var bitmap = BitmapFactory.decodeFile(imageFile.path, BitmapFactory.Options().apply { inSampleSize = sample })
        // Continuing the example, 1024/2000=0.512 gives 1024x768. Capping at 1 means small images
        // are never enlarged.
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        if (scale < 1f) bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        val result = File(destinationFolder, imageFile.name).also { it.parentFile?.mkdirs() }
        // The bytes go into a .tmp file and are written in full before the file takes the result's
        // name.
        val temp = File(destinationFolder, imageFile.name + ".tmp")
        temp.outputStream().use { bitmap.compress(compressFormat, quality, it) }
        temp.renameTo(result)
        return result
    }
}
