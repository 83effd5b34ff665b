/*
 * Gives typed access to the toast_custom layout's icon, text and RelativeLayout root. inflate
 * builds the view tree and hands it to bind, which resolves each child once so callers can set the
 * toast's image and message directly.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bd.android.shared.R;

import androidx.viewbinding.ViewBindings;

public final class ToastCustomBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView ToastImage;

    @NonNull
    public final TextView ToastText;

    /**
     * The same object that getRoot returns. The layout's root fills this role, so it needs no id
     * lookup.
     */
    @NonNull
    public final RelativeLayout toastLayoutRoot;

    private ToastCustomBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ToastImage,
            @NonNull TextView ToastText, @NonNull RelativeLayout toastLayoutRoot) {
        this.rootView = rootView;
        this.ToastImage = ToastImage;
        this.ToastText = ToastText;
        this.toastLayoutRoot = toastLayoutRoot;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        int resource = R.layout.toast_custom;
        // Inflating detached and then adding the view lets a parent supply layout params while the
        // inflated view stays the root. A true flag needs a non-null parent.
        View root = inflater.inflate(resource, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToastCustomBinding bind(@NonNull View rootView) {
        // The image is checked before the text. If both are missing, the exception names only the
        // image id.
        int id = R.id.ToastImage;
        ImageView ToastImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ToastImage == null) {
            String name = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }
        id = R.id.ToastText;
        TextView ToastText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (ToastText == null) {
            String name = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }

        RelativeLayout toastLayoutRoot = (RelativeLayout) rootView;
        return new ToastCustomBinding((RelativeLayout) rootView, ToastImage, ToastText,
                toastLayoutRoot);
    }
}
