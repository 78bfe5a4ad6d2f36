/*
 * Validates booking data and matches a loaded arrival. It hashes a guest's contact details into a
 * stable identity key, bounds item values, and compares a deposit with a bill total.
 */
package com.dratebex;

public final class BookingArrivalPolicy {
  private BookingArrivalPolicy() {}

  public static String identityKey(String email, String phone, String dob) {
    // Fields are trimmed and null becomes empty. Only the email is lower-cased, so differences in
    // email case or outer spaces give the same key.
    String payload = clean(email).toLowerCase(java.util.Locale.ROOT) + "\n" + clean(phone) + "\n" + clean(dob);
    try {
      byte[] bytes = java.security.MessageDigest.getInstance("SHA-256")
          .digest(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // Each byte becomes two lowercase hex digits, giving a 64-character key.
      for (byte value : bytes) hex.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException error) {
      // Java platforms are required to provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(error);
    }
  }

  public static void validateItem(double quantity, long unitPence, double taxRate) {
    // Quantity must be above 0 and at most 10,000, and the price at most 100,000,000 pence. The
    // tax rate is a fraction from 0 to 1.
    if (!Double.isFinite(quantity) || quantity <= 0 || quantity > 10_000
        || unitPence < 0 || unitPence > 100_000_000L || !Double.isFinite(taxRate)
        || taxRate < 0 || taxRate > 1) {
      throw new IllegalArgumentException("A booking item has an invalid quantity, price or tax rate.");
    }
  }

  public static boolean depositExceedsBill(long depositPence, double billTotal) {
    // The bill total in pounds is rounded to pence, so 12.34 becomes 1234. A deposit equal to the
    // bill does not exceed it.
    return depositPence > Math.round(billTotal * 100.0);
  }

  private static String clean(String value) { return value == null ? "" : value.trim(); }

  public static boolean matchesArrival(
      long loadedArrivalId, int loadedSequence, long expectedArrivalId, long expectedSequence) {
    // Ids and sequences of zero or less never match, even if the expected values are also zero.
    return loadedArrivalId > 0 && loadedSequence > 0
        && loadedArrivalId == expectedArrivalId && loadedSequence == expectedSequence;
  }
}
