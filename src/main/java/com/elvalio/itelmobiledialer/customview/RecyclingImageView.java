package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.asyncloading.RecyclableDrawable;

/**
 * {@link ImageView} that notifies recyclable drawables when they are set on
 * or removed from this view.
 */
public class RecyclingImageView extends ImageView {

    @SuppressWarnings("unused")
    public RecyclingImageView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <p>In addition to the functionality of the standard {@link ImageView}
     * method, this implementation also notifies the new drawable that it is
     * displayed and the removed drawable that it is no longer displayed.</p>
     *
     * @param drawable the {@link android.graphics.drawable.Drawable} to set, or {@code null} to clear the content
     */
    @Override
    public void setImageDrawable(final Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        notifyDrawable(drawable, true);

        // Notify old Drawable so it is no longer being displayed
        notifyDrawable(previousDrawable, false);
    }

    /**
     * Notifies the drawable that it's displayed state has changed.
     *
     * @param drawable the ({@link android.graphics.drawable.Drawable}) to be notified.
     * @param isDisplayed an indication of whether the drawable is now displayed
     *                    {@code true} if it's currently being displayed.
     */
    private static void notifyDrawable(final Drawable drawable, final boolean isDisplayed) {
        // Only recyclable drawables are told their state; LayerDrawables are searched layer by
        // layer, and anything else, including null, is ignored.
        if (drawable instanceof RecyclableDrawable) {
            // The drawable is set to us so update
            ((RecyclableDrawable) drawable).setRecycling(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // Check all layers (the LayerDrawable)
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                // Recursion handles LayerDrawables nested inside other layers.
                notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }

    /**
     * Notifies the {@link android.graphics.drawable.Drawable} that it is no longer being
     * displayed.
     */
    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);
        // Clearing the drawable first marks it as no longer displayed before the view leaves the
        // window.
        super.onDetachedFromWindow();
    }
}
