package app.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class ScreenSize {
	public final int width;
	public final int height;

	public final int smallHeight;
	public final int tinyHeight;

	public ScreenSize(@NonNull Resources resources) {
		this(resources.getDisplayMetrics());
	}

	public ScreenSize(DisplayMetrics metrics) {
		this(metrics.widthPixels, metrics.heightPixels);
	}

	public ScreenSize(int width, int height) {
		this.width = width;
		this.height = height;

		// Rounded up: height 1001 gives tinyHeight 101 and smallHeight 301.
		tinyHeight = (int)Math.ceil(height * 0.1);
		smallHeight = (int)Math.ceil(height * 0.3);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// Exact class match, so a subclass instance is never equal to a ScreenSize.
		if ((obj == null) || (obj.getClass() != this.getClass()))
			return false;

		ScreenSize size = (ScreenSize) obj;
		return width == size.width &&
				height == size.height &&
				tinyHeight == size.tinyHeight &&
				smallHeight == size.smallHeight;
	}
}
