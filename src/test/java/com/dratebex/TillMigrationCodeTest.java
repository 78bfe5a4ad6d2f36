/*
 * Checks TillMigrationCode: normalize trims, drops the dash and upper-cases a typed code, display
 * puts the dash back, and refused input gives null.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TillMigrationCodeTest {
    @Test public void typedCodeIsNormalisedAndShownWithADash() {
        assertEquals("ABCD2345", TillMigrationCode.normalize(" abcd-2345 "));
        assertEquals("ABCD-2345", TillMigrationCode.display("abcd 2345"));
    }

    @Test public void ambiguousLettersAndWrongLengthsAreRefused() {
        // A 1, an O or only seven characters each give null, while 64 hex characters pass and come
        // back lower-cased.
        assertNull(TillMigrationCode.normalize("ABCD1234"));
        assertNull(TillMigrationCode.normalize("ABCDO234"));
        assertNull(TillMigrationCode.normalize("ABC2345"));
        String hex = "AB".repeat(32);
        assertEquals(hex.toLowerCase(), TillMigrationCode.normalize(hex));
    }
}
