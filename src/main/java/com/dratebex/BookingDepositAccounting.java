/*
 * Reads deposit amounts in pence from bill-line caption markers and splits a settled total between
 * revenue and the deposit already taken, all in pence.
 */
package com.dratebex;

public final class BookingDepositAccounting {
  /**
   * Anchored at the start, with 1 to 9 digits and no leading zero, so amounts stay at most
   * 999,999,999 and parsing cannot overflow.
   */
  private static final java.util.regex.Pattern RECEIVED =
      java.util.regex.Pattern.compile("^\\[BOOKING_DEPOSIT_RECEIPT:([1-9][0-9]{0,8})\\]");
  private static final java.util.regex.Pattern REDEEMED =
      java.util.regex.Pattern.compile("^\\[BOOKING_DEPOSIT_REDEEMED:([1-9][0-9]{0,8}):([0-9]{1,9})\\]");

  private BookingDepositAccounting() {}

  public static long receivedPence(String caption) { return amount(RECEIVED, caption); }

  public static long redeemedPence(String caption) { return amount(REDEEMED, caption); }

  private static long amount(java.util.regex.Pattern pattern, String caption) {
    java.util.regex.Matcher matcher = pattern.matcher(caption == null ? "" : caption);
    // A null caption, a missing marker or a marker later in the text gives 0. For REDEEMED, only
    // the first group, the amount, is read.
    return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
  }

  public static long paymentBasis(long totalPence, String caption) {
    // The total's sign is dropped before the redeemed deposit is added: -500 with 2000 redeemed
    // gives 2500.
    return Math.abs(totalPence) + redeemedPence(caption);
  }

  /** Returns net total less net deposit, deposit net of its VAT, and total net of VAT, in pence. */
  public static long[] settlement(
      long grossTotal, long deposit, long tax, long depositTax) {
    // The deposit and tax cannot exceed the gross. When tax is positive, the deposit's tax must be
    // strictly less than it.
    if (grossTotal < 0 || deposit < 0 || deposit > grossTotal || tax < 0 || tax > grossTotal
        || depositTax < 0 || tax > 0 && depositTax >= tax) {
      throw new IllegalArgumentException(
          "Review the booking deposit and VAT before settling this bill.");
    }
    long revenue = grossTotal - tax;
    long retainedDeposit = deposit - depositTax;
    // Gross 12000, deposit 3000, tax 2000 and deposit tax 500 give revenue 10000, a retained
    // deposit of 2500, and {7500, 2500, 10000}.
    return new long[] { revenue - retainedDeposit, retainedDeposit, revenue };
  }
}
