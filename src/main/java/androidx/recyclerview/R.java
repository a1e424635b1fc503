package androidx.recyclerview;

public final class R {
	public static final class attr {
		/** Makes RecyclerView enable a fast scroll bar */
		public static int fastScrollEnabled = 0x7f03007d;
		public static int fastScrollHorizontalThumbDrawable = 0x7f03007e;
		public static int fastScrollHorizontalTrackDrawable = 0x7f03007f;
		public static int fastScrollVerticalThumbDrawable = 0x7f030080;
		public static int fastScrollVerticalTrackDrawable = 0x7f030081;
		/** Name of the layout manager to be used. */
	public static int layoutManager = 0x7f0300a1;
		/** Reverse the layout of built-in layout managers. */
	public static int reverseLayout = 0x7f0300d3;
		/** Span count for GridLayoutManager */
		public static int spanCount = 0x7f0300e0;
		/** Whether to populate the layout manager from the end or not. */
	public static int stackFromEnd = 0x7f0300e6;
		public static int recyclerViewStyle = 0x7f0300d2;

		private attr() {}
	}

	public static final class dimen {
		/** Default thickness for the fastscroller */
		public static int fastscroll_default_thickness = 0x7f06005d;
		/** Default margin for the fastscroller */
		public static int fastscroll_margin = 0x7f06005e;
		/** Default minimum length of the scrollbar */
		public static int fastscroll_minimum_range = 0x7f06005f;
		/** The maximum number of pixels that ItemTouchHelper should scroll the
		RecyclerView per frame while dragging an View. */
	public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f060067;
		/** The maximum swipe escape velocity for ItemTouchHelper. */
	public static int item_touch_helper_swipe_escape_max_velocity = 0x7f060068;
		/** The minimum swiping velocity to trigger an item swipe immediately. */
	public static int item_touch_helper_swipe_escape_velocity = 0x7f060069;

		private dimen() {}
	}

	public static final class id {
		/** ItemTouchHelper Z elevation before dragging */
		public static int item_touch_helper_previous_elevation = 0x7f080066;

		private id() {}
	}

	public static final class styleable {
		/** Attributes that can be used with a RecyclerView. */
		public static int[] RecyclerView = new int[] { 0x010100c4, 0x010100eb, 0x010100f1, 0x7f03007d,
			0x7f03007e, 0x7f03007f, 0x7f030080, 0x7f030081, 0x7f0300a1, 0x7f0300d3, 0x7f0300e0, 0x7f0300e6 };
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

		private styleable() {}
	}

	private R() {}
}
