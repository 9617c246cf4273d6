/*
 * The background step for sending a custom emoticon. It puts the chosen image into the global
 * cache, either through EmoticonManager.dealEmoticon or as a plain copy. It then points the shared
 * ref at the new file and hands the same ref to SendEmoticonUiCallback on the UI thread.
 */
package im.ui.view

import ak.im.sdk.manager.EmoticonManager
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.TimeUtil
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * 在后台处理自定义表情图片，完成后回到主线程发送
 */
class SendEmoticonWorkCallback(
    private val ref: Ref.ObjectRef<String>,
    private val layout: FaceRelativeLayout,
    private val tag: String,
) : (AnkoAsyncContext<FaceRelativeLayout>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<FaceRelativeLayout>) {
        try {
            val file = File(ref.element!!)
            val gifBigSize = 150 //gif大小 像素
            val imgSize = ImageUtil.readBitmapSize(File(ref.element!!).absolutePath)
            Log.i("FaceRelativeLayout", "xyzsize is ${imgSize[0]}*${imgSize[1]}")
            // The larger side decides the path, e.g. a 300×100 image (300 > 150) goes through
            // dealEmoticon, while a 120×80 image is copied as is.
            if (Math.max(imgSize[0], imgSize[1]) > gifBigSize) {
                // Adding the TimeUtil.getRightTime value before the original file name keeps
                // separate sends of the same file from sharing one cache name.
                val gifPath = FileUtil.getGlobalCachePath() + "gif_" +
                        TimeUtil.getRightTime() + "_" + file.name
                EmoticonManager.getInstance().dealEmoticon(ref.element!!, gifPath)
                // ref is updated only after the call returns, so an exception leaves it holding
                // the original path.
                ref.element = gifPath
            } else {
                val imagePath = FileUtil.getGlobalCachePath() + "emoticon_" +
                        TimeUtil.getRightTime() + "_" + file.name
                FileUtil.copyFile(file, imagePath)
                ref.element = imagePath
            }
        } catch (t: Throwable) {
            // Errors are only printed; the UI step below still runs with whatever path ref holds.
            t.printStackTrace()
        }
        ctx.uiThread(SendEmoticonUiCallback(layout, ref, tag))
    }
}
