/*
 * Draws a fixed Drawable inline in text, sizing it in getSize and placing it in draw. getSize must
 * run before draw, because getSize sets the drawable's bounds and draw reads them for placement.
 * The scale either follows the paint's text size relative to a reference size or is a fixed 7/8.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import jp.ne.talsalin.mail.html.TextScale;
import jp.ne.talsalin.mail.settings.MailSettings;

public class CenteredDrawableSpan extends DynamicDrawableSpan {

	private Drawable drawable;
	private Context context;
	private boolean scaleToText; // 文字サイズに統一する場合は true

	public CenteredDrawableSpan(Context context, Drawable d, int verticalAlignment, boolean scaleToText) {
		super(verticalAlignment);

		this.drawable = d;
		this.context = context;
		this.scaleToText = scaleToText;
	}

	/**
	 * Returns the adjusted scale based on the difference between the text size
	 * for the current activity and the default text size.
	 * 
	 * @param p The current Paint.
	 * @return Adjusted scale
	 */
	private float computeTextScale(Paint p) {
		int defaultTextSize = TextScale.getDefaultTextSize(context);

		MailSettings s = new MailSettings(context);
		int textSize = s.getTextSize();
		// Falls back to 16 when the saved size is not a number, so the comparison below still has
		// a value to use.
		int savedTextSize = 16;
		try {
			savedTextSize = Integer.parseInt(s.getSavedTextSize());
		} catch (NumberFormatException nfe) {
			// nop
		}
		float adjustScale = 1.0f;
		// Picks the reference size by comparing current and saved sizes. A larger current size
		// picks the large size, a smaller one picks the small size, and an equal one keeps the
		// default.
		if (textSize > savedTextSize) {
			defaultTextSize = TextScale.getLargeTextSize(context);
		} else if (textSize < savedTextSize) {
			defaultTextSize = TextScale.getSmallTextSize(context);
		}

		// Float division gives the scale; for example, a 24px paint against a reference of 16
		// gives 1.5.
		adjustScale = p.getTextSize() / defaultTextSize;

		return adjustScale;
	}

	@Override
	public void draw(Canvas canvas,
			 CharSequence text,
			 int start,
			 int end,
			 float x,
			 int top,
			 int y,
			 int bottom,
			 Paint paint) {
		Drawable b = drawable;
		canvas.save();

		// First puts the drawable's bottom on the line bottom, then lifts it by one of the amounts
		// below.
		int transY = bottom - b.getBounds().bottom;

		if (mVerticalAlignment == ALIGN_BASELINE) {
			transY -= bottom - y;
		} else {
			// Other alignments lift by a third of the gap between the line bottom and the font
			// descent. For example, bottom 40, y 30 and descent 6 give (40 - 36) / 3 = 1.
			transY -= (bottom - (paint.getFontMetricsInt().bottom + y)) / 3;
		}

		canvas.translate(x, transY);
		b.draw(canvas);
		canvas.restore();
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public int getSize(Paint paint,
			   CharSequence text,
			   int start,
			   int end,
			   Paint.FontMetricsInt metrics) {
		Drawable d = drawable;
		float adjustScale = 1.0f;
		Rect rect;
		if (scaleToText) {
			adjustScale = computeTextScale(paint);
		} else {
			// 視覚的に文字と調整する
			adjustScale = 7f / 8f;
		}
		rect = new Rect(0, 0,
		  (int) (d.getIntrinsicWidth() * adjustScale),
		  (int) (d.getIntrinsicHeight() * adjustScale));
		d.setBounds(rect);

		if (metrics != null) {
			// Reports the whole drawable height as ascent with zero descent, so the line grows to
			// fit the image.
			metrics.ascent = -rect.bottom;
			metrics.descent = 0;

			metrics.top = metrics.ascent;
			metrics.bottom = 0;
		}
		return rect.right;
	}

}
