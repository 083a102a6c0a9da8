/*
 * Scans a QR code either live from the back camera or from a gallery image, and returns the
 * decoded text to the caller as the "SCAN_RESULT" extra with RESULT_OK. onCreate wires the views
 * and reads four url extras for the advice rows. Once the preview view is laid out, it binds a
 * Preview and an ImageAnalysis to this activity's lifecycle, and frames go to QRcodeAnalyzer on a
 * single-thread executor, which reports through onResult. The gallery path runs pick, then
 * clipPhoto's crop, then onActivityResult reading the crop output back through fileUri, then
 * setZxingResult's decode. The back tile and the back press both end with RESULT_CANCELED.
 */
package com.alderel.auth.h5.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.alderel.auth.h5.R
import com.alderel.auth.h5.cameraX.QRcodeAnalyzer
import com.alderel.auth.h5.util.AuthCallBack
import com.alderel.auth.h5.util.AuthFailBean
import com.alderel.auth.h5.util.AuthResultBean
import com.alderel.auth.h5.util.BitmapUtil
import com.alderel.auth.h5.util.CaAuthUi
import com.alderel.auth.h5.view.ViewfinderView

import java.io.File
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CaptureActivity : AppCompatActivity() {

    /**
     * Advice rows: a click on each one opens CaAuthUi with the matching url1 to url4 extra.
     */
    var ll_advice_login: LinearLayout? = null
    var ll_advice_decrypt: LinearLayout? = null
    var ll_advice_sign: LinearLayout? = null
    var ll_advice_seal: LinearLayout? = null
    var ll_bottom_advice: LinearLayout? = null
    var viewfinder_view: ViewfinderView? = null
    var rlBack: RelativeLayout? = null
    var btn_album: TextView? = null

    /**
     * Read from the launching intent in onCreate; a null or empty url1 hides the whole bottom
     * advice bar, while url2 to url4 are not checked.
     */
    var url1: String? = null
    var url2: String? = null
    var url3: String? = null
    var url4: String? = null

    /**
     * Request codes that let onActivityResult tell a finished gallery pick from a finished crop.
     */
    private val DEVICE_PHOTO_REQUEST = 1//相册选图标识参数
    private val DEVICE_PHOTO_CUT = 2//剪切标识参数
    var fileUri: Uri? = null

    /**
     * Thread the analyzer runs on; created in onCreate and shut down when a scan succeeds and
     * again in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Kept so onResult and onDestroy can detach the analyzer; it stays null until the camera
     * provider listener has run.
     */
    private var analysis: ImageAnalysis? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camerax)


        rlBack = findViewById(R.id.rl_back)
        // Leaves with RESULT_CANCELED, the same result onBackPressed gives.
        rlBack?.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        btn_album = findViewById(R.id.btn_album)
        btn_album?.setOnClickListener {
            // Picks from the media store images; the chosen Uri comes back in onActivityResult
            // under DEVICE_PHOTO_REQUEST.
            val innerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(innerIntent, DEVICE_PHOTO_REQUEST)
        }

        ll_advice_login = findViewById(R.id.ll_advice_login)
        ll_advice_decrypt = findViewById(R.id.ll_advice_decrypt)
        ll_advice_sign = findViewById(R.id.ll_advice_sign)
        ll_advice_seal = findViewById(R.id.ll_advice_seal)

        ll_bottom_advice = findViewById(R.id.ll_bottom_advice)

        btn_album = findViewById(R.id.btn_album)

        url1 = this.intent.getStringExtra("url1")
        url2 = this.intent.getStringExtra("url2")
        url3 = this.intent.getStringExtra("url3")
        url4 = this.intent.getStringExtra("url4")

        // TextUtils.isEmpty is true for both null and "", so a missing extra hides the bar too.
        if (TextUtils.isEmpty(url1)) {
            ll_bottom_advice?.visibility = View.GONE
        }

        ll_advice_login?.setOnClickListener {
            CaAuthUi.startAppActivity(this@CaptureActivity, url1, object : AuthCallBack {
                override fun authResult(bean: AuthResultBean) {
                }

                override fun authFail(failBean: AuthFailBean) {
                }
            })
        }

        ll_advice_decrypt?.setOnClickListener {
            CaAuthUi.startAppActivity(this@CaptureActivity, url2, object : AuthCallBack {
                override fun authResult(bean: AuthResultBean) {
                }

                override fun authFail(failBean: AuthFailBean) {
                }
            })
        }

        ll_advice_sign?.setOnClickListener {
            CaAuthUi.startAppActivity(this@CaptureActivity, url3, object : AuthCallBack {
                override fun authResult(bean: AuthResultBean) {
                }

                override fun authFail(failBean: AuthFailBean) {
                }
            })
        }

        ll_advice_seal?.setOnClickListener {
            CaAuthUi.startAppActivity(this@CaptureActivity, url4, object : AuthCallBack {
                override fun authResult(bean: AuthResultBean) {
                }

                override fun authFail(failBean: AuthFailBean) {
                }
            })
        }

        viewfinder_view = findViewById(R.id.viewfinder_view)
        viewfinder_view?.init(this)
        viewfinder_view?.drawViewfinder()

        cameraExecutor = Executors.newSingleThreadExecutor()

        val viewFinder = findViewById<PreviewView>(R.id.view_finder)
        // post defers the setup until the view is attached, so viewFinder.display is available and
        // the measured metrics are the real screen's.
        viewFinder.post {

            val cameraSelector =
                CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build()

            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

            // getRealMetrics includes the system bars; for example, 1080x2340 gives a ratio of
            // about 2.17, which aspectRatio maps to 16:9.
            val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
            val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
            val rotation = viewFinder.display.rotation

            // Runs on the main thread once the provider future completes, so get() returns without
            // blocking.
            cameraProviderFuture.addListener({
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder()
                    .setTargetAspectRatio(screenAspectRatio)
                    .setTargetRotation(rotation)
                    .build()
                    .apply {
                        setSurfaceProvider(viewFinder.surfaceProvider)
                    }

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so frames
                // don't queue up and each analysis sees the newest frame.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetAspectRatio(screenAspectRatio)
                    .setTargetRotation(rotation)
                    .build()
                    .also { this.analysis = it }
                Log.e("MainActivity", "QRcodeAnalyzer")
                // The analyzer runs on cameraExecutor and hands its text to onResult, which moves
                // the work to the UI thread.
                analysis.setAnalyzer(
                    cameraExecutor, QRcodeAnalyzer(::onResult)
                )

                // Clearing earlier bindings first leaves only this preview and analysis bound to
                // the back camera.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, analysis
                )


            }, ContextCompat.getMainExecutor(this))

        }

    }


    override fun onResume() {
        super.onResume()

    }

    /**
     * Null or empty text is ignored and scanning goes on. The first non-empty text detaches the
     * analyzer, stops the executor and finishes with RESULT_OK. runOnUiThread is used because
     * setResult and finish are called here from the analyzer's thread.
     */
    fun onResult(text: String?) {
        runOnUiThread {
            if (!text.isNullOrEmpty()) {

                analysis?.clearAnalyzer()
                cameraExecutor.shutdown()

                val resultIntent = Intent()
                val bundle = Bundle()
                bundle.putString("SCAN_RESULT", text)
                resultIntent.putExtras(bundle)
                this.setResult(RESULT_OK, resultIntent)
                this.finish()
            }
        }
    }



    /**
     *  [androidx.camera.core.ImageAnalysisConfig] requires enum value of
     *  [androidx.camera.core.AspectRatio]. Currently it has values of 4:3 & 16:9.
     *
     *  Detecting the most suitable ratio for dimensions provided in @params by counting absolute
     *  of preview ratio to one of the provided values.
     *
     *  @param width - preview width
     *  @param height - preview height
     *  @return suitable aspect ratio
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Using max over min makes the ratio the same in portrait and landscape. For example,
        // 1080x1920 gives 1.778, which is 0.444 from 4:3 and 0 from 16:9, so the result is 16:9;
        // 1200x1600 gives 1.333, so the result is 4:3. A tie goes to 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * Runs whether or not a scan finished, so the analyzer and its thread are released on every
     * exit.
     */
    override fun onDestroy() {
        analysis?.clearAnalyzer()
        cameraExecutor.shutdown()
        super.onDestroy()
    }


    private fun clipPhoto(uri: Uri) {
        val innerIntent = Intent("com.android.camera.action.CROP")
        // com.android.camera.action.CROP这个action是用来裁剪图片用的
        innerIntent.setDataAndType(uri, "image/*")// 设置裁剪的图片url和类型
        // This lets the crop app read the picked image's Uri and write its output Uri.
        innerIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // 下面这个crop=true是设置在开启的Intent中设置显示的View可以剪裁
        innerIntent.putExtra("crop", "true") // 才能出剪辑的小方框，不然没有剪辑功能，只能选取图片
        // aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
        innerIntent.putExtra("aspectX", 1)
        innerIntent.putExtra("aspectY", 1)
        // outputX,outputY 是剪裁图片的宽高
        innerIntent.putExtra("outputX", 800)
        innerIntent.putExtra("outputY", 800)

        //return-data=false,不直接返回bitmap,裁剪结果写入输出文件
        innerIntent.putExtra("return-data", false)
        //裁剪是否支持缩放
        innerIntent.putExtra("scale", true)
        //设置是否按照比例缩放
        innerIntent.putExtra("scaleUpIfNeeded", true)

        //设置裁剪结果的输出文件: in this app's own folder, handed to the crop app as a content Uri
        // (in the clip data too, where the write grant reaches it), and read back from the file
        val cutFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cut_image" + System.currentTimeMillis() + ".png")
        // Same file as cutFile, kept so the crop branch of onActivityResult can find where the
        // cropped image was written.
        fileUri = Uri.fromFile(cutFile)
        // The authority must match a FileProvider declared for this package; if it doesn't,
        // getUriForFile throws IllegalArgumentException.
        val outputUri = FileProvider.getUriForFile(this, applicationInfo.packageName + ".alderel.fileProvider", cutFile)
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        innerIntent.clipData = ClipData.newRawUri("", outputUri)


        // The crop result arrives in onActivityResult under DEVICE_PHOTO_CUT.
        startActivityForResult(innerIntent, DEVICE_PHOTO_CUT)
    }

    /**
     * 解析bitmap中的二维码信息
     */
    private fun setZxingResult(bitmap: Bitmap?): Result? {
        // A null bitmap returns null, the same result as an image with no code, so the caller
        // shows the toast.
        if (bitmap == null) {
            return null
        }
        val width = bitmap.width
        val height = bitmap.height
        // One ARGB int per pixel; an 800x800 bitmap needs 640,000 ints, about 2.5 MB.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        //新建一个RGBLuminanceSource对象
        val source = RGBLuminanceSource(width, height, pixels)
        // HybridBinarizer thresholds the luminance locally per block, which copes with uneven
        // lighting in photos.
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        val qrCodeReader = QRCodeReader()
        val hints: MutableMap<DecodeHintType, Any> = EnumMap(DecodeHintType::class.java)
        //解码的参数
        hints[DecodeHintType.CHARACTER_SET] = "utf-8"
        // TRY_HARDER spends more time searching, which costs little for a single still image.
        hints[DecodeHintType.TRY_HARDER] = true
        var result: Result? = null
        try {
            //开始对图像资源解码
            result = qrCodeReader.decode(binaryBitmap, hints)
        } catch (e: NotFoundException) {
            // NotFound, Checksum and Format failures are all logged and leave result null, so the
            // caller treats every one of them as no code found.
            e.printStackTrace()
        } catch (e: ChecksumException) {
            e.printStackTrace()
        } catch (e: FormatException) {
            e.printStackTrace()
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or crop does nothing: the activity stays open and the live camera scan
        // keeps running.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                DEVICE_PHOTO_REQUEST//相册选图
                -> if (data != null) {//如果图片地址存在就剪切
                    // The picked content Uri goes straight to the crop step; decoding waits until
                    // the crop returns.
                    val uri = data.data!!
                    clipPhoto(uri)//剪切
                }
                DEVICE_PHOTO_CUT -> {
                    var result:Result? = null
                    //处理剪切的图片：按路径取bitmap对象
                    val path = BitmapUtil.getPicturePathFromUri(this,fileUri)
                    val bitmap = BitmapUtil.compressPicture(path)
                    result = setZxingResult(bitmap)
                    if (result == null) {
                        // The activity stays open after this message, so the user can pick another
                        // image or keep scanning.
                        Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
                    } else {
                        val resultIntent = Intent()
                        val bundle = Bundle()
                        bundle.putString("SCAN_RESULT", result.text)
                        resultIntent.putExtras(bundle)
                        this.setResult(RESULT_OK, resultIntent)
                        this.finish()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Set before super, so the caller receives RESULT_CANCELED when the activity finishes.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    companion object{
        private const val FLAGS_FULLSCREEN = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        /**
         * Reference ratios that aspectRatio compares the screen ratio against.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0

        private const val IMMERSIVE_FLAG_TIMEOUT = 500L
    }
}
