/*
 * Picasso transformation that crops the source to a centred square and draws it into a new bitmap
 * with rounded corners through a clamped bitmap shader. Once the crop is a separate bitmap the
 * source is recycled, and the crop is recycled after drawing, so only the returned bitmap is left.
 * The cache key never changes.
 */
package pro.theboard.common.cards.generator

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import com.squareup.picasso.Transformation

class RoundedCornersTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)

        // Offsets centre the crop: a 400x300 source gives size 300, x 50 and y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when the crop covers it entirely, so the
        // source is recycled only if a copy was made.
        if (squaredBitmap != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, source.config)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        Log.e("test", source.width.toString() + " " + source.height + " " + size / 2.0f)

        // The rectangle matches the square bitmap exactly; radii are width/5 and height/3.
        val rectF = RectF(0.0f, 0.0f, size.toFloat(), size.toFloat())
        // For a 400x300 source the square is 300 wide but the radii are 80 and 100, so corners
        // come out elliptical rather than circular.
        canvas.drawRoundRect(rectF, source.width.toFloat() / 5, source.height.toFloat() / 3, paint)

        squaredBitmap.recycle()
        return bitmap
    }

    override fun key(): String {
        return "rounded_corners"
    }
}
