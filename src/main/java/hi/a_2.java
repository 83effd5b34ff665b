package hi;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class a_2 extends c_2 {
	/**
	 * Returns true unless a subclass overrides it.
	 */
	public boolean c() {
		return true;
	}

	/**
	 * Empty by default, so subclasses override only when needed.
	 */
	public void b(@NonNull Context context, @NonNull com.bumptech.glide.b_2 builder) {
	}
}
