/*
 * Draws the image cropped to a circle centred in the padded content area, with an optional ring on
 * its edge and a fill laid over it while pressed. The constructor and each image setter turn the
 * current drawable into a bitmap shader on bitmapPaint. onSizeChanged computes the circle bounds
 * and then the shader matrix, so the image is scaled to cover the circle. Touches count only
 * inside the circle, and the pressed flag they set is read by onDraw.
 */
package com.jalmetor.mstoorfacility.Elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.jalmetor.mstoorfacility.R;

public class CIV extends AppCompatImageView {
    /**
     * Used as the pressed fill when the highlightColor attribute is absent or the view is built in
     * code.
     */
    private static final int DEFAULT_HIGHLIGHT_COLOR = 0x32000000;

    private final Paint   bitmapPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint   strokePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint   background = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * bitmapDrawBounds is the square holding the circle; strokeBounds is that square shrunk by
     * half the stroke width on each side, so the ring drawn on it ends exactly at the circle's
     * edge.
     */
    private final RectF   strokeBounds = new RectF();
    private final RectF   bitmapDrawBounds = new RectF();
    /**
     * Maps bitmap pixels onto bitmapDrawBounds; rebuilt by updateBitmapSize whenever the bitmap or
     * the bounds change.
     */
    private final Matrix  shaderMatrix = new Matrix();

    /**
     * Set by a down inside the circle and cleared on up or cancel; drawHighlight reads it.
     */
    private boolean pressed;
    private Paint pressedPaint;
    private boolean highlightEnabled;

    private Bitmap bitmap;
    private Shader bitmapShader;
    /**
     * An overridden image setter run from the superclass constructor comes before this class's
     * fields are assigned; while this stays false, setupBitmap returns at once.
     */
    private boolean initialized;

    public CIV(Context context) {
        this(context, null);
    }

    public CIV(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes the ring width is 0, so drawStroke draws nothing, and highlighting
        // starts enabled.
        int borderColor           = 0;
        float borderWidth           = 0;
        int pressedColor          = DEFAULT_HIGHLIGHT_COLOR;
        boolean highlightEnabledTmp = true;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CIV, 0, 0);
            borderColor = a.getColor(R.styleable.CIV_strokeColor, 0);
            // getDimensionPixelSize converts a dp or sp value to whole pixels.
            borderWidth = a.getDimensionPixelSize(R.styleable.CIV_strokeWidth, 0);
            highlightEnabledTmp = a.getBoolean(R.styleable.CIV_highlightEnabled, true);
            pressedColor = a.getColor(R.styleable.CIV_highlightColor, DEFAULT_HIGHLIGHT_COLOR);
            a.recycle();
        }

        strokePaint.setColor(borderColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(borderWidth);

        background.setColor(Color.parseColor("#33777777"));

        pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedPaint.setColor(pressedColor);
        pressedPaint.setStyle(Paint.Style.FILL);
        highlightEnabled = highlightEnabledTmp;

        initialized = true;

        // Picks up any drawable the superclass set while initialized was still false.
        setupBitmap();
    }

    /**
     * onDraw never calls the superclass, so the image reaches the screen only through bitmapPaint;
     * each setter must rebuild that shader from the new drawable.
     */
    @Override public void setImageResource(int resId) {
        super.setImageResource(resId);
        setupBitmap();
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setupBitmap();
    }

    @Override public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setupBitmap();
    }

    @Override public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setupBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float strokeWidth = strokePaint.getStrokeWidth();

        // A stroke is centred on its path, so insetting by half its width keeps the ring inside
        // the circle; a width of 4 insets each side by 2.
        float offset = strokeWidth / 2;

        updateCircleDrawBounds(bitmapDrawBounds);

        strokeBounds.set(bitmapDrawBounds);
        strokeBounds.inset(offset, offset);

        // Must follow the bounds update, since the shader scale is derived from bitmapDrawBounds.
        updateBitmapSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside returns false, so this view is not sent the rest of that gesture.
                if (isInCircle(event.getX(), event.getY())) {
                    pressed = true;
                    invalidate();
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The press is cleared before the position check, so the highlight goes away even
                // when the finger lifts outside the circle.
                pressed = false;
                invalidate();
                if(!isInCircle(event.getX(), event.getY())) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent that takes the gesture over (a scroll) ends it here, with no up.
                pressed = false;
                invalidate();
                break;
        }

        // Down and up events inside the circle are always consumed
        return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_UP;
    }

    @Override protected void onDraw(Canvas canvas) {
        // Order sets the layering: image first, ring over it, pressed fill on top.
        drawBitmap(canvas);
        drawStroke(canvas);
        drawHighlight(canvas);
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
        invalidate();
    }

    public int getHighlightColor() {
        return pressedPaint.getColor();
    }

    public void setHighlightColor(int pressedColor) {
        this.pressedPaint.setColor(pressedColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    protected void drawHighlight(Canvas canvas) {
        if(highlightEnabled) {
            if(pressed) {
                canvas.drawOval(bitmapDrawBounds, pressedPaint);
            }
        }
    }

    protected void drawStroke(Canvas canvas) {
        // A Paint width of 0 would draw a one-pixel hairline, so a zero width is skipped entirely.
        if (strokePaint.getStrokeWidth() > 0) {
            canvas.drawOval(strokeBounds, strokePaint);
        }
    }

    protected void drawBitmap(Canvas canvas) {
        // With no bitmap the paint has no shader and a flat colour, so this fills a plain disc.
        canvas.drawOval(bitmapDrawBounds, bitmapPaint);
    }

    /**
     * Example: a 200x100 view with no padding gives content 200x100; the width is larger, so left
     * moves by 50 and the diameter is 100, giving bounds (50, 0, 150, 100). Equal sides take the
     * else branch and add 0.
     */
    protected void updateCircleDrawBounds(RectF bounds) {
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float left = getPaddingLeft();
        float top = getPaddingTop();

        if (contentWidth > contentHeight) {
            left += (contentWidth - contentHeight) / 2f;
        } else {
            top += (contentHeight - contentWidth) / 2f;
        }

        float diameter = Math.min(contentWidth, contentHeight);
        bounds.set(left, top, left + diameter, top + diameter);
    }

    private void setupBitmap() {
        if (!initialized) {
            return;
        }
        bitmap = getBitmapFromDrawable(getDrawable());
        if (bitmap != null) {
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapPaint.setShader(bitmapShader);
            // Before the first layout the bounds are empty and the scale comes out 0;
            // onSizeChanged runs this again with real bounds.
            updateBitmapSize();
        } else {
            // The previous shader is taken off the paint, so the flat colour shows.
            bitmapPaint.setShader(null);
            bitmapPaint.setColor(Color.parseColor("#eeeeee"));
        }
    }

    private void updateBitmapSize() {
        if (bitmap == null) {
            return;
        }

        float dx = 0, dy = 0;

        float scale;
        // The shorter side is scaled to the diameter and the longer side centred. Example: a
        // 100x200 bitmap in 100-wide bounds at (0, 0) gives scale 1 and dy = 0 - 100 + 50 = -50,
        // putting the bitmap's middle at the circle's centre. A square bitmap takes the else
        // branch.
        if(bitmap.getWidth() < bitmap.getHeight()) {
            scale = bitmapDrawBounds.width() / bitmap.getWidth();
            dx = bitmapDrawBounds.left;
            dy = bitmapDrawBounds.top - ((bitmap.getHeight() * scale) /2) + (bitmapDrawBounds.width()/2);
        } else {
            scale = bitmapDrawBounds.height() / bitmap.getHeight();
            dx = bitmapDrawBounds.left - ((bitmap.getWidth() * scale) /2) + (bitmapDrawBounds.width()/2);
            dy = bitmapDrawBounds.top;
        }

        // Scale is applied first and the translation after it, so dx and dy are in view pixels.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // A BitmapDrawable's own bitmap is used as is; any other drawable is rendered once into a
        // new ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private boolean isInCircle(float x, float y) {
        // Example: bounds (50, 0, 150, 100) give centre (100, 50) and radius 50; the point (140,
        // 80) lies 40 and 30 away, a distance of exactly 50, and counts as inside.
        return Math.sqrt(Math.pow(bitmapDrawBounds.centerX() - x, 2) + Math.pow(bitmapDrawBounds.centerY() - y, 2)) <= bitmapDrawBounds.width()/2;
    }
}
