/*
 * Vertical level meter: setAmp stores the magnitude and redraws, and onDraw stacks 20 px bars from
 * the bottom, green low, yellow higher and red near the top. The amplitude scale is 200 for full
 * height. For example, with a height of 400 and amp 100, altDraw is 200 and bars are drawn at i =
 * 400, 380 … 220. Bars above 400/2.4 ≈ 166 are green, those down to 120 are yellow, and the rest
 * are red.
 */
package selvevex.voice2pc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RetornoMic extends View {
    private final String verdeOn = "#00FF18";
    private final String amareloOn = "#FFFA00";
    private final String vermelhoOn = "#FF1E00";
    private Paint paint = new Paint(0);
    private float amp;

    public void setAmp(float amp) {
        // Negative levels are drawn the same as positive ones.
        this.amp = Math.abs(amp);
        invalidate();
    }

    public RetornoMic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Levels below 2 draw nothing, which leaves the meter empty during silence.
        if(amp >= 2) {
            paint.setColor(Color.parseColor(verdeOn));
            paint.setStyle(Paint.Style.FILL);
            // draw 20px bars from the bottom up to the level, colored by height
            int altDraw = getHeight()-(int) (amp * ((double) getHeight() /200));
            for (int i = getHeight(); i > altDraw; i-= 20) {
                if(i > getHeight()/2.4) paint.setColor(Color.parseColor(verdeOn));
                else if(i <= getHeight()/2.4 && i > 120) paint.setColor(Color.parseColor(amareloOn));
                else paint.setColor(Color.parseColor(vermelhoOn));
                canvas.drawRect(0, i-20, getWidth(), i, paint);
            }
        }
    }
}
