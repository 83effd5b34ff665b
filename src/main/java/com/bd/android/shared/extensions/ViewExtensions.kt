package com.bd.android.shared.extensions

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

private const val TAG = "ViewExtensions"

/**
 * Sets the text color for a list of [TextView] objects.
 *
 * @param views The list of TextViews to update.
 */
fun Int.applyToTextViews(views: List<TextView>) {
    // The receiver is a resolved color value, not a color resource ID.
    views.forEach { textView ->
        textView.setTextColor(this)
    }
}

/**
 * Retrieves a quantity string from resources.
 *
 * @param resId The resource ID of the plural string.
 * @param quantity The value to use for pluralization.
 * @return The formatted plural string.
 */
fun Fragment.getQuantityString(@PluralsRes resId: Int, quantity: Int): String {
    // No format arguments are passed, so placeholders in the plural are not filled; use
    // getQuantityStringWithValue for those.
    return this.resources.getQuantityString(resId, quantity)
}

/**
 * Retrieves a quantity string from resources with the given value formatted into the string.
 *
 * @param resId The resource ID of the plural string.
 * @param quantity The value to use for pluralization and for format placeholders.
 * @return The formatted plural string, e.g., "5 items".
 */
fun Fragment.getQuantityStringWithValue(@PluralsRes resId: Int, quantity: Int): String {
    // quantity is passed twice: first to pick the plural form, then as the format argument for its
    // placeholder.
    return this.resources.getQuantityString(resId, quantity, quantity)
}

/**
 * Retrieves a quantity string from resources with the given value formatted into the string.
 *
 * @param resId The resource ID of the plural string.
 * @param quantity The value to use for pluralization and for format placeholders.
 * @return The formatted plural string, e.g., "5 items".
 */
fun Context.getQuantityStringWithValue(@PluralsRes resId: Int, quantity: Int): String {
    // This is the same as the Fragment version, for callers holding only a Context.
    return this.resources.getQuantityString(resId, quantity, quantity)
}

/**
 * Inflates a child view for a ViewHolder from this parent [ViewGroup].
 *
 * @param layoutId The resource ID of the layout to inflate.
 * @return The inflated View.
 */
fun ViewGroup.getViewForViewHolder(layoutId: Int): View {
    // attachToRoot is false: the parent only supplies layout params, and the adapter's container
    // adds the view itself.
    return LayoutInflater.from(this.context).inflate(layoutId, this, false)
}

/**
 * Sets the visibility of a visible View to [View.GONE].
 */
fun View?.gone() {
    // Only a VISIBLE view is changed. An INVISIBLE view stays INVISIBLE, and so does
    // visibleIf(false) on it.
    if (this?.visibility == View.VISIBLE) {
        this.visibility = View.GONE
    }
}

/**
 * Sets the visibility of a View to [View.INVISIBLE].
 */
fun View?.invisible() {
    // takeIf skips the write when the view is already INVISIBLE, and a null receiver does nothing.
    this?.takeIf { it.visibility != View.INVISIBLE }?.visibility = View.INVISIBLE
}

/**
 * Sets the visibility of a View to [View.VISIBLE].
 */
fun View?.visible() {
    this?.takeIf { it.visibility != View.VISIBLE }?.visibility = View.VISIBLE
}

/**
 * Sets the visibility of a View based on a boolean condition.
 *
 * @param condition If true, the view is made visible; otherwise, it becomes gone.
 */
fun View?.visibleIf(condition: Boolean) {
    if (condition) visible() else gone()
}

/**
 * Checks if a [NestedScrollView] is at the top of its content.
 *
 * @return True if scrolled to the top, false otherwise.
 */
fun NestedScrollView.isAtTop(): Boolean {
    // getChildAt(0) is null when the scroll view has no child, which makes this throw.
    return this.scrollY == this.getChildAt(0).top
}

/**
 * Sets a click listener for a list of [View] objects.
 *
 * @param clickListener The click listener to attach.
 */
fun List<View>.setOnClickListener(clickListener: View.OnClickListener) {
    forEach { view -> view.setOnClickListener(clickListener) }
}

/**
 * Sets the text of a TextView using a string resource, but only if the resource ID is valid (not -1).
 *
 * @param stringResId The string resource ID.
 */
fun TextView.setTextSafe(@StringRes stringResId: Int) {
    // Only -1 is skipped; any other invalid ID still reaches setText.
    if (stringResId != -1) {
        setText(stringResId)
    }
}

/**
 * Sets the color of a TextView using a color resource, but only if the resource ID is valid (not -1).
 *
 * @param colorResId The color resource ID.
 */
fun TextView.setTextColorByResId(@ColorRes colorResId: Int) {
    if (colorResId != -1) {
        setTextColor(ContextCompat.getColor(context, colorResId))
    }
}

/**
 * Sets the color of a TextView's compound drawables (left, top, right, bottom).
 *
 * @param colorResId The color resource ID.
 */
fun TextView.setDrawablesColor(@ColorRes colorResId: Int) {
    // Empty drawable slots are null and are skipped. Each entry uses SRC_IN, so its shape keeps
    // and its color is replaced.
    this.compoundDrawables.forEach { drawable ->
        drawable?.setColorFilter(
            ContextCompat.getColor(context, colorResId),
            PorterDuff.Mode.SRC_IN
        )
    }
}

/**
 * Sets an image resource for an ImageView, but only if the resource ID is valid (not -1).
 *
 * @param imageResId The drawable resource ID.
 */
fun ImageView.setSafeImageResource(@DrawableRes imageResId: Int) {
    if (imageResId != -1) {
        setImageResource(imageResId)
    }
}

/**
 * Sets the color filter for an [ImageView], but only if the resource ID is valid (not -1).
 *
 * @param colorResId The color resource ID.
 */
fun ImageView.setIconColor(@ColorRes colorResId: Int) {
    // Unlike setImageColor, this skips -1 and leaves any existing filter in place.
    if (colorResId != -1) {
        this.setColorFilter(ContextCompat.getColor(this.context, colorResId))
    }
}

/**
 * Sets a click listener for a list of views within a [Fragment].
 *
 * @param clickListener The click listener to attach.
 * @param views The list of views to attach the listener to.
 */
fun Fragment.setClickListenerOnViews(clickListener: View.OnClickListener, views: List<View>) {
    views.forEach { view ->
        view.setOnClickListener(clickListener)
    }
}
