package hi;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;

@Deprecated
public interface b_2 {
	/**
	 * There are no defaults, so implementers must define both methods.
	 */
	void a(@NonNull Context context, @NonNull com.bumptech.glide.b_2 builder);

	void b(@NonNull Context context, @NonNull com.bumptech.glide.a_2 glide, @NonNull Registry registry);
}
