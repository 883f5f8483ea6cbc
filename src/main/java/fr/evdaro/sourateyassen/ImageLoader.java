/*
 * Puts a drawable resource into an ImageView, decoding it on the calling thread.
 */
package fr.evdaro.sourateyassen;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads a screen's background image.
 */
final class ImageLoader {

	static void loadImage(ImageView imageView, Resources resources, int resId) {
		imageView.setImageDrawable(resources.getDrawable(resId));
	}
}
