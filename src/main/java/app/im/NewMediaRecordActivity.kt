/*
 * Records a short video with the device camera and returns the video and thumbnail file paths to
 * the calling activity. Camera2 draws a preview into a TextureView. When recording starts, the
 * capture session is rebuilt so frames go to both the preview and a MediaRecorder surface, and a
 * one-second counter drives the time label and the 120-second cap. Stopping a recording adds a
 * second TextureView on which a MediaPlayer replays the file. A seek bar and a 500 ms timer keep
 * playback progress in step. The flags currentStatus, timerCount, currentSeek, videoPrepare,
 * isPausePlay and isPlayComplete carry state between the UI handlers and the camera and player
 * callbacks.
 */
package app.im

import ak.im.ui.activity.ActivitySupport
import im.ui.view.CustomTextView
import ak.im.utils.AutoSizeUtils
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import app.resources.DensityUtil
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import views.ViewUtils

class NewMediaRecordActivity : ActivitySupport() {

    /**
     * Set in onOpened. releaseCamera and switchCamera close it, but the reference is never cleared
     * here.
     */
    var mCameraDevice: CameraDevice? = null
    var cameraManager: CameraManager? = null
    var mCameraDeviceStateCallback: CameraDevice.StateCallback? = null
    /**
     * Rebuilt in onOpened (preview only) and in startCaptureSession (preview plus recorder).
     * setFlashLight changes it and resubmits it, so it must belong to the current session's
     * device.
     */
    var mPreviewCaptureRequest: CaptureRequest.Builder? = null
    var mSessionStateCallback: CameraCaptureSession.StateCallback? = null
    var mCameraCaptureSession: CameraCaptureSession? = null
    var mSessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null
    /**
     * Passed as the handler to every openCamera, createCaptureSession and setRepeatingRequest call
     * below.
     */
    var mChildHandler: Handler? = null
    /**
     * Created in onCreate. stopRecording releases it and sets it to null, and startCaptureSession
     * creates a new one before the next recording.
     */
    var mMediaRecorder: MediaRecorder? = null

    var toOpenFlashLight = false
    var isPausePlay = false
    /**
     * Computed once per activity instance, so every recording in this screen overwrites the same
     * files. The .mp4 and .jpg paths share one base name.
     */
    val constPath = FileUtil.getGlobalCachePath() + DateUtils.getRightTime()
    val path = "$constPath.mp4"
    val thumbPath = "$constPath.jpg"
    /**
     * Small frame taken from the preview when recording starts. It is shown as the poster image in
     * playback and saved to thumbPath on send.
     */
    var bitmap: Bitmap? = null
    var playView: TextureView? = null
    /**
     * Playback position in milliseconds. preparePlayer applies it once preparation finishes.
     */
    var currentSeek = 0
    /**
     * Starts at 640x480 and is replaced by getMatchingSize when the camera opens. It sets the
     * preview texture's buffer size.
     */
    var cameraSize = Size(640, 480)
    /**
     * True only between the player's onPrepared callback and the next preparePlayer or cancelPlay.
     * Play and seek actions do nothing while it is false.
     */
    var videoPrepare = false
    /**
     * Camera id string, compared against backId and frontId.
     */
    var mCurrentSelectCamera = backId
    /**
     * preparePlayer releases this player and replaces it, so code must read the field each time
     * rather than keep a local reference.
     */
    var mediaPlayer = MediaPlayer()

    // 0: idle, 1: recording, 2: playing back
    var currentStatus = 0
    /**
     * Set by the completion listener. A seek clears it after restarting the progress timer, which
     * completion had cancelled.
     */
    var isPlayComplete = false
    /**
     * Whole seconds recorded so far. The io thread increments it and the main thread reads it.
     * resetTimer sets it back to 0.
     */
    var timerCount: Int = 0
    var currentRecordTime = "00:00"
    /**
     * Final duration label ("mm:ss"). resetTimer fills it in and showIdleUi shows it as endTime.
     */
    var videoTime = "00:00"
    /**
     * A java.util.Timer cannot schedule again after cancel(), so every cancel below is followed by
     * a new Timer().
     */
    var timerSeek = Timer()
    /**
     * Subscription for the once-per-second recording counter. It is disposed when recording stops
     * or reaches the cap.
     */
    var timer: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_media_record)
        // Must be set before the texture becomes available, because openCamera and getMatchingSize
        // read it.
        cameraManager =
            this@NewMediaRecordActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        createRecorder()
        // onSurfaceTextureAvailable fires only once the view is attached and laid out, after
        // onCreate returns. By then the camera, session and capture callbacks created below exist,
        // which openCamera's non-null assertion requires.
        findViewById<TextureView>(
            R.id.texture
        ).surfaceTextureListener = createSurfaceListener(false)
        createCameraCallback()
        createSessionStateCallback()
        createCaptureCallback()
        // throttleFirst lets the first tap through and ignores further taps for one second, so a
        // double tap cannot start recording twice.
        RxView.clicks(findViewById<LinearLayout>(R.id.record_switch)).throttleFirst(
            1000,
            TimeUnit.MILLISECONDS
        ).subscribe {
            handleRecordSwitch()
        }
        findViewById<ImageView>(R.id.recordStop).setOnClickListener {
            handleRecordStop()
        }
        findViewById<FrameLayout>(R.id.flash_switch).setOnClickListener {
            toggleFlash()
        }
        findViewById<LinearLayout>(R.id.change_switch).setOnClickListener {
            onChangeCameraClick()
        }
        findViewById<LinearLayout>(R.id.cancel_switch).setOnClickListener {
            cancelRecording()
        }
        findViewById<LinearLayout>(R.id.play_switch).setOnClickListener {
            togglePlay()
        }
        findViewById<LinearLayout>(R.id.cancel_switch_play).setOnClickListener {
            cancelPlay()
        }
        findViewById<SeekBar>(R.id.progress).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // The seek bar works in percent. For example, progress 50 on a 8000 ms video gives
                // seekTo(4000), after which playback resumes.
                override fun onStopTrackingTouch(seek: SeekBar) {
                    if (videoPrepare) {
                        mediaPlayer.pause()
                        currentSeek = (seek.progress / 100.toDouble() *
                                mediaPlayer.duration).toInt()
                        mediaPlayer.seekTo(currentSeek)
                        mediaPlayer.start()
                        // Below 100 the button switches to "stop" because playback is running
                        // again. At 100 it keeps its current icon.
                        if (seek.progress < 100) {
                            findViewById<ImageView>(R.id.play_img).setImageResource(
                                R.drawable.video_stop
                            )
                            findViewById<CustomTextView>(R.id.play_txt).text =
                                getText(R.string.stop)
                        }
                        // The progress timer is restarted only if pause or completion had
                        // cancelled it. Otherwise it is still scheduled, and starting it again
                        // would add a second task.
                        if (isPausePlay) {
                            startProgressTimer()
                            isPausePlay = !isPausePlay
                        }
                        if (isPlayComplete) {
                            startProgressTimer()
                            isPlayComplete = !isPlayComplete
                        }
                    }
                }

                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
            })
        findViewById<LinearLayout>(R.id.send_switch).setOnClickListener {
            sendVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session is closed before the device is released, and set to null so later code sees
        // no session.
        mCameraCaptureSession?.apply {
            this.close()
            mCameraCaptureSession = null
        }
        releaseCamera()
        timerSeek.cancel()
        timer?.dispose()
        mediaPlayer.release()
        mMediaRecorder?.release()
        mMediaRecorder = null

        bitmap = null
        cameraManager = null
        mCameraDeviceStateCallback = null
    }

    override fun onPause() {
        super.onPause()

        // Taps the play button, so togglePlay pauses the player and cancels the progress timer.
        if (mediaPlayer.isPlaying) {
            findViewById<LinearLayout>(R.id.play_switch).performClick()
        }
        // stop an ongoing recording
        if (mMediaRecorder != null && currentStatus == 1) {
            // This goes through handleRecordStop, so its two-second minimum still applies. A
            // recording shorter than that is not stopped here.
            findViewById<ImageView>(R.id.recordStop).performClick()
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    private fun createCameraCallback() {
        // onOpened chooses the preview size, sizes the texture buffer to match, and builds a
        // preview-only request with continuous autofocus. It then asks for a session on that one
        // surface. Preview frames start once onConfigured submits the repeating request.
        mCameraDeviceStateCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                try {
                    mCameraDevice = camera
                    if (getMatchingSize() != null) {
                        cameraSize = getMatchingSize()
                    }
                    val surfaceTexture = findViewById<TextureView>(
                        R.id.texture
                    ).surfaceTexture
                    surfaceTexture?.setDefaultBufferSize(cameraSize.width, cameraSize.height)
                    val previewSurface = Surface(surfaceTexture)
                    mPreviewCaptureRequest =
                        mCameraDevice?.createCaptureRequest(
                            CameraDevice.TEMPLATE_PREVIEW
                        )
                    mPreviewCaptureRequest?.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )
                    mPreviewCaptureRequest?.addTarget(previewSurface)
                    mCameraDevice?.createCaptureSession(
                        listOf(previewSurface),
                        mSessionStateCallback!!,
                        mChildHandler
                    )
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }
            }

            override fun onDisconnected(camera: CameraDevice) {
            }

            override fun onError(camera: CameraDevice, error: Int) {
            }
        }
    }

    private fun createSessionStateCallback() {
        mSessionStateCallback = object : CameraCaptureSession.StateCallback() {
            // Used for both the preview session and the recording session. Each path rebuilds
            // mPreviewCaptureRequest with the right targets before it creates the session, so this
            // callback only has to submit the current builder.
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                mCameraCaptureSession = cameraCaptureSession
                try {
                    mCameraCaptureSession?.setRepeatingRequest(
                        mPreviewCaptureRequest!!.build(),
                        mSessionCaptureCallback,
                        mChildHandler
                    )
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }

            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
            }
        }
    }

    private fun createRecorder() {
        mMediaRecorder = MediaRecorder()
    }

    private fun createCaptureCallback() {
        // Passed to setRepeatingRequest but overrides nothing, so per-frame results are ignored.
        mSessionCaptureCallback = object : CameraCaptureSession.CaptureCallback() {}
    }

    /**
     * b selects the role of the texture. false means the camera preview texture, which opens the
     * camera; true means the playback view, which prepares the player on its surface.
     */
    private fun createSurfaceListener(b: Boolean): TextureView.SurfaceTextureListener {
        return object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                if (!b) {
                    openCamera()
                } else {
                    preparePlayer(surface)
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                if (!b) {
                    // On a resize the preview goes back to the back-facing camera and reopens it.
                    selectBackCamera()
                    openCamera()
                } else {
                    preparePlayer(surface)
                }
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning true lets the TextureView release the SurfaceTexture itself once it is
                // destroyed.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
    }

    private fun handleRecordSwitch() {
        // Status 1 marks recording. onPause reads it to decide whether to stop.
        currentStatus = 1
        showRecordingUi()
        startRecording()
        // Taken after recording starts, at one tenth of the screen size. For example, a 1080x2340
        // screen gives a 108x234 bitmap.
        bitmap = findViewById<TextureView>(R.id.texture).getBitmap(
            AutoSizeUtils.getScreenWidth(this@NewMediaRecordActivity) / 10,
            AutoSizeUtils.getScreenHeight(this@NewMediaRecordActivity) / 10
        )
    }

    private fun handleRecordStop() {
        // timerCount counts whole seconds. A stop before the counter reaches 2 only shows a toast,
        // and recording continues.
        if (timerCount < 2) {
            Toast.makeText(
                this@NewMediaRecordActivity,
                ResourceUtils.getString(this@NewMediaRecordActivity, R.string.shoot_time_error),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            currentStatus = 2
            stopRecording()
            showIdleUi()
            if (playView != null) {
                playView = null
            }
            playView = TextureView(this@NewMediaRecordActivity)
            // The height is 4/3 of the screen width, giving a 3:4 portrait frame for the 640x480
            // recording. For example, a 1080 px width gives 1440 px.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (AutoSizeUtils.getScreenWidth(this@NewMediaRecordActivity) * (4 / 3.0)).toInt()
            )
            params.topMargin =
                DensityUtil.dipToPx(this@NewMediaRecordActivity, 24f)
            playView?.layoutParams = params
            // Tapping the video shows or hides the playback controls.
            playView?.setOnClickListener {
                findViewById<RelativeLayout>(R.id.back_bottom_play).visibility =
                    if (findViewById<RelativeLayout>(R.id.back_bottom_play).visibility == View.GONE) View.VISIBLE else View.GONE
            }
            findViewById<LinearLayout>(R.id.content).addView(playView)
            // The listener is set after the view is added. preparePlayer runs when the new view's
            // surface becomes available.
            playView?.surfaceTextureListener = createSurfaceListener(true)
        }
    }

    private fun toggleFlash() {
        // setFlashLight flips toOpenFlashLight only on success, so the icon reflects whatever
        // state it leaves behind.
        setFlashLight(toOpenFlashLight)
        findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
    }

    private fun onChangeCameraClick() {
        switchCamera()
    }

    private fun cancelRecording() {
        // The video file is deleted and the activity finishes without setResult, so the caller
        // gets the default cancelled result.
        if (FileUtil.isFileExist(path)) {
            FileUtil.deleteFile(path)
        }
        this@NewMediaRecordActivity.finish()
    }

    /**
     * Pausing cancels the progress timer. Resuming schedules a fresh one on the new Timer.
     */
    private fun togglePlay() {
        if (!videoPrepare) {
            return
        }
        if (mediaPlayer.isPlaying) {
            findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_play)
            findViewById<CustomTextView>(R.id.play_txt).text = getText(R.string.play)
            mediaPlayer.pause()
            isPausePlay = true
            timerSeek.cancel()
            timerSeek = Timer()
        } else {
            findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_stop)
            findViewById<CustomTextView>(R.id.play_txt).text = getText(R.string.stop)
            mediaPlayer.start()
            isPausePlay = false
            startProgressTimer()
        }
    }

    private fun cancelPlay() {
        // Goes back from playback to the camera. It removes the playback view, clears seek and
        // prepare state, restores the recording UI and reopens the back-facing camera.
        if (playView != null) {
            findViewById<LinearLayout>(R.id.content).removeView(playView)
        }
        // The player is prepared asynchronously, and stop() throws while it is still preparing;
        // reset() is allowed in every state.
        mediaPlayer.reset()
        videoPrepare = false
        timerSeek.cancel()
        timerSeek = Timer()
        currentSeek = 0
        resetPlayUi()
        selectBackCamera()
        openCamera()
        isPausePlay = false
        isPlayComplete = false
    }

    private fun sendVideo() {
        sendVideoResult()
    }

    /**
     * Failures, including a SecurityException when the camera permission is missing, are only
     * printed. On success the device arrives in mCameraDeviceStateCallback.onOpened.
     */
    @SuppressLint("MissingPermission")
    fun openCamera() {
        try {
            cameraManager?.openCamera(mCurrentSelectCamera, mCameraDeviceStateCallback!!, mChildHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * preparePlayer is asynchronous. It returns right after prepareAsync, and the player is usable
     * only once onPrepared sets videoPrepare.
     */
    fun preparePlayer(texture: SurfaceTexture) {
        try {
            mediaPlayer.release()
            videoPrepare = false
            // The previous player is released, then replaced by a new one built from the recorded
            // file and drawn onto this view's SurfaceTexture.
            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(this@NewMediaRecordActivity, Uri.parse(path))
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setSurface(Surface(texture))
            mediaPlayer.setOnPreparedListener { mediaPlayerPrepared ->
                Log.i("dbgxxx", "t")
                ViewUtils.gone(findViewById<ImageView>(R.id.img))
                // Seeking, starting and then pausing draws the frame at currentSeek onto the
                // texture and leaves the player paused. The poster image is hidden just before
                // this.
                mediaPlayerPrepared.seekTo(currentSeek)
                mediaPlayerPrepared.start()
                mediaPlayerPrepared.pause()
                videoPrepare = true
            }
            mediaPlayer.setOnCompletionListener {
                // At the end, the player rewinds to 0 and the progress timer is replaced. The bar
                // stays at 100 and startTime copies endTime, so the finished state is visible
                // until the user plays or seeks again.
                currentSeek = 0
                timerSeek.cancel()
                timerSeek = Timer()
                mediaPlayer.seekTo(currentSeek)
                findViewById<SeekBar>(R.id.progress).setProgress(100)
                findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_play)
                findViewById<CustomTextView>(R.id.play_txt).text = getText(R.string.play)
                isPlayComplete = true
                findViewById<CustomTextView>(R.id.startTime).text =
                    findViewById<CustomTextView>(R.id.endTime).text
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            videoPrepare = false
            e.printStackTrace()
        }
    }

    fun selectBackCamera() {
        // Selects the first camera that reports LENS_FACING_BACK. If none does, or the query
        // fails, mCurrentSelectCamera is left unchanged.
        try {
            for (cameraId in cameraManager?.cameraIdList!!) {
                val characteristics = cameraManager?.getCameraCharacteristics(cameraId)
                val lensFacing = characteristics?.get(CameraCharacteristics.LENS_FACING)
                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCurrentSelectCamera = cameraId
                    return
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun sendVideoResult() {
        // The thumbnail is written off the main thread. The result is set and the activity
        // finishes on the UI thread. If no bitmap was taken, thumbPath is still returned, but
        // nothing is written to it.
        doAsync {
            Log.i("dbgx", "size is ${File(path).length()}")
            bitmap?.let {
                ImageUtil.saveImage(
                    it,
                    thumbPath
                )
            }
            uiThread {
                val intent = Intent()
                intent.putExtra("video_path_key", path)
                intent.putExtra("video_thumb_key", thumbPath)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun startProgressTimer() {
        // Runs every 500 ms on the Timer's thread and posts the label and bar updates to the UI
        // thread. For example, position 3000 of 12000 ms gives p = 0.25, progress 25 and startTime
        // "00:03".
        val t = object : TimerTask() {
            override fun run() {
                val p = mediaPlayer.currentPosition /
                        mediaPlayer.duration.toDouble()
                Log.i(
                    "dbgpro", "$p" + "***" + (100 * p).toInt() + "***" +
                            mediaPlayer.currentPosition +
                            "***" + mediaPlayer.duration.toDouble()
                )
                runOnUiThread {
                    findViewById<CustomTextView>(R.id.startTime).text = formatTime(
                        floor(
                            mediaPlayer.currentPosition / 1000.0
                        ).toInt(), false
                    )
                    findViewById<SeekBar>(R.id.progress).setProgress((100 * p).toInt())
                }
            }
        }
        timerSeek.schedule(t, 0, 500)
    }

    private fun startRecording() {
        // The order matters: the session is rebuilt around a prepared recorder before start() is
        // called, and the counter starts last.
        videoTime = "00:00"
        startCaptureSession()
        mMediaRecorder?.start()
        startTimer()
    }

    private fun startTimer() {
        // Each emitted value is the incremented timerCount. The subscriber updates the label on
        // the main thread.
        timer = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000)
                timerCount += 1
                return@map timerCount
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { timerCount ->
                // recording is limited to 120 seconds
                if (timerCount > 120) {
                    this@NewMediaRecordActivity.timerCount -= 1
                    findViewById<CustomTextView>(R.id.record_time).text =
                        formatTime(this@NewMediaRecordActivity.timerCount, false)
                    findViewById<ImageView>(R.id.recordStop).performClick()
                    timer?.dispose()
                } else {
                    findViewById<CustomTextView>(R.id.record_time).text =
                        formatTime(timerCount, true)
                }
            }
    }

    private fun stopRecording() {
        // The repeating request is stopped and the session closed before the recorder stops. The
        // recorder is then released and set to null, so the next startCaptureSession builds a new
        // one.
        try {
            mCameraCaptureSession?.stopRepeating()
            mCameraCaptureSession?.close()
            mCameraCaptureSession = null
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        mMediaRecorder?.stop()
        mMediaRecorder?.reset()
        mMediaRecorder?.release()
        mMediaRecorder = null
        // resetTimer must run before anything else reads timerCount, because it turns the count
        // into videoTime and then sets it to zero.
        resetTimer()
        releaseCamera()
    }

    private fun resetTimer() {
        timer?.dispose()
        // Formatted before the count is zeroed. For example, 15 seconds becomes "00:15" for
        // endTime.
        videoTime = formatTime(timerCount, false)
        findViewById<CustomTextView>(R.id.record_time).text = "00:00"
        timerCount = 0
    }

    private fun switchCamera() {
        // Swaps between the two fixed ids and reopens the camera. The flash flag and icon go back
        // to off for the newly opened device.
        mCameraDevice?.close()
        mCurrentSelectCamera = if (mCurrentSelectCamera == backId) {
            frontId
        } else {
            backId
        }
        openCamera()
        toOpenFlashLight = false
        findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
    }

    private fun setFlashLight(b: Boolean) {
        // b is the current value of toOpenFlashLight. true writes FLASH_MODE_OFF and false writes
        // FLASH_MODE_TORCH. After the request is resubmitted, the flag becomes !b, so each
        // successful call toggles it.
        val characteristics = cameraManager?.getCameraCharacteristics(mCurrentSelectCamera)
        val available = characteristics?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
        // Also covers missing characteristics or a missing key, since anything other than true
        // ends here with a toast.
        if (available != true) {
            Toast.makeText(
                this@NewMediaRecordActivity,
                ResourceUtils.getString(
                    this@NewMediaRecordActivity,
                    R.string.flash_light_error
                ), Toast.LENGTH_SHORT
            ).show()
            return
        }
        try {
            if (b) {
                mPreviewCaptureRequest?.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_OFF
                )
            } else {
                mPreviewCaptureRequest?.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_TORCH
                )
            }
            // If no session exists yet, nothing is submitted. The mode stays on the builder, and
            // onConfigured uses it later.
            mPreviewCaptureRequest?.let { mCameraCaptureSession?.setRepeatingRequest(it.build(), null, null) }
            toOpenFlashLight = !b
        } catch (e: Exception) {
            // On failure the flag is left as it was, and the icon is reset to match it.
            findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
            e.printStackTrace()
            Toast.makeText(
                this@NewMediaRecordActivity,
                ResourceUtils.getString(
                    this@NewMediaRecordActivity,
                    R.string.flash_light_error
                ), Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Switches to the playback layout. When a bitmap exists, it is shown as a poster in place of
     * the hidden camera preview, and the flash state goes back to off.
     */
    private fun showIdleUi() {
        ViewUtils.gone(findViewById<ImageView>(R.id.recordStop))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.top_background))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.record_time))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.back_bottom))
        ViewUtils.gone(findViewById<ImageView>(R.id.flashIcon))
        findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_play)
        findViewById<CustomTextView>(R.id.play_txt).text = getText(R.string.play)
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.back_bottom_play))
        ViewUtils.visible(findViewById<ImageView>(R.id.img))
        if (bitmap != null) {
            findViewById<ImageView>(R.id.img).setImageBitmap(bitmap)
            findViewById<TextureView>(R.id.texture).visibility = View.GONE
        }
        findViewById<CustomTextView>(R.id.endTime).text = videoTime
        toOpenFlashLight = false
        findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
    }

    /**
     * Hides the idle controls and shows the stop button. The time label gets a red background
     * while recording.
     */
    private fun showRecordingUi() {
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.back_bottom))
        ViewUtils.gone(findViewById<ImageView>(R.id.flashIcon))
        ViewUtils.visible(findViewById<ImageView>(R.id.recordStop))
        findViewById<CustomTextView>(R.id.record_time).setBackgroundColor(
            resources.getColor(
                R.color.red
            )
        )
    }

    /**
     * Undoes showIdleUi and showRecordingUi. Playback controls and the poster are hidden, and the
     * preview, flash, bottom bar and a transparent time label are shown again.
     */
    private fun resetPlayUi() {
        findViewById<CustomTextView>(R.id.startTime).text = "00:00"
        findViewById<SeekBar>(R.id.progress).setProgress(0)
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.back_bottom_play))
        ViewUtils.gone(findViewById<ImageView>(R.id.img))
        ViewUtils.visible(findViewById<LinearLayout>(R.id.top_background))
        ViewUtils.visible(findViewById<ImageView>(R.id.flashIcon))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.back_bottom))
        ViewUtils.visible(findViewById<TextureView>(R.id.texture))
        ViewUtils.visible(findViewById<CustomTextView>(R.id.record_time))
        findViewById<CustomTextView>(R.id.record_time).setBackgroundColor(
            resources.getColor(
                R.color.transparent
            )
        )
    }

    private fun releaseCamera() {
        mCameraDevice?.close()
    }

    private fun startCaptureSession() {
        // The preview-only session is closed first, because the new session needs the recorder
        // surface added to its outputs.
        try {
            mCameraCaptureSession?.apply {
                this.stopRepeating()
                this.close()
                mCameraCaptureSession = null
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        if (mMediaRecorder == null) {
            createRecorder()
        }
        // configureRecorder calls prepare(). MediaRecorder.getSurface is valid only after prepare,
        // so this call must come before mMediaRecorder!!.surface.
        configureRecorder()
        val previewTexture =
            findViewById<TextureView>(R.id.texture).surfaceTexture
        previewTexture?.setDefaultBufferSize(cameraSize.width, cameraSize.height)
        val previewSurface = Surface(previewTexture)
        val mediaRecoderSurface = mMediaRecorder!!.surface
        try {
            mPreviewCaptureRequest =
                mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            mPreviewCaptureRequest?.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
            mPreviewCaptureRequest?.addTarget(previewSurface)
            mPreviewCaptureRequest?.addTarget(mediaRecoderSurface)
            mCameraDevice?.createCaptureSession(
                listOf(
                    previewSurface,
                    mediaRecoderSurface
                ), mSessionStateCallback!!, mChildHandler
            )
            // Keeps the torch on across the new session. With toOpenFlashLight true,
            // setFlashLight(false) writes TORCH onto the new builder while no session exists yet,
            // and the flag stays true.
            if (toOpenFlashLight) {
                setFlashLight(!toOpenFlashLight)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun configureRecorder() {
        // Any earlier file at this path is deleted, so each recording starts from an empty file.
        val video = File(path)
        if (video.exists()) {
            video.delete()
        }
        mMediaRecorder!!.apply {
            // MediaRecorder requires this order: sources first, then output format, then encoders
            // and parameters, then the output file and prepare.
            setAudioSource(MediaRecorder.AudioSource.DEFAULT)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            // 2 * 1024 * 1024 = 2,097,152 bits per second.
            setVideoEncodingBitRate((2 * 1024 * 1024))
            setVideoFrameRate(20)
            setVideoSize(640, 480)
            // 121000 ms is one second more than the 120-second cap that the counter enforces.
            setMaxDuration(121000)
            // The rotation written into the file depends on which of the two companion ids is
            // selected: 270 for backId, 90 otherwise.
            setOrientationHint(if (mCurrentSelectCamera == backId) 270 else 90)
            setPreviewDisplay(Surface(findViewById<TextureView>(R.id.texture).surfaceTexture))
            setOutputFile(video.absolutePath)
            try {
                prepare()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // Picks the JPEG output size whose dimensions best fit the screen, falling back to 640x480.
    private fun getMatchingSize(): Size {
        var selectedSize: Size? = null
        try {
            // Output sizes are read from the frontId camera's characteristics, whichever camera is
            // open.
            val outputSizes = cameraManager?.getCameraCharacteristics(frontId)
                ?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.JPEG)
            val displayMetrics = resources.displayMetrics

            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            Log.e("NewMediaRecordActivity", "getMatchingSize2: 屏幕密度宽度=$width")
            Log.e("NewMediaRecordActivity", "getMatchingSize2: 屏幕密度高度=$height")
            // The score compares screen width with each size's height, since sensor sizes are
            // listed landscape. A candidate more than 200 px away from the current best score
            // replaces it only if it is closer. Within 200 px, the tie is decided by how close
            // size.width is to screen height. For example, on a 1080x2340 screen, 1920x1080 (diff
            // 0) wins, and a later 1280x720 (diff 360) does not replace it.
            val maxDiffs = width
            var currentDiffs = maxDiffs

            // A null size array throws here. The exception is caught, and the method falls back to
            // 640x480.
            for (size in outputSizes!!) {
                Log.i(
                    "NewMediaRecordActivity", "current itemSize w=${size.width}h=${size.height}"
                )
                val diffs = abs(width - size.height)
                if (abs(currentDiffs - diffs) > 200) {
                    if (currentDiffs > diffs) {
                        currentDiffs = diffs
                        selectedSize = size
                    }
                } else {
                    if (selectedSize == null) {
                        selectedSize = size
                        currentDiffs = diffs
                    } else if (abs(height - size.width) < abs(height - selectedSize.width)) {
                        selectedSize = size
                        currentDiffs = diffs
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (selectedSize == null) {
            Log.e("NewMediaRecordActivity", "something wrong ,camera choosed failed ,use default")
            selectedSize = Size(640, 480)
        }
        Log.e("NewMediaRecordActivity", "getMatchingSize2: 选择的分辨率宽度=${selectedSize.width}")
        Log.e("NewMediaRecordActivity", "getMatchingSize2: 选择的分辨率高度=${selectedSize.height}")
        return selectedSize
    }

    // Formats seconds as mm:ss; while recording, the last ten seconds show the remaining time instead.
    private fun formatTime(timerCount: Int, isRecord: Boolean): String {
        // Seconds map to "mm:ss" by range. For example, 5 gives "00:05", 65 gives "01:05" and 95
        // gives "01:35". Negative values and values above 129 give "00:00".
        var temp = if (timerCount in 0..9) {
            "00:0$timerCount"
        } else if (timerCount in 10..59) {
            "00:$timerCount"
        } else if (timerCount in 60..69) {
            "01:0${timerCount - 60}"
        } else if (timerCount in 70..119) {
            if (isRecord && timerCount >= 110) {
                // The remaining-seconds string is split at the full-width comma, and only its
                // first part is shown.
                val spec: List<String> = ResourceUtils.getString(
                    this@NewMediaRecordActivity,
                    R.string.time_remain_x_second,
                    120 - timerCount
                ).split("，")
                spec[0]
            } else {
                "01:${timerCount - 60}"
            }
        } else if (timerCount in 120..129) {
            // While recording, 120 to 129 show an empty label. Otherwise they show "02:0x".
            if (isRecord) "" else "02:0${timerCount - 120}"
        } else {
            "00:00"
        }
        return temp
    }

    /**
     * The two fixed camera ids. switchCamera alternates between them, and configureRecorder reads
     * them for orientation.
     */
    companion object {
        val backId = "1"
        val frontId = "0"
    }
}
