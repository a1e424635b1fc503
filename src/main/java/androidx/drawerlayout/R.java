package androidx.drawerlayout;

public final class R {
	public static final class attr {
		/** Elevation for the drawer. */
		public static int elevation = 0x7f03007b;
		/** Default DrawerLayout style. */
		public static int drawerLayoutStyle = 0x7f030075;

		private attr() {}
	}

	public static final class dimen {
		/** Default drawer elevation */
		public static int def_drawer_elevation = 0x7f06005a;

		private dimen() {}
	}

	public static final class styleable {
		/** Attributes that can be used with a DrawerLayout. */
		public static int[] DrawerLayout = new int[] { 0x7f03007b };
		/** Elevation for the drawer. */
		public static int DrawerLayout_elevation = 0x00000000;

		private styleable() {}
	}

	private R() {}
}
