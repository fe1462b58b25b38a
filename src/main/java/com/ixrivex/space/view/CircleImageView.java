/*
 * Image view clipped to a rounded rectangle whose corner radius comes from a layout attribute or
 * setmRadius. Constructors chain into init, which reads the attribute and hands it to setmRadius;
 * that method turns on outline clipping with a round-rect outline for a non-zero radius and turns
 * clipping off for zero. The outline is computed from the current size and the radius field each
 * time it is queried.
 */
package com.ixrivex.space.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixrivex.space.R;

public class CircleImageView extends AppCompatImageView {

    private RectF mRectF;
    private Path mPath;
    private int mRadius;
    private ViewOutlineProvider viewOutlineProvider;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleImageViewV2);
        mRadius  = (int) ta.getDimension(R.styleable.CircleImageViewV2_customizeRadiusv2,0);
        ta.recycle();
        // The field already holds this value, so isChanged is false and no outline invalidation
        // happens during construction.
        setmRadius(mRadius);
    }

    public void setmRadius(int mRadius) {
        // Compared before the assignment: going from 0 to 16 marks a change and invalidates the
        // outline, while setting 16 again does not.
        boolean isChanged=mRadius!=this.mRadius;
        this.mRadius = mRadius;
        if (mPath == null)
            mPath = new Path();
        if (mRectF == null)
            mRectF = new RectF();
        if (this.mRadius!=0) {
            // Created once and reused on later calls.
            if (viewOutlineProvider==null){
                viewOutlineProvider = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, getWidth(), getHeight(), CircleImageView.this.mRadius);
                    }
                };
            }
            setOutlineProvider(viewOutlineProvider);
            setClipToOutline(true);
            mRectF.set(0, 0, getWidth(), getHeight());
            mPath.reset();
            mPath.addRoundRect(mRectF,mRadius, mRadius, Path.Direction.CW);
        }else {
            setClipToOutline(false);
        }
        if (isChanged){
            invalidateOutline();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }


}
