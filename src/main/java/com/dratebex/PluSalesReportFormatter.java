/*
 * Turns a date range and a flat list of sold items into printable report lines. It writes a
 * From/To header, then PLU, addon and option sections, then other modifiers only when present,
 * then per-currency totals and a refund disclaimer. Each section scans the whole list and keeps
 * items whose normalised section matches. Every kept value is added to one totals map, keyed by
 * normalised currency and shared by all sections.
 */
package com.dratebex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formats the PLU sales report lines. Sections and currencies stay separate,
 * so totals are never merged or converted.
 */
public final class PluSalesReportFormatter {
    public static final String SECTION_PLU = "PLU";
    public static final String SECTION_ADDON = "ADDON";
    public static final String SECTION_OPTION = "OPTION";
    public static final String SECTION_OTHER = "OTHER";
    public static final String REFUND_WARNING = "This does NOT include refunds";

    private PluSalesReportFormatter() {}

    /** One sold item line for the report. */
    public static final class Item {
        public String section = SECTION_PLU;
        public String code = "";
        public String name = "";
        public String currencyCode = "GBP";
        public double quantity;
        public double unitPrice;
        public double value;

        public Item() {}

        public Item(String section, String code, String name, String currencyCode,
                    double quantity, double unitPrice, double value) {
            this.section = section;
            this.code = code;
            this.name = name;
            this.currencyCode = currencyCode;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.value = value;
        }
    }

    public static List<String> format(String from, String to, List<Item> itemsInput) {
        List<Item> items = itemsInput == null ? new ArrayList<>() : itemsInput;
        List<String> lines = new ArrayList<>();
        // LinkedHashMap keeps currencies in first-seen order, so totals print in the order their
        // items appeared.
        Map<String, Double> totals = new LinkedHashMap<>();
        lines.add("From: " + safe(from, "-"));
        lines.add("To: " + safe(to, "-"));
        appendSection(lines, "PLU Sales", SECTION_PLU, items, totals);
        appendSection(lines, "Addon Sales", SECTION_ADDON, items, totals);
        appendSection(lines, "Option Sales", SECTION_OPTION, items, totals);
        // hasSection checks only the section name. An OTHER item with invalid numbers therefore
        // still produces the heading, followed by its "No ..." line.
        if (hasSection(items, SECTION_OTHER)) appendSection(lines, "Other Modifier Sales", SECTION_OTHER, items, totals);
        lines.add("");
        lines.add("------------------------------------------------");
        if (totals.isEmpty()) {
            // With no valid items at all, a single zero total is printed in GBP.
            lines.add("Total value: " + CurrencyProfile.format(0D, "GBP"));
        } else {
            // The currency is named in the label only when more than one currency appears, for
            // example "Total value (EUR)".
            boolean markCurrency = totals.size() > 1;
            for (Map.Entry<String, Double> entry : totals.entrySet()) {
                String label = markCurrency ? "Total value (" + entry.getKey() + ")" : "Total value";
                lines.add(label + ": " + CurrencyProfile.format(entry.getValue(), entry.getKey()));
            }
        }
        lines.add(REFUND_WARNING);
        return lines;
    }

    private static void appendSection(List<String> lines, String title, String section,
                                      List<Item> items, Map<String, Double> totals) {
        lines.add("");
        lines.add(title);
        boolean any = false;
        for (Item item : items) {
            if (item == null || !section.equals(normalizeSection(item.section))) continue;
            // Items with non-finite numbers or a zero or negative quantity are skipped silently
            // and add nothing to the totals.
            if (!Double.isFinite(item.quantity) || item.quantity <= 0D
                    || !Double.isFinite(item.unitPrice) || !Double.isFinite(item.value)) continue;
            String currency = CurrencyProfile.normalize(item.currencyCode);
            lines.add(safe(item.code, "Unknown code") + ": " + safe(item.name, "Unknown item"));
            lines.add("Qty " + quantity(item.quantity)
                    + " @ " + CurrencyProfile.format(item.unitPrice, currency)
                    + " = " + CurrencyProfile.format(item.value, currency));
            // Values are summed as doubles per currency, with no rounding before formatting.
            totals.put(currency, totals.getOrDefault(currency, 0D) + item.value);
            any = true;
        }
        // Example: an empty addon section prints "No addon sales in this period."
        if (!any) lines.add("No " + title.toLowerCase(Locale.UK) + " in this period.");
    }

    private static boolean hasSection(List<Item> items, String section) {
        for (Item item : items) if (item != null && section.equals(normalizeSection(item.section))) return true;
        return false;
    }

    private static String normalizeSection(String raw) {
        String clean = safe(raw, "").toUpperCase(Locale.UK);
        // OPTION_ITEM is folded into the option section. Any other unrecognised name matches no
        // heading unless it is OTHER.
        return "OPTION_ITEM".equals(clean) ? SECTION_OPTION : clean;
    }

    private static String quantity(double value) {
        // Example: 2.50 prints as 2.5, and 20.0 prints as 20 rather than in scientific notation.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Trims text and replaces null or blank text with the fallback.
     */
    private static String safe(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        return clean.isEmpty() ? fallback : clean;
    }
}
