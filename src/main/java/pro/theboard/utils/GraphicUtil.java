package pro.theboard.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.lapioworks.cards.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pro.theboard.BoardApp;

/**
 * Drawing helpers: tab dots with an opacity, map marker and cluster images, circular crops and
 * snapshots of views.
 */
public class GraphicUtil {

    /** A colour argument of -1 leaves the drawable's own colours. */
    private static final int NO_COLOR = -1;

    /** Longest side, in pixels, of an image re-encoded by {@link #decodeAndReturnBitmap(String)}. */
    private static final int MAX_IMAGE_SIDE = 1600;
    /**
     * JPEG quality on the 0..100 scale used by Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 85;

    public static Drawable setOpacityToDrawable(@DrawableRes int drawableRes, int alpha) {
        return setOpacityToDrawable(drawableRes, alpha, NO_COLOR);
    }

    /**
     * Returns a new copy of the drawable with the given alpha (0..255), tinted with the colour
     * unless it is -1; the shared drawable state is not changed.
     */
    public static Drawable setOpacityToDrawable(@DrawableRes int drawableRes, int alpha, int color) {
        // mutate() gives this drawable its own state. Without it, the alpha and the filter would
        // also change other drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(BoardApp.Companion.getContext(), drawableRes).mutate();
        drawable.setAlpha(alpha);
        if (color != NO_COLOR) {
            // SRC_IN keeps the drawable's shape from its alpha and replaces every visible colour
            // with this one.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static Bitmap wrapBitmapInFrame(Bitmap bitmap, int size, int color) {
        return wrapBitmapInFrame(bitmap, size, color, false);
    }

    /**
     * Draws the bitmap, scaled to fit, inside a round frame of the given colour; the result is
     * size x size pixels. With clipToCircle the picture is also cut to a circle, otherwise it is
     * drawn whole (a picture that is already round keeps its own shape).
     */
    public static Bitmap wrapBitmapInFrame(Bitmap bitmap, int size, int color, boolean clipToCircle) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;

        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(color);
        canvas.drawCircle(radius, radius, radius, framePaint);

        // The border is size/16 but at least 2 px. For example, size 64 gives a 4 px border and a
        // 56 px inner square.
        int border = Math.max(2, size / 16);
        int inner = size - border * 2;
        // For a size of 4 or less, inner is 0 or negative, and only the frame circle is returned.
        if (inner <= 0) {
            return result;
        }
        if (clipToCircle) {
            Bitmap circle = transformBitmapToCircle(bitmap, inner);
            // Drawn at the border offset, so the circle sits centred inside the frame.
            canvas.drawBitmap(circle, border, border, null);
        } else {
            Rect destination = new Rect(border, border, border + inner, border + inner);
            // A null source rectangle means the whole bitmap is drawn into the inner square.
            canvas.drawBitmap(bitmap, null, destination, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }

    /**
     * Crops the centre square of the bitmap, scales it to size x size and cuts it to a circle.
     */
    public static Bitmap transformBitmapToCircle(Bitmap bitmap, int size) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // The centre square uses the shorter side. A 300x200 bitmap at size 100 gives side 200, a
        // shift of -50 in x, and a scale of 0.5.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float scale = (float) size / side;
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f);
        // postScale runs after the translation, so the shift is in source pixels. Reversing the
        // order would move the crop by scaled pixels.
        matrix.postScale(scale, scale);

        // CLAMP only repeats edge pixels outside the bitmap, and the circle lies inside the
        // cropped square.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }

    /**
     * The badge of a marker group: a circle in the application colour with the text, for example
     * the item count, in white in its middle.
     */
    public static Bitmap createClusterGroupIcon(String text, int size) {
        Context context = BoardApp.Companion.getContext();
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.application_color));
        canvas.drawCircle(radius, radius, radius, circlePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, android.R.color.white));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        // The text is 40% of the icon; size 100 gives 40 px.
        textPaint.setTextSize(size / 2.5f);
        // The baseline is moved down by half the text height so the text is centred vertically.
        float baseline = radius - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, radius, baseline, textPaint);
        return result;
    }

    public static BitmapDescriptorBuilder getBitmapDescriptorBuilder() {
        return new BitmapDescriptorBuilder();
    }

    /**
     * Decodes the image at the path, reduced so its longer side is at most 1600 px, and writes it
     * again as a JPEG into the app's cache; returns the path of the new file.
     */
    public static String decodeAndReturnBitmap(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the size and returns no pixels.
        decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // The sample size stays a power of two and doubles only while the halved image still
        // reaches 1600 px. A 5000 px side gives a sample of 2 and decodes at 2500 px.
        while (longest / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decodeFile(path, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + path);
        }

        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // This exact reduction follows the sampling: 2500x1875 scales by 0.64 to 1600x1200.
        if (side > MAX_IMAGE_SIDE) {
            float scale = (float) MAX_IMAGE_SIDE / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            // createScaledBitmap may return the same object, and recycling it would destroy the
            // result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }

        File directory = new File(BoardApp.Companion.getContext().getCacheDir(), "images");
        directory.mkdirs();
        // Every call writes a new file, named by the current time in milliseconds.
        File output = new File(directory, "compressed_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + output, e);
        } finally {
            // The bitmap is recycled on success and on failure alike; the caller receives only the
            // path.
            bitmap.recycle();
        }
        return output.getAbsolutePath();
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (FileInputStream stream = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path, e);
        }
    }

    /**
     * Draws the view as it is laid out now into a bitmap of its size.
     */
    public static Bitmap retrieveBitmapFromView(View view) {
        // A view that is not laid out has width or height 0, and createBitmap throws on 0. The
        // bitmap is therefore at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A view without a background of its own is put on white, so a shared image is not
        // transparent; view.draw paints the view's background itself when it has one.
        if (view.getBackground() == null) {
            canvas.drawColor(ContextCompat.getColor(view.getContext(), android.R.color.white));
        }
        view.draw(canvas);
        return bitmap;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Builds a marker image from a drawable, tinted with a colour resource.
     */
    public static class BitmapDescriptorBuilder {

        private int drawableId;
        /**
         * A value of 0 means not set, and the drawable keeps its own colours.
         */
        private int colorRes;

        public BitmapDescriptorBuilder setDrawableId(@DrawableRes int drawableId) {
            this.drawableId = drawableId;
            return this;
        }

        public BitmapDescriptorBuilder setColor(@ColorRes int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        public BitmapDescriptor build() {
            Context context = BoardApp.Companion.getContext();
            // Mutated for the same reason as in setOpacityToDrawable.
            Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
            if (colorRes != 0) {
                drawable.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
            }
            // A drawable with no intrinsic size reports -1, so it is drawn at 1 px.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }
}
