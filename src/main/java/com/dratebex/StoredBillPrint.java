/*
 * Rebuilds a bill with its lines, modifiers, tenders and card payments from a stored JSON package
 * so it can be reprinted. Only the "bill" object, its "total" and the "lines" array are required;
 * a missing one raises JSONException. Every other field falls back to opt defaults. Paid amount
 * and balance due are computed from the tenders rather than read from the package.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One stored bill package, rebuilt for printing. */
public final class StoredBillPrint {
    public final Models.BillSummary bill = new Models.BillSummary();
    public final List<Models.BillLine> lines = new ArrayList<>();
    public final List<Models.BillTender> tenders = new ArrayList<>();
    public final List<Models.CardPaymentRecord> cards = new ArrayList<>();

    public StoredBillPrint(JSONObject package_, boolean remote) throws JSONException {
        JSONObject source = package_.getJSONObject("bill");
        bill.displayBillNo = source.optInt("source_bill_no");
        bill.tableName = source.optString("table_name");
        bill.customerName = source.optString("customer_name");
        bill.covers = source.optInt("covers");
        JSONObject takeaway = package_.optJSONObject("takeaway");
        // A check_number on the bill wins. Otherwise the takeaway object's check_number is used,
        // or 0 when there is no takeaway object.
        bill.checkNumber = source.optInt("check_number", takeaway == null ? 0 : takeaway.optInt("check_number"));
        bill.openedAt = source.optString("opened_at");
        bill.notes = source.optString("notes");
        // Remote packages get a header naming the sending till, or "other till" when it is absent.
        // Local ones are simply headed "BILL".
        bill.printNotice = remote ? "SHARED BILL COPY - last received from "
                + package_.optString("till_name", "other till") : "BILL";
        bill.externalOrderNumber = source.optString("external_order_number");
        bill.locationName = source.optString("location_name");
        bill.userName = package_.optString("clerk_name");
        bill.currencyCode = source.optString("currency_code", "GBP");
        // optDouble without a default yields NaN when the key is absent, unlike the 0 from optInt.
        bill.discountAmount = source.optDouble("discount_amount");
        bill.discountCaption = source.optString("discount_caption");
        // getDouble makes total mandatory; a missing or non-numeric value throws.
        bill.total = source.getDouble("total");
        bill.tax = source.optDouble("tax", 0d);
        // With no stored subtotal it is derived. Example: total 12.00 with tax 2.00 gives 10.00.
        bill.subtotal = source.optDouble("subtotal", bill.total - bill.tax);
        bill.status = "STORED";

        JSONArray sourceLines = package_.getJSONArray("lines");
        for (int index = 0; index < sourceLines.length(); index++) {
            JSONObject itemJson = sourceLines.getJSONObject(index);
            Models.BillLine item = new Models.BillLine();
            item.productId = itemJson.optInt("product_id");
            // A missing multiplier defaults to 1.
            item.stockMultiplier = itemJson.optDouble("stock_multiplier", 1d);
            item.originalSaleLineId = itemJson.optInt("original_sale_line_id");
            item.productName = itemJson.optString("product_name");
            item.qty = itemJson.optDouble("qty");
            item.unitPrice = itemJson.optDouble("unit_price");
            item.lineTotal = itemJson.optDouble("line_total");
            item.taxRate = itemJson.optDouble("tax_rate");
            item.discountAmount = itemJson.optDouble("discount_amount");
            item.discountCaption = itemJson.optString("discount_caption");
            JSONArray modifierLines = itemJson.optJSONArray("modifiers");
            // Modifiers are optional per line and are appended in package order.
            if (modifierLines != null) for (int modifierIndex = 0; modifierIndex < modifierLines.length();
                modifierIndex++) {
                JSONObject modifierJson = modifierLines.getJSONObject(modifierIndex);
                Models.BillLineModifier modifier = new Models.BillLineModifier();
                modifier.modifierId = modifierJson.optInt("modifier_id");
                modifier.modifierCode = modifierJson.optString("modifier_code");
                modifier.modifierName = modifierJson.optString("modifier_name");
                modifier.qty = modifierJson.optDouble("qty");
                modifier.priceDelta = modifierJson.optDouble("price_delta");
                modifier.lineTotal = modifierJson.optDouble("line_total");
                item.modifiers.add(modifier);
            }
            lines.add(item);
        }

        // Tenders are optional; without them paidAmount stays at its initial value.
        JSONArray sourceTenders = package_.optJSONArray("tenders");
        if (sourceTenders != null) for (int index = 0; index < sourceTenders.length(); index++) {
            JSONObject tenderJson = sourceTenders.getJSONObject(index);
            Models.BillTender tender = new Models.BillTender();
            tender.tenderCode = tenderJson.optString("tender_code");
            tender.tenderCaption = tenderJson.optString("tender_caption");
            tender.amount = tenderJson.optDouble("amount");
            tenders.add(tender);
            bill.paidAmount += tender.amount;
        }
        // Example: total 25 with tenders of 10 and 20 gives a balance of -5, so overpayment shows
        // as negative.
        bill.balanceDue = bill.total - bill.paidAmount;

        // Card payment records are optional and copied field by field with opt defaults.
        JSONArray sourceCards = package_.optJSONArray("card_payments");
        if (sourceCards != null) for (int index = 0; index < sourceCards.length(); index++) {
            JSONObject cardJson = sourceCards.getJSONObject(index);
            Models.CardPaymentRecord card = new Models.CardPaymentRecord();
            card.provider = cardJson.optString("provider");
            card.status = cardJson.optString("status");
            card.amount = cardJson.optDouble("amount");
            card.gratuityAmount = cardJson.optDouble("gratuity_amount");
            card.transactionCode = cardJson.optString("transaction_code");
            card.sumUpTransactionId = cardJson.optString("sumup_transaction_id");
            card.checkoutId = cardJson.optString("checkout_id");
            card.clientTransactionId = cardJson.optString("client_transaction_id");
            cards.add(card);
        }
    }
}
