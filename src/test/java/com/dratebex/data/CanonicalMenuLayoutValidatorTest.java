/*
 * Checks validate, which returns normally for a sound imported layout and otherwise throws
 * IllegalArgumentException whose message names the first problem found. The till fixture is a
 * valid baseline, and each case appends one faulty button and compares the message. Button numbers
 * in messages are 1-based places after ordering by index, so the appended index 4 is reported as
 * button 5.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dratebex.data.CanonicalMenuLayoutValidator.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CanonicalMenuLayoutValidatorTest {
    /**
     * Page codes match ignoring case and padding, so the buttons' " main" page and the "DRINKS"
     * target both resolve against this set.
     */
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList("Main", "drinks"));

    private static Button button(int index, String zone, int row, int column, int rowSpan, int columnSpan,
                                 String target, int visible) {
        // Lower-case "landscape" orientation and "product" kind pass, since the unmodified fixture
        // validates.
        return new Button(index, " main", "landscape", zone, row, column, rowSpan, columnSpan, "product", target, visible);
    }

    /**
     * Four visible buttons that avoid the fixed till areas and each other; a blank or null target
     * means the button targets no page.
     */
    private static List<Button> till() {
        return new ArrayList<>(Arrays.asList(
                button(0, "LEFT", 1, 1, 2, 2, "DRINKS", 1),
                button(1, "left", 9, 9, 2, 2, "", 1),
                button(2, "RIGHT", 2, 1, 8, 1, "", 1),
                button(3, "RIGHT", 10, 3, 1, 4, null, 1)));
    }

    /**
     * Returns the validation message, or an empty string when the layout passes.
     */
    private static String problem(Set<String> pages, List<Button> buttons) {
        try {
            CanonicalMenuLayoutValidator.validate(pages, buttons);
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test public void acceptsATillLayoutAroundTheFixedAreas() {
        CanonicalMenuLayoutValidator.validate(PAGES, till());
    }

    @Test public void reportsTheFirstFaultyButtonByPosition() {
        String[][] cases = {
                {"RIGHT", "9", "2", "1", "2", "", "1", "overlaps a fixed till area"},
                {"RIGHT", "1", "1", "1", "1", "", "1", "overlaps a fixed till area"},
                {"LEFT", "2", "2", "1", "1", "", "1", "overlaps another visible button"},
                {"LEFT", "10", "1", "2", "1", "", "1", "is outside the LANDSCAPE 16 x 10 grid"},
                {"RIGHT", "10", "6", "1", "2", "", "1", "is outside the LANDSCAPE 16 x 10 grid"},
                {"TOP", "5", "5", "1", "1", "", "1", "has an invalid zone"},
                {"LEFT", "5", "5", "1", "1", "DESSERT", "1", "targets an unknown menu page"},
                {"LEFT", "5", "5", "1", "1", "", "2", "has an invalid visibility flag"}};
        // Each case starts from a fresh copy of the fixture, so only the one appended fault is
        // present.
        for (String[] c : cases) {
            List<Button> buttons = till();
            buttons.add(button(4, c[0], Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]),
                    Integer.parseInt(c[4]), c[5], Integer.parseInt(c[6])));
            assertEquals(String.join(",", c), "Imported menu button 5 " + c[7] + ".", problem(PAGES, buttons));
        }
        // Hidden buttons claim no cells, but still must fit the grid.
        List<Button> buttons = till();
        buttons.add(button(4, "RIGHT", 5, 5, 1, 1, "", 0));
        assertEquals("", problem(PAGES, buttons));
        // Row 0 is outside the grid even for a hidden button, and index -3 sorts first, so it is
        // reported as button 1.
        buttons.add(button(-3, "LEFT", 0, 1, 1, 1, "", 0));
        assertEquals("Imported menu button 1 is outside the LANDSCAPE 16 x 10 grid.", problem(PAGES, buttons));
    }

    @Test public void refusesBadPagesKindsAndOrientation() {
        // "Main" and "MAIN " collide after normalisation, and a blank code is invalid; both give
        // the same message.
        assertEquals("The imported menu layout contains an invalid or duplicate page code.",
                problem(new HashSet<>(Arrays.asList("Main", "MAIN ")), till()));
        assertEquals("The imported menu layout contains an invalid or duplicate page code.",
                problem(new HashSet<>(Arrays.asList("Main", " ")), till()));
        // Without MAIN, the buttons' own page is unknown, which has its own message, distinct from
        // an unknown target.
        assertEquals("Imported menu button 1 references an unknown menu page.",
                problem(new HashSet<>(Arrays.asList("DRINKS")), till()));
        // COMBO is refused as a kind; the faulty button has index 2, hence button 3.
        assertEquals("Imported menu button 3 has an invalid button kind.", problem(PAGES, Arrays.asList(
                button(0, "LEFT", 1, 1, 1, 1, "", 1), button(1, "LEFT", 1, 2, 1, 1, "", 1),
                new Button(2, "MAIN", "LANDSCAPE", "LEFT", 2, 2, 1, 1, "COMBO", "", 1))));
        assertEquals("Imported menu button 2 must use LANDSCAPE orientation.", problem(PAGES, Arrays.asList(
                button(0, "LEFT", 1, 1, 1, 1, "", 1),
                new Button(1, "MAIN", "PORTRAIT", "LEFT", 2, 2, 1, 1, "MENU", "", 1))));
    }
}
