/*
 * Guards a device by matching the face in front-camera frames against one stored face template and
 * locking when it no longer matches. Registration takes several single-face frames, averages their
 * embeddings, rescales the result to unit length, and saves it to SharedPreferences as
 * little-endian floats in Base64 with its dimension; init restores it. Monitoring binds a CameraX
 * analyzer on a single-thread executor. The analyzer passes at most one frame per 200 ms to ML
 * Kit, crops and embeds the first face, and posts the result to the main thread. There,
 * handleMonitorFrame updates the stranger count and the face-lost timer, and triggerLock stops the
 * camera and fires the callbacks.
 */
package com.torvarex.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * FaceGuardManager — 人脸哨兵
 *
 * 注册：
 *   多帧 embedding 取平均后归一化，作为注册模板
 *
 * 持续监控（guard mode）：
 *   前置摄像头每 200ms 处理一帧 → 与注册模板比对（cosine similarity）
 *   累计 3 次陌生人确认 → 锁屏
 *   人脸消失超 3s → 锁屏
 */
class FaceGuardManager(private val context: Context) {

    companion object {
        private const val TAG = "FaceGuardManager"
        private const val PREFS_NAME = "face_guard_prefs_v2"
        private const val KEY_HAS_REGISTERED = "has_registered"

        /**
         * A frame whose similarity to the template falls below this cutoff counts as a stranger
         * frame, whichever path embeddingSimilarity takes.
         */
        const val SAME_PERSON_THRESHOLD = 0.70f
        /**
         * handleMonitorFrame adds one per stranger frame and takes one off per match. For example,
         * stranger, match, stranger, stranger gives counts 1, 0, 1, 2, and no lock yet.
         */
        private const val STRANGER_CONFIRM_COUNT = 3
        /**
         * The timer runs from the first empty frame. With frames 200 ms apart, an empty streak
         * starting at t=1000 locks at the first empty frame after t=4000.
         */
        private const val FACE_LOST_TIMEOUT_MS = 3_000L

        /**
         * Public key names for the stored vector length and the Base64 float bytes.
         */
        const val KEY_EMBEDDING_DIM = "embedding_dim"
        const val KEY_EMBEDDING_B64 = "embedding_b64"
    }

    var isRegistered = false
        private set
    var isMonitoring = false
        private set

    /**
     * Unit-length template that stays null until a registration or load succeeds.
     * handleMonitorFrame dereferences it with !!, so monitoring needs a registration.
     */
    private var registeredEmbedding: FloatArray? = null
    /**
     * Number of floats to read back when decoding the stored Base64.
     */
    private var embeddingDimension = 0

    /**
     * Created by startMonitoring or by the first cropAndEmbed, whichever runs first. release
     * closes it and nulls it.
     */
    private var embedder: FaceEmbedder? = null

    /**
     * Created on first use. The minimum face size is a fraction of the image width, so smaller
     * faces are not reported at all.
     */
    private val faceDetector: FaceDetector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.15f)
                .enableTracking()
                .build()
        )
    }

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Runs analyzer callbacks one frame at a time, in order. release shuts it down.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val monitorScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var monitorJob: Job? = null
    /**
     * Goes up by one per non-matching frame and down by one per match, never below zero.
     */
    private var strangerCount = 0
    /**
     * Zero means no face-lost timer is running.
     */
    private var faceLostStartTime = 0L
    private var lastDetectedFaceCount = 0
    /**
     * Start time of the last frame admitted to detection. It is reset to 0 on start so the first
     * frame always passes the throttle.
     */
    private var lastProcessedTime = 0L
    private val MIN_FRAME_INTERVAL_MS = 200L

    /**
     * Every monitoring state update and lock is posted here, so they run one after another on the
     * main thread.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // ========== 回调 ==========
    var onStrangerDetected: (() -> Unit)? = null
    /**
     * onMonitorStatus gets true when monitoring starts and false when it is stopped or a lock
     * fires.
     */
    var onFaceRegistered: (() -> Unit)? = null
    var onMonitorStatus: ((Boolean) -> Unit)? = null

    /**
     * Restores any saved template, so isRegistered is right before the first call.
     */
    init {
        loadRegistration()
    }

    // ========== 第一步：单帧人脸提取 ==========
    /**
     * 处理一帧图像，检测人脸并提取 embedding
     * 若检测到人脸，embedding 通过 callback 返回
     * @param imageProxy CameraX ImageProxy
     * @param callback 提取结果回调
     *   - success=true: embedding 有效
     *   - success=false: 未检测到人脸 或 检测到多张人脸
     */
    fun extractEmbeddingFromFrame(
        imageProxy: ImageProxy,
        callback: (success: Boolean, embedding: FloatArray?, errMsg: String?) -> Unit
    ) {
        // Used for registration. It takes the frame and closes it on the success, failure and
        // exception paths, so the caller must not close it.
        try {
            val inputImage = imageProxyToInputImage(imageProxy)
            faceDetector.process(inputImage)
                .addOnSuccessListener { faces ->
                    // 检测完成后才能释放帧，裁剪时仍需读取图像数据
                    try {
                        // Exactly one face is required, so the template cannot be built from a
                        // second person in view.
                        when {
                            faces.isEmpty() -> {
                                callback(false, null, "未检测到人脸")
                            }
                            faces.size > 1 -> {
                                callback(false, null, "检测到多张人脸，请确保画面中只有一人")
                            }
                            else -> {
                                val result = cropAndEmbed(imageProxy, faces[0])
                                callback(true, result, null)
                            }
                        }
                    } finally {
                        imageProxy.close()
                    }
                }
                .addOnFailureListener { e ->
                    imageProxy.close()
                    callback(false, null, "人脸检测失败: ${e.message}")
                }
        } catch (e: Exception) {
            imageProxy.close()
            callback(false, null, "处理异常: ${e.message}")
        }
    }

    // ========== 第二步：多 embedding 融合 ==========
    /**
     * 将多帧 embedding 融合成一个模板（平均后归一化），并存储为注册模板
     * @param embeddings 多帧 embedding 列表
     * @return 列表为空时返回 false
     */
    fun registerWithEmbeddings(embeddings: List<FloatArray>): Boolean {
        // Averages the vectors element by element over the first vector's length. For example,
        // [1,0] and [0,1] average to [0.5,0.5], which normalizes to about [0.707,0.707].
        if (embeddings.isEmpty()) return false
        val dim = embeddings[0].size
        val merged = FloatArray(dim)
        for (vec in embeddings) {
            for (i in 0 until dim) merged[i] += vec[i]
        }
        for (i in 0 until dim) merged[i] /= embeddings.size
        // The mean of unit vectors is usually shorter than one, so it is rescaled to unit length
        // to match the live embeddings.
        l2Normalize(merged)
        registeredEmbedding = merged
        embeddingDimension = dim
        isRegistered = true

        // apply() writes in the background, but the fields above are already set, so the
        // registration takes effect at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_HAS_REGISTERED, true)
            .putInt(KEY_EMBEDDING_DIM, embeddingDimension)
            .putString(KEY_EMBEDDING_B64, embeddingToBase64(merged))
            .apply()

        onFaceRegistered?.invoke()
        return true
    }

    /**
     * 从 SharedPreferences 恢复注册数据（启动时调用）
     */
    fun loadRegistration(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_HAS_REGISTERED, false)) return false
        val dim = prefs.getInt(KEY_EMBEDDING_DIM, 0)
        val b64 = prefs.getString(KEY_EMBEDDING_B64, null) ?: return false
        // An invalid Base64 string, or fewer than dim*4 decoded bytes, throws here. That makes the
        // load report false.
        try {
            registeredEmbedding = base64ToEmbedding(b64, dim)
            embeddingDimension = dim
            isRegistered = true
            return true
        } catch (e: Exception) {
            isRegistered = false
            return false
        }
    }

    /**
     * clear() removes every key in this preferences file, not only the ones written above.
     */
    fun clearRegistration() {
        registeredEmbedding = null
        embeddingDimension = 0
        isRegistered = false
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // ========== 持续监控 ==========
    @Throws(IOException::class)
    fun startMonitoring() {
        // A repeated call is ignored. FaceEmbedder creation can throw IOException before any state
        // changes, which leaves monitoring off.
        if (isMonitoring) return
        if (embedder == null) embedder = FaceEmbedder(context)
        isMonitoring = true
        // Counters are reset so a stranger count or lost-face timer from the last session cannot
        // carry over.
        strangerCount = 0
        faceLostStartTime = 0
        lastProcessedTime = 0

        // Camera binding finishes later on the main executor, so status true is reported before
        // binding. A bind failure then reports false through stopMonitoring.
        startCamera()
        onMonitorStatus?.invoke(true)
    }

    fun stopMonitoring() {
        // The flag is cleared first, so frames already posted to the main thread are dropped by
        // handleMonitorFrame's check.
        isMonitoring = false
        monitorJob?.cancel()
        stopCamera()
        onMonitorStatus?.invoke(false)
    }

    private fun cropAndEmbed(imageProxy: ImageProxy, faceInfo: com.google.mlkit.vision.face.Face): FloatArray {
        // ML Kit reports the box in the upright image, so the frame is turned the same way first.
        val rotation = imageProxy.imageInfo.rotationDegrees
        val bitmap = imageProxyToBitmap(imageProxy).let {
            if (rotation == 0) it
            else Bitmap.createBitmap(it, 0, 0, it.width, it.height, android.graphics.Matrix().apply { postRotate(rotation.toFloat()) }, true)
        }
        val faceBox = faceInfo.boundingBox
        // The box grows by 20% of its width on each side. A 100x120 box at (200,150) gives margin
        // 20 and crop (180,130)–(320,290), clamped to the bitmap edges.
        val margin = (faceBox.width() * 0.2f).toInt()
        val cropRect = Rect(
            maxOf(0, faceBox.left - margin),
            maxOf(0, faceBox.top - margin),
            minOf(bitmap.width, faceBox.right + margin),
            minOf(bitmap.height, faceBox.bottom + margin)
        )
        // createBitmap can return the source bitmap itself when the crop covers all of it. That is
        // why the recycle below compares the two.
        val faceBitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height())
        // Registration can run before monitoring has ever created the embedder.
        val embedding = (embedder ?: FaceEmbedder(context).also { embedder = it }).embed(faceBitmap)
        // Live vectors are scaled to unit length like the template, so the two are compared on the
        // same scale.
        l2Normalize(embedding)
        if (faceBitmap != bitmap) faceBitmap.recycle()
        return embedding
    }

    /**
     * Runs on the main thread through mainHandler and returns at once when monitoring has ended.
     */
    private fun handleMonitorFrame(faces: List<com.google.mlkit.vision.face.Face>, embedding: FloatArray) {
        if (!isMonitoring) return
        lastDetectedFaceCount = faces.size

        // The first empty frame starts the timer, and later empty frames compare against that
        // start.
        if (faces.isEmpty()) {
            if (faceLostStartTime == 0L) faceLostStartTime = System.currentTimeMillis()
            else if (System.currentTimeMillis() - faceLostStartTime > FACE_LOST_TIMEOUT_MS) {
                triggerLock("人脸消失超过3秒")
            }
            return
        }
        // Any detected face ends the lost-face streak.
        faceLostStartTime = 0

        val sim = embeddingSimilarity(embedding, registeredEmbedding!!)
        if (sim < SAME_PERSON_THRESHOLD) {
            strangerCount++
            if (strangerCount >= STRANGER_CONFIRM_COUNT) triggerLock("检测到陌生人")
        } else {
            // A match only takes one off the count. Alternating stranger and match frames stay at
            // 1,0,1,0, but stranger, stranger, match, stranger, stranger goes 1,2,1,2,3 and locks.
            strangerCount = maxOf(0, strangerCount - 1)
        }
    }

    /**
     * Both lock reasons, stranger and lost face, call onStrangerDetected and then
     * onMonitorStatus(false). Monitoring ends here without going through stopMonitoring.
     */
    private fun triggerLock(reason: String) {
        mainHandler.post {
            isMonitoring = false
            stopCamera()
            Logger.d(TAG, "triggerLock: $reason")
            onStrangerDetected?.invoke()
            onMonitorStatus?.invoke(false)
        }
    }

    // ========== 相机 ==========
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            cameraProvider = providerFuture.get()
            // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped in
            // favour of the newest one.
            imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(android.util.Size(640, 480))
                .build()

            imageAnalysis?.setAnalyzer(cameraExecutor) { imageProxy ->
                val now = System.currentTimeMillis()
                // Frames within 200 ms of the last admitted one are closed at once. An unclosed
                // frame would stop CameraX from delivering new ones.
                if (now - lastProcessedTime < MIN_FRAME_INTERVAL_MS) {
                    imageProxy.close()
                    return@setAnalyzer
                }
                lastProcessedTime = now

                try {
                    val inputImage = imageProxyToInputImage(imageProxy)
                    faceDetector.process(inputImage)
                        .addOnSuccessListener { faces ->
                            try {
                                // Monitoring accepts several faces and embeds only the first one
                                // in the list.
                                if (faces.isNotEmpty() && isMonitoring) {
                                    val embedding = cropAndEmbed(imageProxy, faces[0])
                                    mainHandler.post { handleMonitorFrame(faces, embedding) }
                                } else {
                                    // No face, or monitoring ended, is reported as an empty list.
                                    // This starts or continues the face-lost timer unless
                                    // monitoring has ended.
                                    mainHandler.post { handleMonitorFrame(emptyList(), floatArrayOf()) }
                                }
                            } catch (e: Exception) {
                                Logger.e(TAG, "Frame failed: ${e.message}")
                            } finally {
                                // The frame is closed after cropping because cropAndEmbed reads its
                                // planes, and closed even if cropping throws so frames keep coming.
                                imageProxy.close()
                            }
                        }
                        .addOnFailureListener { imageProxy.close() }
                } catch (e: Exception) {
                    imageProxy.close()
                }
            }

            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            try {
                // Unbinding first means a restart does not try to bind the analysis use case a
                // second time.
                cameraProvider?.unbindAll()
                // 只有可作为生命周期宿主的 Context 才能绑定相机
                val owner = context as? LifecycleOwner ?: throw IllegalStateException("context is not a LifecycleOwner")
                // Binding ties the camera to the owner's lifecycle, so frames flow only while that
                // owner is started.
                cameraProvider?.bindToLifecycle(
                    owner,
                    cameraSelector,
                    imageAnalysis
                )
            } catch (e: Exception) {
                Logger.e(TAG, "Camera bind failed: ${e.message}")
                // No frames will come, so monitoring and its status end here.
                stopMonitoring()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Clearing the analyzer stops frame callbacks before the camera is unbound. Errors are only
     * logged.
     */
    private fun stopCamera() {
        try {
            imageAnalysis?.clearAnalyzer()
            cameraProvider?.unbindAll()
        } catch (e: Exception) {
            Logger.e(TAG, "stopCamera error: ${e.message}")
        }
    }

    /**
     * Monitoring is stopped first, so the camera is unbound before the embedder is closed and the
     * executor is shut down.
     */
    fun release() {
        stopMonitoring()
        embedder?.close()
        embedder = null
        cameraExecutor.shutdown()
    }

    // ========== 工具 ==========
    private fun imageProxyToInputImage(imageProxy: ImageProxy): InputImage {
        // A null image throws here. Every caller catches it and closes the frame.
        val mediaImage = imageProxy.image ?: throw IllegalStateException("Image is null")
        return InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    }

    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap {
        // NV21 is the whole Y plane followed by interleaved V and U; each plane is read through its
        // own row and pixel strides.
        val width = imageProxy.width
        val height = imageProxy.height
        val (yPlane, uPlane, vPlane) = imageProxy.planes
        // The buffer holds a full Y plane plus half as many chroma bytes. A 640x480 frame gives
        // 307200 + 153600 = 460800 bytes.
        val bytes = ByteArray(width * height * 3 / 2)
        for (row in 0 until height) for (col in 0 until width) {
            bytes[row * width + col] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
        }
        for (row in 0 until height / 2) for (col in 0 until width / 2) {
            // Each chroma row holds width/2 V-U pairs of two bytes each, so chroma row r starts at
            // width*height + r*width.
            val i = width * height + row * width + col * 2
            bytes[i] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
            bytes[i + 1] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
        }
        val yuvImage = android.graphics.YuvImage(
            bytes,
            android.graphics.ImageFormat.NV21,
            imageProxy.width,
            imageProxy.height,
            null
        )
        val out = java.io.ByteArrayOutputStream()
        // The frame goes through a JPEG at quality 100 so that BitmapFactory can decode it into a
        // Bitmap.
        yuvImage.compressToJpeg(Rect(0, 0, imageProxy.width, imageProxy.height), 100, out)
        val jpegBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
    }

    /**
     * Normalizes in place. An all-zero vector is left unchanged to avoid dividing by zero.
     */
    private fun l2Normalize(arr: FloatArray) {
        var norm = 0f
        for (v in arr) norm += v * v
        norm = sqrt(norm)
        if (norm > 0) for (i in arr.indices) arr[i] /= norm
    }

    /**
     * Each float takes 4 little-endian bytes. A 128-float vector, for example, is 512 bytes and
     * encodes to 684 Base64 characters with no line breaks.
     */
    private fun embeddingToBase64(embedding: FloatArray): String {
        val buf = ByteBuffer.allocate(embedding.size * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        for (f in embedding) buf.putFloat(f)
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    /**
     * Reads dim floats in the same byte order they were written. Extra bytes are ignored.
     */
    private fun base64ToEmbedding(b64: String, dim: Int): FloatArray {
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        val buf = ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        return FloatArray(dim) { buf.float }
    }

    /**
     * Delegates to the embedder when one exists. Otherwise it computes the full cosine, so [1,0]
     * against [0.6,0.8] gives 0.6 / (1 × 1) = 0.6.
     */
    fun embeddingSimilarity(a: FloatArray, b: FloatArray): Float {
        embedder?.let { return it.cosineSimilarity(a, b) }
        var dot = 0f; var na = 0f; var nb = 0f
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        return dot / (sqrt(na) * sqrt(nb))
    }
}
