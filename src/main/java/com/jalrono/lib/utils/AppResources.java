/*
 * Gathers the library's resource ids in nested holders named after R's own classes, so code reads
 * AppResources.layout.about where it would read R.layout.about; only strings sit under
 * StringResources instead. Each value is copied from R when its holder class is first loaded, and
 * the unqualified R resolves to the one in this package.
 */
package com.jalrono.lib.utils;

/**
 * The library's resources under the names its classes use. Each field is the generated id in
 * {@link R}.
 */
public final class AppResources {

	public static final class layout {
		public static final int about = R.layout.about;
	}

	public static final class id {
		public static final int about_legal = R.id.about_legal;
		public static final int download_train = R.id.download_train;
		public static final int download_ontheway = R.id.download_ontheway;
		public static final int download_mypnr = R.id.download_mypnr;
		public static final int download_jalrono = R.id.download_jalrono;
		public static final int download_buses = R.id.download_buses;
		public static final int download_cab = R.id.download_cab;
	}

	/**
	 * Ids of boolean resources, read with Resources.getBoolean rather than used as values
	 * themselves.
	 */
	public static final class bool {
		public static final int aboutus_trains_enabled = R.bool.aboutus_trains_enabled;
		public static final int aboutus_ontheway_enabled = R.bool.aboutus_ontheway_enabled;
		public static final int aboutus_mypnr_enabled = R.bool.aboutus_mypnr_enabled;
		public static final int aboutus_jalrono_enabled = R.bool.aboutus_jalrono_enabled;
		public static final int aboutus_buses_enabled = R.bool.aboutus_buses_enabled;
		public static final int aboutus_cab_enabled = R.bool.aboutus_cab_enabled;
	}

	public static final class drawable {
		public static final int ic_clear = R.drawable.ic_clear;
	}

	public static final class styleable {
		/**
		 * The attribute array to pass to obtainStyledAttributes; each ExpandablePanel_ field below
		 * is an index into the TypedArray it returns.
		 */
		public static final int[] ExpandablePanel = R.styleable.ExpandablePanel;
		public static final int ExpandablePanel_panel_collapsedHeight = R.styleable.ExpandablePanel_panel_collapsedHeight;
		public static final int ExpandablePanel_panel_animationDuration = R.styleable.ExpandablePanel_panel_animationDuration;
		public static final int ExpandablePanel_panel_collapse_text = R.styleable.ExpandablePanel_panel_collapse_text;
		public static final int ExpandablePanel_panel_expand_text = R.styleable.ExpandablePanel_panel_expand_text;
		public static final int ExpandablePanel_panel_handle = R.styleable.ExpandablePanel_panel_handle;
		public static final int ExpandablePanel_panel_content = R.styleable.ExpandablePanel_panel_content;
	}

	/**
	 * Ids to pass to getString or a Toast, not the text itself.
	 */
	public static final class StringResources {
		public static final int no_internet_connectivity = R.string.no_internet_connectivity;
		public static final int appupdater_title = R.string.appupdater_title;
		public static final int appupdater_description = R.string.appupdater_description;
		public static final int appupdater_update_button = R.string.appupdater_update_button;
		public static final int appupdater_cancel_button = R.string.appupdater_cancel_button;
	}
}
