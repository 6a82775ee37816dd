package com.welvevia.kuaiqu.data;

/**
 * How ImageLoader shows one picture: the placeholder while it loads, the picture when it fails,
 * whether it is kept in memory, and the displayer that puts the bitmap into the view.
 */
public class DisplayImageOptions {
	public int imageOnLoading;
	public int imageOnFail;
	public boolean cacheInMemory;
	public boolean cacheOnDisk;
	public MatrixBitmapDisplayer displayer;
	/** Set by the caller for a web address (ImageLoader itself tells one by its http/https scheme). */
	public boolean fromNet;

	public static class Builder {
		private final DisplayImageOptions options = new DisplayImageOptions();

		public Builder showImageOnLoading(int resId) {
			options.imageOnLoading = resId;
			return this;
		}

		public Builder showImageOnFail(int resId) {
			options.imageOnFail = resId;
			return this;
		}

		public Builder cacheInMemory(boolean cache) {
			options.cacheInMemory = cache;
			return this;
		}

		public Builder cacheOnDisk(boolean cache) {
			options.cacheOnDisk = cache;
			return this;
		}

		public Builder displayer(MatrixBitmapDisplayer displayer) {
			options.displayer = displayer;
			return this;
		}

		public DisplayImageOptions build() {
			return options;
		}
	}
}
