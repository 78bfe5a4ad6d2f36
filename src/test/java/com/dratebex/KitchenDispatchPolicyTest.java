/*
 * Tests KitchenDispatchPolicy, which turns a bill, its lines, a per-line printer code and kitchen
 * messages into a hashed JSON snapshot. delta compares two snapshots, and readDelta loads the
 * delta into a KitchenDispatchBatch ticket. validateSnapshot checks stored history, and targetKey
 * names the physical printer behind a kitchen printer. The shared bill is changed between snapshot
 * calls, so each snapshot records the bill as it is at that moment.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitchenDispatchPolicyTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own bill.
     */
    private final Models.BillSummary bill = new Models.BillSummary();

    /**
     * Every line gets productId 1, and each modifier gets qty 1 in the order given, so tests can
     * pass the same modifiers in different orders.
     */
    private static Models.BillLine line(String name, double qty, String... modifiers) {
        Models.BillLine line = new Models.BillLine();
        line.productName = name; line.qty = qty; line.productId = 1;
        for (String m : modifiers) {
            Models.BillLineModifier modifier = new Models.BillLineModifier();
            modifier.modifierName = m; modifier.qty = 1;
            line.modifiers.add(modifier);
        }
        return line;
    }

    private JSONObject snapshot(List<String> messages, Models.BillLine... lines) throws JSONException {
        // Routes every line to printer code "K1"; the route list must be as long as the line list,
        // which the history test checks.
        return KitchenDispatchPolicy.snapshot(bill, Arrays.asList(lines), Collections.nCopies(lines.length, "K1"), messages);
    }

    /**
     * readDelta fills a batch supplied by the caller rather than returning one.
     */
    private static KitchenDispatchBatch ticket(JSONObject delta) throws JSONException {
        KitchenDispatchBatch batch = new KitchenDispatchBatch();
        KitchenDispatchPolicy.readDelta(delta, batch);
        return batch;
    }

    @Test public void eachTicketCarriesOnlyTheChangeSinceThePreviousOne() throws JSONException {
        bill.tableName = "T4"; bill.total = 30;
        JSONObject first = snapshot(Arrays.asList("No onions"), line("Burger", 1, "Cheese", "Bacon"), line("Burger", 2, "Bacon", "Cheese"));
        KitchenDispatchPolicy.validateSnapshot(first);
        // An empty JSONObject as the previous snapshot means nothing has been sent yet, so the
        // whole order appears.
        KitchenDispatchBatch opening = ticket(KitchenDispatchPolicy.delta(new JSONObject(), first));
        // The two Burger lines have the same modifiers in different orders and merge into one
        // line: 1 + 2 = 3.
        assertEquals(1, opening.lines.size());
        assertEquals(3.0, opening.lines.get(0).qty, 0);
        assertEquals(Arrays.asList("No onions"), opening.messages);
        assertEquals("T4", opening.bill.tableName);
        JSONObject second = snapshot(Arrays.asList("Allergy: nuts"), line("Burger", 1, "Bacon", "Cheese"), line("Fries", 1));
        // Burger falls from 3 to 1, so the amendment cancels 2 and adds Fries. The note "No
        // onions" is replaced, so the messages run: amendment header, new note, then removal of
        // the old note.
        KitchenDispatchBatch amended = ticket(KitchenDispatchPolicy.delta(first, second));
        assertEquals("CANCEL: Burger", amended.lines.get(0).productName);
        assertEquals(2.0, amended.lines.get(0).qty, 0);
        // The cancel line keeps the modifiers, so the kitchen can tell which Burger variant to
        // drop.
        assertEquals("Bacon", amended.lines.get(0).modifiers.get(0).modifierName);
        assertEquals("Fries", amended.lines.get(1).productName);
        assertEquals(Arrays.asList("AMENDMENT: cancel the marked items; prepare only the added items below.",
                "Allergy: nuts", "REMOVE NOTE: No onions"), amended.messages);
        // Identical snapshots give an empty delta, so there is nothing to print.
        assertTrue(KitchenDispatchPolicy.empty(KitchenDispatchPolicy.delta(second, second)));
    }

    @Test public void billDetailChangesMakeATicketExceptNotesOnAPaidBill() throws JSONException {
        JSONObject before = snapshot(Collections.emptyList(), line("Soup", 1), line("Void", 0));
        // The zero-quantity line is left out of the snapshot's items.
        assertEquals(1, before.getJSONArray("items").length());
        bill.notes = "Birthday"; bill.status = "PAID";
        // Setting notes together with the PAID status still yields an empty delta.
        assertTrue(KitchenDispatchPolicy.empty(KitchenDispatchPolicy.delta(before, snapshot(Collections.emptyList(), line("Soup", 1)))));
        // A change in covers does produce a ticket, whose only message tells the kitchen to use
        // the new details.
        bill.covers = 4;
        assertEquals(Arrays.asList("ORDER DETAILS UPDATED: use the details on this ticket."),
                ticket(KitchenDispatchPolicy.delta(before, snapshot(Collections.emptyList(), line("Soup", 1)))).messages);
    }

    @Test public void storedHistoryMustMatchItsOwnHashes() throws JSONException {
        // An empty object is accepted, since a bill with no history has nothing to check.
        KitchenDispatchPolicy.validateSnapshot(new JSONObject());
        JSONObject edited = snapshot(Collections.emptyList(), line("Soup", 1));
        // The item content is edited without updating its stored hash, so validation must detect
        // the mismatch.
        edited.getJSONArray("items").getJSONObject(0).getJSONObject("content").put("name", "Steak");
        assertThrows(JSONException.class, () -> KitchenDispatchPolicy.validateSnapshot(edited));
        JSONObject future = snapshot(Collections.emptyList(), line("Soup", 1)).put("version", 2);
        assertThrows(JSONException.class, () -> KitchenDispatchPolicy.validateSnapshot(future));
        // A route list shorter than the line list is refused before any snapshot is built.
        assertThrows(IllegalArgumentException.class, () -> KitchenDispatchPolicy.snapshot(bill,
                Arrays.asList(line("Soup", 1)), Collections.emptyList(), Collections.emptyList()));
    }

    @Test public void targetKeyNamesThePhysicalPrinter() {
        Models.KitchenPrinter byMac = new Models.KitchenPrinter();
        // Lower-case "ip" type with a colon-separated MAC.
        byMac.printerType = "ip"; byMac.networkMac = "aa:bb:cc:dd:ee:ff"; byMac.networkHost = "127.0.0.1"; byMac.networkPort = 0;
        Models.ReceiptSettings receipt = new Models.ReceiptSettings();
        // The same hardware address in upper case with dashes, but on a different host.
        receipt.printerType = "NETWORK"; receipt.networkMac = "AA-BB-CC-DD-EE-FF"; receipt.networkHost = "127.0.0.2";
        Models.KitchenPrinter shared = new Models.KitchenPrinter();
        shared.useReceiptPrinter = true;
        // A kitchen printer that uses the receipt printer resolves through the receipt settings.
        // Equal keys show the MAC is compared regardless of case and separator, even though the
        // hosts differ.
        assertEquals(KitchenDispatchPolicy.targetKey(byMac, null), KitchenDispatchPolicy.targetKey(shared, receipt));
        assertTrue(KitchenDispatchPolicy.targetKey(byMac, null).startsWith("kitchen:"));
        receipt.networkMac = "";
        // Once the receipt MAC is blank, the two keys no longer match.
        assertNotEquals(KitchenDispatchPolicy.targetKey(byMac, null), KitchenDispatchPolicy.targetKey(shared, receipt));
        // A kitchen printer that uses the receipt printer cannot be resolved without receipt
        // settings.
        assertThrows(IllegalArgumentException.class, () -> KitchenDispatchPolicy.targetKey(shared, null));
    }
}
