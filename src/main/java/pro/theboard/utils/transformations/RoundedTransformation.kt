package pro.theboard.utils.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the picture's corners with the radius, leaving a transparent
 * margin of that many pixels on every side.
 */
class RoundedTransformation(private val radius: Int, private val margin: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        // ARGB_8888 leaves the margin and the cut corners transparent.
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The shader is not shifted, so the margin hides the source's edges rather than shrinking
        // the picture. At 100x100 with margin 10, source pixels 10..90 stay visible.
        val rect = RectF(margin.toFloat(), margin.toFloat(),
                (source.width - margin).toFloat(), (source.height - margin).toFloat())
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)

        // Picasso requires the source to be recycled once a new bitmap is returned.
        if (source != output) {
            source.recycle()
        }
        return output
    }

    /**
     * Both values are in the key, so each combination is cached on its own.
     */
    override fun key(): String = "rounded(radius=$radius, margin=$margin)"
}
