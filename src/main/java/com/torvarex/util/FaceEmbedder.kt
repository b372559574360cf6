/*
 * Turns a face crop into a 256-value feature vector, by shrinking it to 16×16 grey levels,
 * subtracting their mean and scaling the result to unit length, and compares two vectors by cosine
 * similarity. Because embed returns unit vectors, the similarity of two of its outputs equals
 * their dot product.
 */
package com.torvarex.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

/**
 * 人脸特征提取。此处没有可用的人脸特征模型，采用最朴素的真实特征：
 * 把人脸裁剪图缩成 SIZE×SIZE 灰度图，减去均值后 L2 归一化，作为特征向量。
 */
class FaceEmbedder(@Suppress("UNUSED_PARAMETER") context: Context) {

    companion object {
        private const val SIZE = 16
    }

    fun embed(bitmap: Bitmap): FloatArray {
        val small = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true)
        val out = FloatArray(SIZE * SIZE)
        for (y in 0 until SIZE) for (x in 0 until SIZE) {
            val c = small.getPixel(x, y)
            out[y * SIZE + x] = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)
        }
        // createScaledBitmap can return the input itself when it is already 16×16, so only a
        // separate copy is recycled and the caller's bitmap stays usable.
        if (small != bitmap) small.recycle()
        val mean = out.average().toFloat()
        for (i in out.indices) out[i] -= mean
        var norm = 0f
        for (v in out) norm += v * v
        norm = sqrt(norm)
        // A flat image becomes all zeros once the mean is removed, so its norm is 0 and the zero
        // vector is returned, which cosineSimilarity scores as 0.
        if (norm > 0) for (i in out.indices) out[i] /= norm
        return out
    }

    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        var dot = 0f; var na = 0f; var nb = 0f
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        if (na == 0f || nb == 0f) return 0f
        return dot / (sqrt(na) * sqrt(nb))
    }

    fun close() { }
}
