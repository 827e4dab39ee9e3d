/*
 * Builds image URLs on the image server by putting a size transform into a fixed path. The
 * transform comes from the Transform enum, and LARGE is used when the caller passes none.
 */
package com.jalrono.lib.utils;

/**
 * A helper class for image utility methods.
 * This does not provide support for generic image manipulation methods. 
 */
public class ImageUtils {
	
	public static final String TAG = ImageUtils.class.getSimpleName();

	/**
	 * The pre-defined transform to apply onto the image. 
	 */
	public enum Transform {
		/**
		 * Each constant holds the path segment that buildUrl writes before ",c_fill". getName
		 * returns that segment, not the enum's name().
		 */
		THUMB("t_thumb"), SMALL_THUMB("t_sthumb"), MEDIUM("t_medium"), LARGE("t_large");

		private String transformName;

		private Transform(String transformName) {
			this.transformName = transformName;
		}

		public String getName() {
			return transformName;
		}
		
		/**
		 * buildUrl falls back to this when it is called with no transform argument.
		 */
		public static Transform getDefault() {
			return LARGE;
		}
	}
	
	/**
	 * @return the full image URL after applying the given transform, or the default one if none is given.
	 */
	public static String buildUrl(String imageName, Transform... transforms) {
		// Only the first transform is used; any others are ignored.
		Transform transform = transforms.length == 0 ? Transform.getDefault() : transforms[0];
		// Example: buildUrl("abc", Transform.THUMB) gives the image server URL followed by
		// "/t_thumb,c_fill/user_pic/abc.jpg".
		return NetworkUtils.getImageServerUrl() + "/" + transform.getName() + ",c_fill/user_pic/" + imageName + ".jpg";
	}
	
}
