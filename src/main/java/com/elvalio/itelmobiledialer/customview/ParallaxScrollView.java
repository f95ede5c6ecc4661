package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * A ScrollView whose header image moves at half the scroll speed, so the content slides over it.
 */
public class ParallaxScrollView extends ScrollView {

    private ImageView parallaxImageView;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The image must sit inside this scroll view's content. Passing another image moves the effect
     * to it.
     */
    public void setImageViewToParallax(ImageView imageView) {
        if (parallaxImageView != null) {
            parallaxImageView.setTranslationY(0);
        }
        parallaxImageView = imageView;
        if (parallaxImageView != null) {
            parallaxImageView.setTranslationY(getScrollY() / 2f);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxImageView != null) {
            parallaxImageView.setTranslationY(t / 2f);
        }
    }
}
