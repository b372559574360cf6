/*
 * STAND-IN for ML Kit face detection (com.google.mlkit:face-detection), which is not served here.
 * It holds only what FaceGuardManager calls. It has no detection model: every process() call
 * fails its Task, so callers take their detection-failure path. InputImage and Task come from the
 * served com.google.mlkit:vision-common and play-services-tasks.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = StandInFaceDetector(options)
}

interface FaceDetector : java.io.Closeable {
    fun process(image: InputImage): Task<List<Face>>
}

private class StandInFaceDetector(val options: FaceDetectorOptions) : FaceDetector {
    override fun process(image: InputImage): Task<List<Face>> =
        Tasks.forException(UnsupportedOperationException("人脸检测模型不可用（ML Kit 替身）"))

    override fun close() {}
}

/** 检测到的人脸：只有 FaceGuardManager 读取的外框 */
class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val landmarkMode: Int,
    val classificationMode: Int,
    val minFaceSize: Float,
    val trackingEnabled: Boolean
) {
    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }

    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f
        private var tracking = false

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode, minFaceSize, tracking)
    }
}
