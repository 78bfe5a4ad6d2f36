/*
 * Tests that BillLinePresentation.group folds bill lines for the same product and modifier set
 * into one displayed line with summed quantity and money. Each group keeps its source lines, so
 * containsLine and modifierAt can map what is shown back to a real line. The helper builds lines
 * with fixed prices so the sums can be checked by hand.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class BillLinePresentationTest {
    /**
     * Each unit costs 3.5 and the total is qty × 3.5 less the discount. Every named modifier costs
     * 0.5 at quantity 1 and takes its first character as its id.
     */
    private static Models.BillLine line(int id, int productId, double qty, double discount, String... modifiers) {
        Models.BillLine line = new Models.BillLine();
        line.id = id;
        line.productId = productId;
        line.productName = "Item " + productId;
        line.qty = qty;
        line.unitPrice = 3.5;
        line.discountAmount = discount;
        line.lineTotal = qty * 3.5 - discount;
        for (String name : modifiers) {
            Models.BillLineModifier modifier = new Models.BillLineModifier();
            modifier.modifierId = name.charAt(0);
            modifier.modifierName = name;
            modifier.qty = 1;
            modifier.lineTotal = 0.5;
            line.modifiers.add(modifier);
        }
        return line;
    }

    /**
     * first totals 3.0 (3.5 − 0.5) and second totals 6.0 (7 − 1). Merged, the quantity is 3, the
     * discount 1.5 and the total 9.0. The two lines hold the same modifiers in opposite orders.
     */
    @Test public void sameItemsMergeIntoOneSummedLineInFirstSeenOrder() {
        Models.BillLine first = line(1, 7, 1, 0.5, "Oat", "Extra shot");
        Models.BillLine other = line(2, 8, 1, 0);
        Models.BillLine second = line(3, 7, 2, 1.0, "Extra shot", "Oat");
        second.baseLineTotal = 7.5;
        List<BillLinePresentation.Group> groups = BillLinePresentation.group(Arrays.asList(first, other, second));
        // other stays apart and comes after the product-7 group, so groups follow the order in
        // which each item was first seen.
        assertEquals(2, groups.size());
        assertTrue(groups.get(0).containsLine(3));
        assertFalse(groups.get(0).containsLine(2));
        Models.BillLine shown = groups.get(0).display();
        assertEquals(3, shown.qty, 0);
        assertEquals(11.0, shown.baseLineTotal, 1e-9);
        assertEquals(1.5, shown.discountAmount, 1e-9);
        assertEquals(9.0, shown.lineTotal, 1e-9);
        // The shown list starts with Extra shot although the first line lists Oat first. The
        // second modifier sums to 1.0 (0.5 from each line) yet keeps quantity 1.
        assertEquals("Extra shot", shown.modifiers.get(0).modifierName);
        assertEquals(1.0, shown.modifiers.get(1).lineTotal, 1e-9);
        assertEquals(1, shown.modifiers.get(1).qty, 0);
        // A line alone in its group is displayed as the very same object.
        assertSame(other, groups.get(1).display());
    }

    @Test public void modifierIndexFollowsTheOrderTheGroupShows() {
        Models.BillLine alone = line(1, 7, 1, 0, "Oat", "Extra shot");
        BillLinePresentation.Group single = BillLinePresentation.group(Arrays.asList(alone)).get(0);
        // modifierAt reads the index in the order the group shows. A lone line keeps Oat at 0,
        // while the merged view puts Extra shot at 0 and the source list still has Oat first.
        assertEquals("Oat", single.modifierAt(alone, 0).modifierName);
        BillLinePresentation.Group merged = BillLinePresentation.group(
                Arrays.asList(alone, line(2, 7, 1, 0, "Oat", "Extra shot"))).get(0);
        assertEquals("Extra shot", merged.modifierAt(alone, 0).modifierName);
        assertEquals("Oat", alone.modifiers.get(0).modifierName);
    }

    @Test public void refundsChargesZeroQtyAndOtherDiscountsStayApart() {
        // Two equal service charges on the same product must still not merge.
        Models.BillLine charge = line(5, 7, 1, 0);
        charge.discountCaption = BillCharge.SERVICE + "10";
        Models.BillLine charge2 = line(6, 7, 1, 0);
        charge2.discountCaption = BillCharge.SERVICE + "10";
        List<BillLinePresentation.Group> groups = BillLinePresentation.group(Arrays.asList(
                line(1, 7, 1, 0), line(2, 7, -1, 0), line(3, 7, 1, 0.5), line(4, 7, 0, 0), line(7, 7, 0, 0),
                charge, charge2, line(8, -1, 1, 0), line(9, -1, 1, 0), line(10, 7, 1, 0, "Oat")));
        // Ten lines give ten groups: a refund, a differing discount, two zero-quantity lines, two
        // charges, two lines with product −1 and a modified line each stay on their own.
        assertEquals(10, groups.size());
    }
}
