/*
 * Sizes an ImageView so its padded content box keeps the drawable's width-to-height proportion.
 * The constructor reads the aspect mode bits and an optional ancestor cap from XML attributes into
 * final fields. onMeasure then takes the spec sizes minus padding, may shrink them to a ratio of a
 * named ancestor's size, and passes EXACTLY specs built from the drawable's intrinsic size to
 * ImageView.onMeasure. Whenever the drawable, its intrinsic size or the mode bits are missing, the
 * original specs are passed through unchanged.
 */
package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio. The available size can
 * be capped by a ratio of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectMode drives height from width and bit 2 drives width from height; value 3
		// sets both, and the default 0 sets neither.
		widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		
		// -1 means no ancestor is named, and the cap step in onMeasure is then skipped.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		// Both ratios default to 1, and when both stay 1 the ancestor search is skipped even if an
		// id is given.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// These are content sizes inside the padding, and they go negative when the padding is
		// larger than the spec size.
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Cap the available size by a ratio of the ancestor view's size
		if(parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// The walk starts at the direct parent and stops at the first ancestor whose id
			// matches.
			for(View curView = (View) this.getParent(); curView != null; curView = (View) curView.getParent()) {
				if(curView.getId() == parentViewId) {
					ViewGroup.LayoutParams layoutParams = curView.getLayoutParams();
					if(layoutParams != null) {
						// A positive fixed layout width is used, otherwise the ancestor's last
						// measured width, since MATCH_PARENT and WRAP_CONTENT are negative. For
						// example, a 1000 px ancestor with widthRatio 0.5 and 20 px padding gives
						// a maxWidth of 480.
						double maxWidth = (layoutParams.width > 0 ? layoutParams.width : curView.getMeasuredWidth()) * widthRatio;
						maxWidth -= horizontalPadding;
						double maxHeight = (layoutParams.height > 0 ? layoutParams.height : curView.getMeasuredHeight()) * heightRatio;
						maxHeight -= verticalPadding;
						// The cap can only lower a size, and only when the cap is positive.
						if(maxWidth > 0 && widthSize > maxWidth) { widthSize = maxWidth; }
						if(maxHeight > 0 && heightSize > maxHeight) { heightSize = maxHeight; }
					}
					break;
				}
			}
		}
		
		double intrinsicWidth = 0;
		double intrinsicHeight = 0;
		double scale = 0;
		Drawable drawable = getDrawable();
		if(drawable != null) {
			if(widthDriven && heightDriven) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale makes the drawable fit both sides. For example, a 400x300
					// content box with a 200x100 drawable gives min(2, 3) = 2, so the measured
					// size is 400x200 plus padding. abs keeps the scale from going negative when
					// padding exceeded the spec.
					scale = Math.min(Math.abs(widthSize / intrinsicWidth), Math.abs(heightSize / intrinsicHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables that report no intrinsic size, such as those returning -1, fall
					// back to normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(widthDriven) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				if(intrinsicWidth > 0) {
					// The width spec is kept as is, and the height becomes widthSize *
					// intrinsicHeight / intrinsicWidth rounded half up, plus padding. For example,
					// 300 wide with a 200x100 drawable gives 150.
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int) (0.5 + widthSize * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(heightDriven) {
				intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicHeight > 0) {
					// This mirrors the width-driven case, deriving the width from the height and
					// keeping the height spec.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + heightSize * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
}
