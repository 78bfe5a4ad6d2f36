/*
 * Tests that AgeCheckPolicy parses a typed DD/MM/YYYY birth date and counts completed years on a
 * given day, refusing impossible, future and implausibly old dates with user-facing messages.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import org.junit.Test;

public class AgeCheckPolicyTest {
    @Test public void typedBirthDateGivesCompletedYearsOnTheDay() {
        // Outer spaces are accepted. A birthday of 14 March gives 17 on 13 March 2026 and 18 on
        // the 14th, so a year counts only once its day has come.
        LocalDate dob = AgeCheckPolicy.parseDateOfBirth(" 14/03/2008 ");
        assertEquals(17, AgeCheckPolicy.ageOn(dob, LocalDate.of(2026, 3, 13)));
        assertEquals(18, AgeCheckPolicy.ageOn(dob, LocalDate.of(2026, 3, 14)));
    }

    @Test public void impossibleFutureAndImplausibleDatesAreRefusedWithUserMessages() {
        assertEquals("Enter a valid date of birth as DD/MM/YYYY.", assertThrows(IllegalArgumentException.class,
                () -> AgeCheckPolicy.parseDateOfBirth("31/02/2000")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> AgeCheckPolicy.parseDateOfBirth(null));
        assertThrows(IllegalArgumentException.class, () -> AgeCheckPolicy.parseDateOfBirth("2000-01-01"));
        LocalDate today = LocalDate.of(2026, 12, 16);
        assertEquals("Date of birth cannot be in the future.", assertThrows(IllegalArgumentException.class,
                () -> AgeCheckPolicy.ageOn(today.plusDays(1), today)).getMessage());
        // A birth in 1890 is refused as implausible, while a birth on the day itself gives age 0.
        assertThrows(IllegalArgumentException.class, () -> AgeCheckPolicy.ageOn(LocalDate.of(1890, 1, 1), today));
        assertEquals(0, AgeCheckPolicy.ageOn(today, today));
    }
}
