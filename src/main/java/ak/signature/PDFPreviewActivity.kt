/*
 * Renders every page of a PDF into screen-wide bitmaps stacked in a vertical layout. The PDF opens
 * read-only from the path extra when that file exists, otherwise from the Intent's data Uri. The
 * renderer stays open until onDestroy, and any failure while opening or drawing is logged and
 * finishes the screen.
 */
package ak.signature

import ak.im.ui.activity.SlideBaseActivity
import ak.im.utils.Log
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * Shows the pages of a PDF document: the file under "pdf_file_key", or the Intent's data Uri.
 */
class PDFPreviewActivity : SlideBaseActivity() {
    /**
     * Closed in onDestroy; stays null when no document opened.
     */
    private var renderer: PdfRenderer? = null

    companion object {
        private const val TAG = "PDFPreviewActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.im.R.layout.activity_pdf_preview)
        findViewById<TextView>(app.im.R.id.tv_title_back).setOnClickListener { finish() }
        val pages = findViewById<LinearLayout>(app.im.R.id.pdf_pages)
        try {
            val descriptor = openDocument() ?: run {
                Log.w(TAG, "no document to show")
                finish()
                return
            }
            // When the descriptor is not a readable PDF the renderer never owns it, so it is
            // closed here before the outer catch finishes the activity.
            val pdf = try {
                PdfRenderer(descriptor)
            } catch (e: Exception) {
                descriptor.close()
                throw e
            }
            renderer = pdf
            val width = resources.displayMetrics.widthPixels
            for (i in 0 until pdf.pageCount) {
                val page = pdf.openPage(i)
                // Keeps the page's aspect ratio at screen width: a 612x792 page on a 1080-pixel
                // screen gives 1080*792/612 = 1397. Long math avoids overflow, and
                // coerceAtLeast(1) guards zero widths and heights.
                val height = (width.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // A new bitmap is transparent, so pages that paint no background would otherwise
                // show through.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close()
                val image = ImageView(this)
                image.adjustViewBounds = true
                image.setImageBitmap(bitmap)
                pages.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        } catch (e: Exception) {
            Log.w(TAG, "cannot show the document:" + e.message)
            finish()
        }
    }

    private fun openDocument(): ParcelFileDescriptor? {
        val path = intent.getStringExtra("pdf_file_key")
        if (!path.isNullOrEmpty() && File(path).exists()) {
            return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        val uri = intent.data ?: return null
        return contentResolver.openFileDescriptor(uri, "r")
    }

    override fun onDestroy() {
        renderer?.close()
        super.onDestroy()
    }
}
