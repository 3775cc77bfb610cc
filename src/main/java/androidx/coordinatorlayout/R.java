package androidx.coordinatorlayout;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int coordinatorLayoutStyle = 2130968964;
      public static final int keylines = 2130969346;
      public static final int layout_anchor = 2130969362;
      public static final int layout_anchorGravity = 2130969363;
      public static final int layout_behavior = 2130969364;
      public static final int layout_dodgeInsetEdges = 2130969413;
      public static final int layout_insetEdge = 2130969423;
      public static final int layout_keyline = 2130969424;
      public static final int statusBarBackground = 2130969841;

      private attr() {
      }
   }

   public static final class id {
      public static final int bottom = 2131296382;
      public static final int end = 2131296635;
      public static final int left = 2131296756;
      public static final int none = 2131296875;
      public static final int right = 2131296969;
      public static final int start = 2131297110;
      public static final int top = 2131297195;

      private id() {
      }
   }

   public static final class style {
      public static final int Widget_Support_CoordinatorLayout = 2131952916;

      private style() {
      }
   }

   public static final class styleable {
      public static final int[] CoordinatorLayout = new int[]{2130969346, 2130969841};
      public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
      public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130969362, 2130969363, 2130969364, 2130969413, 2130969423, 2130969424};
      public static final int CoordinatorLayout_Layout_layout_anchor = 1;
      public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
      public static final int CoordinatorLayout_Layout_layout_behavior = 3;
      public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
      public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
      public static final int CoordinatorLayout_Layout_layout_keyline = 6;
      public static final int CoordinatorLayout_keylines = 0;
      public static final int CoordinatorLayout_statusBarBackground = 1;

      private styleable() {
      }
   }
}
