/*
 * Holds int identifiers for notification layouts, as static final constants for Android resource
 * lookups; the class cannot be instantiated.
 */
package androidx.legacy.coreutils;

public final class R$layout {
  /**
   * The values equal the same-named constants in the asynclayoutinflater and recyclerview layout
   * classes.
   */
  public static final int notification_action = 0x7f0a0029;

  public static final int notification_action_tombstone = 0x7f0a002a;

  public static final int notification_template_custom_big = 0x7f0a002b;

  public static final int notification_template_icon_group = 0x7f0a002c;

  public static final int notification_template_part_chronometer = 0x7f0a002d;

  public static final int notification_template_part_time = 0x7f0a002e;

  private R$layout() {}
}
