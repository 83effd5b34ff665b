package com.bd.android.shared.extensions

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Clears the image from this [ImageView].
 */
fun ImageView.clear() {
    setImageDrawable(null)
}

/**
 * Loads an image from a URL into this [ImageView] as a circular image with a placeholder.
 *
 * @param url The image URL.
 * @param placeholderResId The resource ID for the placeholder image.
 */
fun ImageView.loadCircularImageFromUrl(url: String, placeholderResId: Int) {
    val options = Glide.with(this)
        .load(url)
        .placeholder(placeholderResId)
        .apply(RequestOptions.circleCropTransform())
    // The load starts only here; before this, options is just the configured request.
    options.into(this)
}

/**
 * Loads an image from a URL into this [ImageView] with a placeholder.
 *
 * @param url The image URL.
 * @param placeholderResId The resource ID for the placeholder and error images.
 * @param placeholderTintResId The optional color resource ID applied as a color filter to this view; -1 clears the filter.
 */
fun ImageView.loadImageFromUrl(url: String, placeholderResId: Int, placeholderTintResId: Int = -1) {
    val options = Glide.with(this)
        .load(url)
        .placeholder(placeholderResId)
        .error(ContextCompat.getDrawable(context, placeholderResId))
    // The filter is set on the view, not on the placeholder, so it also tints the loaded image.
    // The else branch clears a filter left by an earlier call on a reused view.
    if (placeholderTintResId != -1) {
        this.setColorFilter(ContextCompat.getColor(context, placeholderTintResId))
    } else {
        this.clearColorFilter()
    }
    options.into(this)
}

/**
 * Sets the color filter for this [ImageView].
 *
 * @param colorResId The color resource ID to apply.
 */
fun ImageView.setImageColor(colorResId: Int) {
    this.setColorFilter(ContextCompat.getColor(context, colorResId))
}
