/*
 * Parses a date of birth typed as DD/MM/YYYY and works out a whole-year age on a given day,
 * rejecting future or implausible dates with messages meant for the user.
 */
package com.dratebex;

public final class AgeCheckPolicy {
  /**
   * STRICT resolution with the uuuu year field rejects impossible days such as 31/02 instead of
   * moving them to the end of the month.
   */
  private static final java.time.format.DateTimeFormatter ENTRY_DATE =
      java.time.format.DateTimeFormatter.ofPattern("dd/MM/uuuu", java.util.Locale.UK)
          .withResolverStyle(java.time.format.ResolverStyle.STRICT);

  private AgeCheckPolicy() {}

  public static java.time.LocalDate parseDateOfBirth(String value) {
    try {
      // Null and blank input become an empty string, which fails the parse and gets the same user
      // message.
      return java.time.LocalDate.parse(value == null ? "" : value.trim(), ENTRY_DATE);
    } catch (java.time.format.DateTimeParseException e) {
      throw new IllegalArgumentException("Enter a valid date of birth as DD/MM/YYYY.");
    }
  }

  public static int ageOn(java.time.LocalDate dateOfBirth, java.time.LocalDate onDate) {
    if (dateOfBirth == null || onDate == null || dateOfBirth.isAfter(onDate)) {
      throw new IllegalArgumentException("Date of birth cannot be in the future.");
    }
    // Period counts only completed years, so the day before an 18th birthday gives 17.
    int age = java.time.Period.between(dateOfBirth, onDate).getYears();
    if (age > 130) throw new IllegalArgumentException("Check the date of birth; age cannot exceed 130.");
    return age;
  }
}
