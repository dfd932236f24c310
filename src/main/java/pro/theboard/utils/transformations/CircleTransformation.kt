package pro.theboard.utils.transformations

import android.graphics.Bitmap
import com.squareup.picasso.Transformation
import pro.theboard.utils.GraphicUtil

/**
 * Picasso transformation that crops the centre of the picture to a circle of size x size pixels.
 */
class CircleTransformation(private val size: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // The result is always a new size x size bitmap.
        val output = GraphicUtil.transformBitmapToCircle(source, size)
        // Picasso requires the source to be recycled once a new bitmap is returned.
        if (source != output) {
            source.recycle()
        }
        return output
    }

    /**
     * The key includes the size so that Picasso caches each size separately.
     */
    override fun key(): String = "circle(size=$size)"
}
