/*
 * Builds and compares JSON snapshots of what a bill has sent to a kitchen printer, so each print
 * carries only the change since the previous ticket. targetKey names a physical printer
 * destination. snapshot groups the bill lines into hashed items, and validateSnapshot checks
 * stored history. delta compares a previous snapshot with the current one to find cancelled items,
 * added items and changed notes, and readDelta turns that result into a KitchenDispatchBatch for
 * printing.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KitchenDispatchPolicy
{
    private KitchenDispatchPolicy()
    {
    }

    private static String text(String value)
    {
        return value == null ? "" : value.trim();
    }

    /** The connection a kitchen printer prints through: the receipt printer's, or its own. */
    static Models.ReceiptSettings connection(Models.KitchenPrinter printer, Models.ReceiptSettings settings)
    {
        // A printer that uses the receipt printer takes the shared settings; otherwise its own
        // connection fields are copied onto a fresh settings object, so only the shared settings
        // can be null here.
        Models.ReceiptSettings target = printer.useReceiptPrinter ? settings : new Models.ReceiptSettings();
        if (!printer.useReceiptPrinter)
        {
            target.printerType = printer.printerType;
            target.networkMac = printer.networkMac;
            target.networkHost = printer.networkHost;
            target.networkPort = printer.networkPort;
            target.usbVendorId = printer.usbVendorId;
            target.usbProductId = printer.usbProductId;
            target.usbDeviceName = printer.usbDeviceName;
        }
        if (target == null)
        {
            throw new IllegalArgumentException("Receipt printer settings are missing.");
        }
        return target;
    }

    /**
     * Derives a stable id for a printer destination, so printers that resolve to the same device
     * share one key.
     */
    public static String targetKey(Models.KitchenPrinter printer, Models.ReceiptSettings settings)
    {
        if (printer == null)
        {
            throw new IllegalArgumentException("Kitchen printer is missing.");
        }
        Models.ReceiptSettings target = connection(printer, settings);

        String printerType = text(target.printerType).toUpperCase(Locale.ROOT);
        // A missing or non-positive port defaults to 9100, so a printer with no port set gets the
        // same key as one set to 9100.
        int port = target.networkPort > 0 ? target.networkPort : 9100;
        String key;

        if (printerType.equals("IP") || printerType.equals("MAC")
                || printerType.equals("NETWORK"))
        {
            String normalizedMac = text(target.networkMac)
                    .replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
            // A MAC address wins over the host when it has 12 hex digits after separators are
            // stripped. For example, "aa:bb:cc:dd:ee:ff" on port 9100 becomes
            // "NETMAC:AABBCCDDEEFF:9100". Otherwise the lower-cased host is used, so the key
            // survives a change of IP address only when the MAC is set.
            key = normalizedMac.matches("[0-9A-F]{12}")
                    ? "NETMAC:" + normalizedMac + ":" + port
                    : "NET:" + text(target.networkHost).toLowerCase(Locale.ROOT) + ":" + port;
        }
        else
        {
            // Every printer type that is not one of the three network names is treated as USB and
            // keyed by vendor, product and device name.
            key = "USB:" + target.usbVendorId + ":" + target.usbProductId
                    + ":" + text(target.usbDeviceName);
        }
        // The raw key is passed through LanGroupReplicaPolicy.hash, so connection details do not
        // appear in the stored key.
        return "kitchen:" + LanGroupReplicaPolicy.hash(key);
    }

    /**
     * Writes the bill header under short JSON names; readBill must use the same names to read it
     * back.
     */
    public static JSONObject bill(Models.BillSummary value) throws JSONException
    {
        return new JSONObject()
                .put("id", value.id)
                .put("bill_no", value.billNo)
                .put("display_bill_no", value.displayBillNo)
                .put("check_number", value.checkNumber)
                .put("external", value.externalOrderNumber)
                .put("table_id", value.tableId)
                .put("table", value.tableName)
                .put("clerk", value.userName)
                .put("customer", value.customerName)
                .put("covers", value.covers)
                .put("location", value.locationName)
                .put("notes", value.notes)
                .put("status", value.status)
                .put("currency", value.currencyCode)
                .put("opened_at", value.openedAt)
                .put("closed_at", value.closedAt)
                .put("total", value.total);
    }

    public static Models.BillSummary readBill(JSONObject json)
    {
        Models.BillSummary bill = new Models.BillSummary();
        bill.id = json.optInt("id");
        bill.billNo = json.optInt("bill_no");
        bill.displayBillNo = json.optInt("display_bill_no");
        bill.checkNumber = json.optInt("check_number");
        bill.externalOrderNumber = json.optString("external");
        bill.tableId = json.optInt("table_id");
        bill.tableName = json.optString("table");
        bill.userName = json.optString("clerk");
        bill.customerName = json.optString("customer");
        bill.covers = json.optInt("covers");
        bill.locationName = json.optString("location");
        bill.notes = json.optString("notes");
        bill.status = json.optString("status");
        // A missing currency falls back to "GBP". Missing numbers read as 0, except total, which
        // reads as NaN under org.json optDouble.
        bill.currencyCode = json.optString("currency", "GBP");
        bill.openedAt = json.optString("opened_at");
        bill.closedAt = json.optString("closed_at");
        bill.total = json.optDouble("total");
        return bill;
    }

    /**
     * The quantity is left out of the line content, so identical items with different quantities
     * hash the same and can be merged.
     */
    public static JSONObject line(Models.BillLine line, String code) throws JSONException
    {
        JSONArray modifiers = new JSONArray();
        List<String> canonicalModifiers = new ArrayList<>();
        for (Models.BillLineModifier modifier : line.modifiers)
        {
            canonicalModifiers.add(LanGroupReplicaPolicy.canonical(new JSONObject()
                    .put("code", text(modifier.modifierCode))
                    .put("name", text(modifier.modifierName))
                    .put("qty", modifier.qty)));
        }
        // Modifiers are canonicalized and sorted before being parsed back, so the same modifiers
        // entered in any order give identical content and the same hash.
        Collections.sort(canonicalModifiers);
        for (String modifier : canonicalModifiers)
        {
            modifiers.put(new JSONObject(modifier));
        }
        return new JSONObject()
                .put("code", text(code))
                .put("name", text(line.productName))
                .put("modifiers", modifiers);
    }

    /**
     * The codes list runs parallel to lines, index by index, which is why a size mismatch is
     * rejected before any work.
     */
    public static JSONObject snapshot(Models.BillSummary bill, List<Models.BillLine> lines,
                               List<String> codes, List<String> messages) throws JSONException
    {
        if (lines.size() != codes.size())
        {
            throw new IllegalArgumentException("Missing kitchen item codes.");
        }
        LinkedHashMap<String, JSONObject> grouped = new LinkedHashMap<>();
        for (int i = 0; i < lines.size(); i++)
        {
            Models.BillLine line = lines.get(i);
            // Lines with zero or negative quantity, or a negative product id, are never sent to
            // the kitchen.
            if (line.qty <= 0 || line.productId < 0) continue;
            JSONObject content = line(line, codes.get(i));
            String key = LanGroupReplicaPolicy.hash(
                    LanGroupReplicaPolicy.canonical(content));
            JSONObject existing = grouped.get(key);
            // Lines with equal content collapse into one item whose quantity is the sum. For
            // example, two "Burger" lines of qty 1 and 2 with the same code and modifiers become
            // one item with qty 3.
            double quantity = line.qty
                    + (existing != null ? existing.getDouble("qty") : 0.0);
            if (!Double.isFinite(quantity))
            {
                throw new IllegalArgumentException("Invalid kitchen quantity.");
            }
            grouped.put(key, new JSONObject().put("key", key)
                    .put("qty", quantity).put("content", content));
        }
        JSONArray items = new JSONArray();
        for (JSONObject item : grouped.values()) items.put(item);
        JSONArray lineMessages = new JSONArray();
        for (String message : messages) lineMessages.put(text(message));
        // Version 1 is the only version validateSnapshot accepts.
        return new JSONObject().put("version", 1).put("bill", bill(bill))
                .put("items", items).put("messages", lineMessages);
    }

    public static void validateSnapshot(JSONObject snapshot) throws JSONException
    {
        // An empty object is accepted as "nothing sent yet" and skips every other check.
        if (snapshot.length() == 0) return;
        if (snapshot.optInt("version") != 1)
        {
            throw new JSONException("Unsupported kitchen history version.");
        }
        JSONArray items = snapshot.getJSONArray("items");
        JSONArray messages = snapshot.getJSONArray("messages");
        // The bill is fetched only so that a missing or non-object bill throws.
        snapshot.getJSONObject("bill");
        if (items.length() > 500 || messages.length() > 100
                || snapshot.toString().length() > 1_000_000)
        {
            throw new JSONException("Kitchen history is too large.");
        }
        // Each item must have a positive quantity up to 100000 and a key that is unique and equals
        // the hash of its own content, so edited content or duplicated items fail validation.
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            JSONObject content = item.getJSONObject("content");
            String key = item.getString("key");
            double quantity = item.getDouble("qty");
            if (!Double.isFinite(quantity) || quantity <= 0 || quantity > 100_000
                    || !keys.add(key)
                    || !key.equals(LanGroupReplicaPolicy.hash(
                    LanGroupReplicaPolicy.canonical(content))))
            {
                throw new JSONException("Invalid kitchen item history.");
            }
            if (content.getJSONArray("modifiers").length() > 100)
            {
                throw new JSONException("Too many kitchen modifiers.");
            }
        }
    }

    /**
     * optJSONArray lets an empty previous snapshot give an empty map. If keys repeat, the later
     * item overwrites the earlier one.
     */
    private static LinkedHashMap<String, JSONObject> items(JSONObject snapshot)
            throws JSONException
    {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        JSONArray items = snapshot.optJSONArray("items");
        if (items == null) return result;
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            result.put(item.getString("key"), item);
        }
        return result;
    }

    private static JSONObject outputLine(JSONObject item, double quantity,
                                         boolean cancelled) throws JSONException
    {
        return new JSONObject().put("qty", quantity)
                .put("cancel", cancelled).put("content", item.getJSONObject("content"));
    }

    /**
     * Cancellations come first, then additions. For example, old {Burger 3} and new {Burger 1,
     * Fries 1} give "cancel Burger 2" followed by "add Fries 1". The 0.000001 threshold ignores
     * floating-point leftovers from summed quantities.
     */
    public static JSONObject delta(JSONObject previous, JSONObject current) throws JSONException
    {
        LinkedHashMap<String, JSONObject> oldItems = items(previous);
        LinkedHashMap<String, JSONObject> newItems = items(current);
        JSONArray lines = new JSONArray();
        JSONArray messages = new JSONArray();
        boolean cancellations = false;
        boolean additions = false;

        for (String key : oldItems.keySet())
        {
            double quantity = oldItems.get(key).getDouble("qty")
                    - (newItems.containsKey(key) ? newItems.get(key).getDouble("qty") : 0.0);
            if (quantity > 0.000001)
            {
                lines.put(outputLine(oldItems.get(key), quantity, true));
                cancellations = true;
            }
        }
        for (String key : newItems.keySet())
        {
            double quantity = newItems.get(key).getDouble("qty")
                    - (oldItems.containsKey(key) ? oldItems.get(key).getDouble("qty") : 0.0);
            if (quantity > 0.000001)
            {
                lines.put(outputLine(newItems.get(key), quantity, false));
                additions = true;
            }
        }
        // The amendment banner is added only when one ticket both cancels and adds, and it is
        // always the first message.
        if (cancellations && additions)
        {
            messages.put("AMENDMENT: cancel the marked items; prepare only the added items below.");
        }

        List<String> removed = new ArrayList<>();
        JSONArray oldMessages = previous.optJSONArray("messages");
        JSONArray newMessages = current.optJSONArray("messages");
        if (oldMessages != null)
        {
            // Messages are matched as a multiset: each new message uses up one equal old copy.
            // With old [A, A] and new [A, B], B is printed as new and "REMOVE NOTE: A" is added
            // for the leftover copy.
            for (int i = 0; i < oldMessages.length(); i++) removed.add(oldMessages.getString(i));
        }
        if (newMessages != null)
        {
            for (int i = 0; i < newMessages.length(); i++)
            {
                String message = newMessages.getString(i);
                if (!removed.remove(message)) messages.put(message);
            }
        }
        for (String message : removed) messages.put("REMOVE NOTE: " + message);

        JSONObject oldBill = previous.optJSONObject("bill");
        JSONObject newBill = current.getJSONObject("bill");
        // With no previous bill, as on the first ticket, no details message is produced.
        if (oldBill != null)
        {
            for (String key : new String[]{"table", "check_number", "customer",
                    "covers", "location", "notes"})
            {
                // Note changes on a bill whose new status is PAID are not reported as order
                // changes.
                if ("notes".equals(key) && "PAID".equals(newBill.optString("status")))
                {
                    continue;
                }
                // Values are compared as strings, so a missing key and a JSON null both compare as
                // text. The break adds at most one details message, even when several fields
                // changed.
                if (!String.valueOf(oldBill.opt(key)).equals(String.valueOf(newBill.opt(key))))
                {
                    messages.put("ORDER DETAILS UPDATED: use the details on this ticket.");
                    break;
                }
            }
        }
        return new JSONObject().put("bill", newBill).put("lines", lines)
                .put("messages", messages);
    }

    /**
     * A delta counts as empty only when it has neither lines nor messages, so a change to notes or
     * details alone still makes a ticket.
     */
    public static boolean empty(JSONObject delta) throws JSONException
    {
        return delta.getJSONArray("lines").length() == 0
                && delta.getJSONArray("messages").length() == 0;
    }

    /**
     * Parsed lines and messages are appended to whatever the batch already holds. Only quantity,
     * name and modifiers are set on each rebuilt line.
     */
    public static void readDelta(JSONObject delta, KitchenDispatchBatch batch) throws JSONException
    {
        batch.bill = readBill(delta.getJSONObject("bill"));
        JSONArray lines = delta.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++)
        {
            JSONObject source = lines.getJSONObject(i);
            JSONObject content = source.getJSONObject("content");
            Models.BillLine line = new Models.BillLine();
            line.qty = source.getDouble("qty");
            // Cancelled items are marked by prefixing the printed product name with "CANCEL: ".
            line.productName = (source.optBoolean("cancel") ? "CANCEL: " : "")
                    + content.getString("name");
            JSONArray modifiers = content.getJSONArray("modifiers");
            for (int j = 0; j < modifiers.length(); j++)
            {
                JSONObject modifierJson = modifiers.getJSONObject(j);
                Models.BillLineModifier modifier = new Models.BillLineModifier();
                modifier.modifierCode = modifierJson.getString("code");
                modifier.modifierName = modifierJson.getString("name");
                modifier.qty = modifierJson.getDouble("qty");
                line.modifiers.add(modifier);
            }
            batch.lines.add(line);
        }
        JSONArray messages = delta.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) batch.messages.add(messages.getString(i));
    }
}
