/*
 * Gives typed access to the sphoto_activity layout's camera preview. Both inflate overloads build
 * the view tree and pass it to bind, which looks up the PreviewView once and stores it with the
 * LinearLayout root.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;

import com.bd.android.shared.R;

import androidx.viewbinding.ViewBindings;

public final class SphotoActivityBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final PreviewView unlockFrame;

    private SphotoActivityBinding(@NonNull LinearLayout rootView, @NonNull PreviewView unlockFrame) {
        this.rootView = rootView;
        this.unlockFrame = unlockFrame;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SphotoActivityBinding inflate(
            @NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        int resource = R.layout.sphoto_activity;
        // The view is inflated detached and then added by hand. The parent still supplies layout
        // params, but the inflated view, not the parent, stays the binding's root. If
        // attachToParent is true, parent must not be null.
        View root = inflater.inflate(resource, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SphotoActivityBinding bind(@NonNull View rootView) {
        int id = R.id.unlock_frame;
        // A missing child throws NullPointerException naming the resource id. A root that is not a
        // LinearLayout throws ClassCastException at the cast below.
        PreviewView unlockFrame = (PreviewView) ViewBindings.findChildViewById(rootView, id);
        if (unlockFrame == null) {
            String name = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }
        return new SphotoActivityBinding((LinearLayout) rootView, unlockFrame);
    }
}
