/*
 * Clips the canvas to the largest circle centred in the view on every draw. If showsImage finds a
 * real image, NetworkImageView draws its bitmap inside that circle; otherwise the circle is filled
 * with defaultImageColour and the initials are drawn centred in white. Both setters store their
 * value and call invalidate, so the next onDraw uses it.
 */
package dk.velberel.commonmodules.logincomponent.api.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView drawn as a circle. Without a picture or default image it shows the initials
 * in white on the default image colour.
 */
public class RoundedNetworkImageView extends NetworkImageView {

    private final Path clipPath = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String initials = "";
    public int defaultImageColour = Color.GRAY;

    public RoundedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setInitials(String initials) {
        this.initials = initials;
        invalidate();
    }

    public void setDefaultImageColour(int defaultImageColour) {
        this.defaultImageColour = defaultImageColour;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The radius is half the shorter side, so a 120 by 80 view gets radius 40 centred at (60,
        // 40).
        float radius = Math.min(centerX, centerY);

        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        // The path object is reused across draws so onDraw allocates nothing, and reset clears the
        // previous frame's circle first.
        canvas.clipPath(clipPath);

        if (showsImage()) {
            super.onDraw(canvas);
            return;
        }

        paint.setColor(defaultImageColour);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(Color.WHITE);
        // The text height is 80% of the radius, so a radius of 40 gives 32 px text.
        paint.setTextSize(radius * 0.8f);
        // ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down to centre the glyphs; ascent -30 and descent 8 put the baseline at centerY
        // + 11.
        canvas.drawText(initials, centerX, centerY - (paint.descent() + paint.ascent()) / 2, paint);
    }

    /**
     * NetworkImageView clears the image with setImageBitmap(null), which leaves an empty
     * BitmapDrawable rather than no drawable.
     */
    private boolean showsImage() {
        Drawable drawable = getDrawable();
        return drawable != null && !(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null);
    }
}
