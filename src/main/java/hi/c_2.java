package hi;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;

public abstract class c_2 {
	/**
	 * Does nothing by default. Subclasses override it to change the registry.
	 */
	public void a(@NonNull Context context, @NonNull com.bumptech.glide.a_2 glide, @NonNull Registry registry) {
	}
}
