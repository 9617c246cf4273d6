/*
 * Shrinks an animated GIF and writes it out again through its own encoder. resizeGif decodes each
 * frame with Glide's StandardGifDecoder, which gets fresh bitmaps and arrays from FrameBitmaps. It
 * scales the frame to one fixed size and passes it, with its delay, to GifWriter. GifWriter writes
 * the header, a fixed palette and a loop extension once. For each frame it maps pixels to palette
 * indices and hands them to a new Lzw, which packs variable-width codes into sub-blocks; finish
 * must follow the last frame.
 */
package gif

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Writes the animated GIF read from input to output, scaled (never enlarged) to fit within
 * maxWidth x maxHeight, with every frame and its delay kept. Colours are mapped to a fixed
 * 252-colour palette; fully transparent pixels stay transparent. Both streams are closed.
 */
fun resizeGif(input: InputStream, output: OutputStream, maxWidth: Int, maxHeight: Int) {
    // The whole input is read into memory because the parser and the decoder both work on the byte
    // array.
    val data = input.use { it.readBytes() }
    val header = GifHeaderParser().setData(data).parseHeader()
    // The output is closed before throwing, so both streams end up closed on this path too.
    if (header.status != GifDecoder.STATUS_OK || header.numFrames <= 0) {
        output.close()
        throw IOException("not a readable gif")
    }
    val decoder = StandardGifDecoder(FrameBitmaps(), header, ByteBuffer.wrap(data))
    // The tighter ratio wins, capped at 1: 400x300 into 200x200 gives min(0.5, 0.667) = 0.5, so
    // 200x150.
    val scale = min(1f, min(maxWidth.toFloat() / header.width, maxHeight.toFloat() / header.height))
    val width = max(1, (header.width * scale).roundToInt())
    val height = max(1, (header.height * scale).roundToInt())
    output.use { out ->
        val writer = GifWriter(out, width, height)
        for (i in 0 until decoder.frameCount) {
            decoder.advance()
            val delay = decoder.nextDelay
            // A frame the decoder cannot produce is skipped, so the output can have fewer frames
            // than the input.
            val frame = decoder.nextFrame ?: continue
            val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
            writer.addFrame(scaled, delay)
            // Only a separate scaled copy is recycled, never the decoder's own bitmap.
            if (scaled !== frame) scaled.recycle()
        }
        writer.finish()
    }
}

/** Hands the decoder fresh buffers and bitmaps. */
private class FrameBitmaps : GifDecoder.BitmapProvider {
    override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
        Bitmap.createBitmap(width, height, config)

    override fun release(bitmap: Bitmap) {
        bitmap.recycle()
    }

    override fun obtainByteArray(size: Int): ByteArray = ByteArray(size)

    /**
     * Arrays are left to the garbage collector.
     */
    override fun release(bytes: ByteArray) {
    }

    override fun obtainIntArray(size: Int): IntArray = IntArray(size)

    override fun release(array: IntArray) {
    }
}

/** A GIF89a writer with one global palette: index 0 is transparent, 1..252 a 6x7x6 colour cube. */
private class GifWriter(private val out: OutputStream, private val width: Int, private val height: Int) {
    init {
        out.write("GIF89a".toByteArray())
        short(width)
        short(height)
        // The packed byte means a global table with 8-bit colour and 2^(7+1) = 256 entries; the
        // zero bytes give background index 0 and no aspect ratio.
        out.write(0xF7) // global table of 256 colours
        out.write(0)
        out.write(0)
        for (i in 0 until 256) {
            if (i in 1..252) {
                // Red is c / 42 (0..5), green c / 6 % 7 (0..6) and blue c % 6 (0..5), each
                // stretched to 0..255. Index 252 gives c = 251, which is white; indices 0 and
                // 253..255 are black.
                val c = i - 1
                out.write((c / 42) * 255 / 5)
                out.write((c / 6 % 7) * 255 / 6)
                out.write((c % 6) * 255 / 5)
            } else {
                out.write(0); out.write(0); out.write(0)
            }
        }
        // loop for ever
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
        out.write("NETSCAPE2.0".toByteArray())
        // Sub-block id 1 with a repeat count of 0, meaning loop for ever, then the terminator.
        out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00))
    }

    fun addFrame(frame: Bitmap, delayMs: Int) {
        val pixels = IntArray(width * height)
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        val indices = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Pixels under half alpha take index 0. The other pixels round each channel to 6, 7
            // and 6 levels: 0xFF808080 gives 3, 3, 3 and index 1 + (3*7 + 3)*6 + 3 = 148.
            indices[i] = if (p ushr 24 < 128) 0 else {
                val r = ((p shr 16 and 0xFF) * 5 + 127) / 255
                val g = ((p shr 8 and 0xFF) * 6 + 127) / 255
                val b = ((p and 0xFF) * 5 + 127) / 255
                (1 + (r * 7 + g) * 6 + b).toByte()
            }
        }
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04, 0x09)) // restore to background, transparent
        // GIF delays are in hundredths of a second, so 100 ms becomes 10.
        short(max(0, delayMs / 10))
        out.write(0)
        out.write(0)
        out.write(0x2C)
        short(0)
        short(0)
        short(width)
        short(height)
        out.write(0)
        // Each frame starts with a fresh code table and a width of 9 bits.
        Lzw(out).encode(indices)
    }

    fun finish() {
        out.write(0x3B)
        out.flush()
    }

    private fun short(v: Int) {
        out.write(v and 0xFF)
        out.write(v shr 8 and 0xFF)
    }
}

/** GIF's variable-length LZW with 8-bit pixels, written in 255-byte sub-blocks. */
private class Lzw(private val out: OutputStream) {
    private val clearCode = 256
    private val endCode = 257
    private var bits = 9
    private var maxCode = (1 shl bits) - 1
    private var nextCode = 258
    private var clearFlag = false
    private var acc = 0
    private var accBits = 0
    private val block = ByteArray(255)
    private var blockLen = 0

    fun encode(pixels: ByteArray) {
        // A minimum code size of 8 makes 256 the clear code and 257 the end code.
        out.write(8)
        val table = HashMap<Int, Int>()
        output(clearCode)
        if (pixels.isEmpty()) {
            output(endCode)
            flush()
            return
        }
        var prefix = pixels[0].toInt() and 0xFF
        for (i in 1 until pixels.size) {
            val c = pixels[i].toInt() and 0xFF
            val key = (prefix shl 8) or c
            val code = table[key]
            if (code != null) {
                prefix = code
                continue
            }
            output(prefix)
            prefix = c
            // Once 4096 codes exist, the table is emptied and a clear code is sent; output then
            // drops back to 9 bits.
            if (nextCode < 4096) {
                table[key] = nextCode++
            } else {
                table.clear()
                nextCode = 258
                clearFlag = true
                output(clearCode)
            }
        }
        output(prefix)
        output(endCode)
        flush()
    }

    private fun output(code: Int) {
        // Codes are packed least significant bit first.
        acc = acc or (code shl accBits)
        accBits += bits
        while (accBits >= 8) {
            byte(acc and 0xFF)
            acc = acc ushr 8
            accBits -= 8
        }
        // The width grows after a write once nextCode passes what it holds. A maxCode of 4096
        // stops the growth at 12 bits.
        if (nextCode > maxCode || clearFlag) {
            if (clearFlag) {
                bits = 9
                maxCode = (1 shl bits) - 1
                clearFlag = false
            } else {
                bits++
                maxCode = if (bits == 12) 4096 else (1 shl bits) - 1
            }
        }
    }

    private fun byte(b: Int) {
        block[blockLen++] = b.toByte()
        if (blockLen == 255) writeBlock()
    }

    private fun writeBlock() {
        if (blockLen > 0) {
            out.write(blockLen)
            out.write(block, 0, blockLen)
            blockLen = 0
        }
    }

    private fun flush() {
        // The last partial byte is padded with zero bits, followed by the zero-length block that
        // ends the data.
        if (accBits > 0) {
            byte(acc and 0xFF)
            acc = 0
            accBits = 0
        }
        writeBlock()
        out.write(0)
    }
}
