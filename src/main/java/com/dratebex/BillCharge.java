/*
 * Recognises service-charge and gratuity bill lines by their caption markers, reads the service
 * percentage from the caption, and prices a percentage charge to the nearest penny.
 */
package com.dratebex;

public final class BillCharge {
  public static final String SERVICE = "[SERVICE_CHARGE]:";
  public static final String TIP = "[GRATUITY]";

  private BillCharge() {}

  public static boolean isCharge(String caption) {
    return caption != null && (caption.startsWith(SERVICE) || caption.equals(TIP));
  }

  public static double serviceRate(String caption) {
    try {
      // 17 is the length of the SERVICE prefix, so "[SERVICE_CHARGE]:12.5" yields 12.5. A
      // non-numeric tail yields 0.
      return caption != null && caption.startsWith(SERVICE) ? Double.parseDouble(caption.substring(17)) : 0;
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  public static double amount(double lineExcludingTaxTotal, double percentage) {
    if (!Double.isFinite(lineExcludingTaxTotal) || !Double.isFinite(percentage)
        || percentage <= 0 || percentage > 100) {
      throw new IllegalArgumentException("Enter a service charge percentage above 0 and up to 100.");
    }
    // The result is rounded to pence, and a negative base counts as zero. For 45.67 at 12.5%:
    // 570.875 rounds to 571, giving 5.71.
    return Math.round(Math.max(0, lineExcludingTaxTotal) * percentage) / 100.0;
  }
}
