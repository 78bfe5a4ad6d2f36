/*
 * Holds the mutable data records that the POS code passes between storage, screens, refunds, card
 * payments, cash-up and printing, plus static helpers that turn stored text into known values.
 * Most records are public-field holders whose defaults make a new object usable before any field
 * is set. Only a few carry logic: clamped refund amounts, cash count totals and the rule for
 * showing modifier prices. CASH_DENOMINATIONS_PENCE and CASH_DENOMINATION_LABELS are parallel by
 * index, and CashCount sizes its array from the pence table, so all three must change together.
 */
package com.dratebex.model;

import com.dratebex.CurrencyProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data model classes used throughout the POS application.
 */
public final class Models {

    /**
     * Refund stock disposition codes. normalizeRefundStockDisposition keeps only the returned and
     * waste codes and maps every other input to REFUND_STOCK_NOT_RETURNED, so that constant is
     * also the fallback for unknown text.
     */
    public static final String REFUND_STOCK_RETURNED = "ITEM_RETURNED";
    public static final String REFUND_STOCK_NOT_RETURNED = "NOT_RETURNED";
    public static final String REFUND_STOCK_WASTE = "ITEM_IN_WASTE";
    /**
     * Sentinel product id for a refund remainder line. Being negative, it differs from the 0 that
     * int id fields hold before they are set.
     */
    public static final int REFUND_REMAINDER_PRODUCT_ID = -2;
    /**
     * Denominations in pence, largest first. Index i pairs with CASH_DENOMINATION_LABELS[i] and
     * with CashCount.amountsPence[i]; for example, index 5 is 100 pence, labelled £1.
     */
    public static final int[] CASH_DENOMINATIONS_PENCE = new int[] {
            5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1
    };
    /**
     * Labels are in the same order as CASH_DENOMINATIONS_PENCE. Adding or reordering a
     * denomination means editing both arrays, because nothing checks that their lengths or orders
     * match.
     */
    public static final String[] CASH_DENOMINATION_LABELS = new String[] {
            "£50", "£20", "£10", "£5", "£2", "£1", "50p", "20p", "10p", "5p", "2p", "1p"
    };

    /**
     * The private constructor keeps Models a holder of nested types and static helpers that is
     * never instantiated.
     */
    private Models() {}

    /**
     * Uses GBP as the currency code, for callers that have no currency of their own.
     */
    public static String money(double amount) {
        return money(amount, "GBP");
    }

    /**
     * Formatting, rounding and any handling of an unknown code are all left to
     * CurrencyProfile.format.
     */
    public static String money(double amount, String currencyCode) {
        return CurrencyProfile.format(amount, currencyCode);
    }

    /**
     * Trims and upper-cases with the UK locale, so " item_returned " becomes ITEM_RETURNED and is
     * kept. Null, blank and unknown text all return NOT_RETURNED, so the result is always one of
     * the three constants.
     */
    public static String normalizeRefundStockDisposition(String value) {
        // Null becomes an empty string, which matches neither accepted code and so falls through
        // to the default.
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.UK);
        if (REFUND_STOCK_RETURNED.equals(normalized) || REFUND_STOCK_WASTE.equals(normalized)) {
            return normalized;
        }
        return REFUND_STOCK_NOT_RETURNED;
    }

    /**
     * Normalises first, so raw stored text, null and unknown values all get a label; anything
     * unrecognised shows as Not returned.
     */
    public static String refundStockDispositionLabel(String value) {
        String normalized = normalizeRefundStockDisposition(value);
        if (REFUND_STOCK_RETURNED.equals(normalized)) {
            return "Item returned";
        }
        if (REFUND_STOCK_WASTE.equals(normalized)) {
            return "Item in waste";
        }
        return "Not returned";
    }

    /**
     * FUNCTION doubles as the fallback when stored text is null or unrecognised.
     */
    public enum ActionKind { MENU, PRODUCT, MODIFIER, FUNCTION }

    /**
     * Parses case-insensitively after trimming, so " product " gives PRODUCT. Null, blank or
     * unknown text gives FUNCTION, where Enum.valueOf would throw.
     */
    public static ActionKind actionKindFromDb(String value) {
        if (value == null) {
            return ActionKind.FUNCTION;
        }
        String normalized = value.trim().toUpperCase(Locale.UK);
        if ("MENU".equals(normalized)) {
            return ActionKind.MENU;
        }
        if ("PRODUCT".equals(normalized)) {
            return ActionKind.PRODUCT;
        }
        if ("MODIFIER".equals(normalized)) {
            return ActionKind.MODIFIER;
        }
        return ActionKind.FUNCTION;
    }

    /**
     * True only for ADMIN or MANAGER after trimming and UK upper-casing. Null and every other
     * type, including PosUser's STANDARD default, give false. The separate PosUser.isManager flag
     * is not read here.
     */
    public static boolean userTypeHasManagerAccess(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toUpperCase(Locale.UK);
        return "ADMIN".equals(normalized) || "MANAGER".equals(normalized);
    }

    /**
     * User record with one flag per permission; isActive starts true and every permission flag
     * starts false.
     */
    public static final class PosUser {
        public int id;
        public int userNumber;
        public String loginCode = "";
        public String displayName = "";
        public String userType = "STANDARD";
        public boolean allowNoSale;
        public boolean allowXRead;
        public boolean allowYRead;
        public boolean allowRefunds;
        public boolean compulsoryClockIn;
        public boolean isManager;
        public boolean isActive = true;
    }

    /**
     * Department record; its pageCode is a text link that is not checked against any page here.
     */
    public static final class Department {
        public int id;
        public String deptCode = "";
        public String deptName = "";
        public String pageCode = "";
    }

    /**
     * Sales department record; isActive defaults to true and sortOrder to 0.
     */
    public static final class SalesDepartment {
        public int id;
        public String departmentCode = "";
        public String departmentName = "";
        public int sortOrder;
        public boolean isActive = true;
    }

    public static final class PosProduct {
        public int id;
        public int departmentId;
        public int salesDepartmentId;
        public String departmentName = "";
        public String salesDepartment = "";
        public String salesDepartmentName = "";
        public String pluCode = "";
        public String name = "";
        public double price;
        /**
         * Tax rate as a fraction (0.20). AppPreferences.vatRate is a percentage (20.0), so mixing
         * the two scales gives results 100 times off.
         */
        public double taxRate = 0.20;
        public String buttonColor = "#EEF1F4";
        /**
         * Each of these fields holds several ids in one string; this class never parses them.
         */
        public String modifierIds = "";
        public String optionMenuIds = "";
        /**
         * NaN marks a loaded stock value that was never set. NaN is unequal to everything, itself
         * included, so test it with Double.isNaN, not ==.
         */
        public double loadedStock = Double.NaN;
        public double currentStock;
        public double minimumStockLevel;
        /**
         * Negative stock is allowed by default for a product, whereas
         * AppPreferences.allowNegativeStock starts false.
         */
        public boolean allowNegativeStock = true;
        public boolean allowDiscount = true;
        public boolean openPrice;
        public boolean availableOnline;
        public boolean deductStockWhenSold;
        public boolean isActive = true;
    }

    /**
     * Modifier record with the same tax, stock and discount fields as PosProduct, but with
     * priceDelta in place of a price.
     */
    public static final class PosModifier {
        public int id;
        public String modifierType = "ADDON";
        public String modifierCode = "";
        public String name = "";
        public double priceDelta;
        public double taxRate = 0.20;
        public String buttonColor = "#EEF1F4";
        public int sortOrder;
        /**
         * Uses the same NaN-for-unset convention as PosProduct.loadedStock.
         */
        public double loadedStock = Double.NaN;
        public double currentStock;
        public double minimumStockLevel;
        public boolean allowNegativeStock = true;
        public boolean allowDiscount = true;
        public boolean deductStockWhenSold;
        public boolean isActive = true;
    }

    /**
     * optionItemIds packs the menu's item ids into one string, as PosProduct does with its id
     * lists.
     */
    public static final class OptionMenu {
        public int id;
        public String menuCode = "";
        public String name = "";
        public String optionItemIds = "";
        public int sortOrder;
        public boolean isActive = true;
    }

    /**
     * Grid button placed by row, column and spans. The defaults describe a one-by-one button at
     * row 1, column 1 in the LEFT zone of a LANDSCAPE layout.
     */
    public static final class ActionButton {
        public int id;
        public String pageCode = "";
        public String layoutOrientation = "LANDSCAPE";
        public String zoneCode = "LEFT";
        public String caption = "";
        public ActionKind actionKind = ActionKind.FUNCTION;
        public int productId;
        /**
         * Boxed Double, so null means no override; this is distinct from an override of 0.0.
         */
        public Double priceOverride;
        public String targetPage = "";
        public String functionCode = "";
        public int rowIndex = 1;
        public int colIndex = 1;
        public int rowSpan = 1;
        public int colSpan = 1;
        public String buttonColor = "#EEF1F4";
        public String textColor = "#FFFFFF";
        /**
         * stockMultiplier defaults to the identity factor 1.0, as it also does on BillLine,
         * RefundableSaleLine and StockItem.
         */
        public double productPrice;
        public double stockMultiplier = 1.0;
    }

    public static final class MenuPageInfo {
        public String pageCode = "";
        public String title = "";
        public boolean isDefault;
        public int sortOrder;
    }

    /**
     * Bill header with money as doubles and times as strings. subtotal, tax, total, paidAmount and
     * balanceDue are each stored as given and never derived from one another here, so whoever
     * fills them must keep them consistent.
     */
    public static final class BillSummary {
        public int id;
        public int billNo;
        public int displayBillNo;
        public int userId;
        public String userName = "";
        public String status = "";
        public String openedAt = "";
        public String closedAt = "";
        public String paymentMethod = "";
        public double subtotal;
        public double tax;
        public double discountAmount;
        public String discountCaption = "";
        public int checkNumber;
        public int covers;
        public String notes = "";
        public String externalOrderNumber = "";
        public String customerName = "";
        public String printNotice = "";
        public int locationId;
        public String locationName = "";
        public String currencyCode = "GBP";
        public int tableId;
        public String tableName = "";
        public double total;
        public double paidAmount;
        public double balanceDue;
    }

    /**
     * One tender recorded against the bill whose id is in billId.
     */
    public static final class BillTender {
        public int id;
        public int billId;
        public String tenderCode = "";
        public String tenderCaption = "";
        public double amount;
        public String createdAt = "";
    }

    /**
     * Table record with its active bill's id, number, customer and balance copied in beside the
     * table's own fields.
     */
    public static final class TableSummary {
        public int id;
        public String tableName = "";
        public String areaName = "";
        public int seats;
        public int activeBillId;
        public int activeBillNo;
        public String customerName = "";
        public double balance;
        public String locationName = "";
    }

    /**
     * lineTotal is stored next to qty and priceDelta, not computed from them here.
     */
    public static final class BillLineModifier {
        public int id;
        public int billLineId;
        public int modifierId;
        public String modifierCode = "";
        public String modifierName = "";
        public double qty;
        public double priceDelta;
        public double lineTotal;
    }

    public static final class BillLine {
        public int id;
        public int productId;
        public double qty;
        public double unitPrice;
        public double baseLineTotal;
        public double modifierTotal;
        public double lineTotal;
        public double discountAmount;
        public double taxRate;
        public int originalSaleLineId;
        /**
         * Starts as NOT_RETURNED, but this is a raw string; pass it through
         * normalizeRefundStockDisposition before comparing it with the constants.
         */
        public String stockDisposition = REFUND_STOCK_NOT_RETURNED;
        public String productName = "";
        public double stockMultiplier = 1.0;
        public String discountCaption = "";
        /**
         * The final list reference cannot be replaced, so modifiers are added or cleared in place.
         */
        public final List<BillLineModifier> modifiers = new ArrayList<>();

        /**
         * True only for a unit price of exactly 0.0 with at least one modifier, for example a 0.00
         * base item with priced add-ons. Any nonzero price, even a residue such as 0.0000001,
         * gives false.
         */
        public boolean showModifierPricesOnProductLine() {
            return unitPrice == 0.0 && !modifiers.isEmpty();
        }
    }

    public static final class RefundableSaleLine {
        public int saleLineId;
        public int saleId;
        public int productId;
        public double unitPrice;
        public double purchasedQty;
        public double refundedQty;
        /**
         * availableQty is the cap that amountForQty clamps against; it is stored, not computed
         * from purchasedQty minus refundedQty.
         */
        public double availableQty;
        public double grossPerUnit;
        public double discountPerUnit;
        public double paidPerUnit;
        public double taxRate;
        public String productName = "";
        public double stockMultiplier = 1.0;
        public String discountCaption = "";
        public final List<BillLineModifier> modifiers = new ArrayList<>();

        /**
         * Clamps qty to the range 0 to availableQty, multiplies by paidPerUnit and rounds to 2
         * decimals. For example, with availableQty 3 and paidPerUnit 1.333, qty 5 becomes 3, and
         * 3.999 rounds to 4.0. A negative qty, or a negative availableQty, gives 0.
         */
        public double amountForQty(double qty) {
            double safeQty = Math.max(0.0, Math.min(qty, availableQty));
            return Math.round((safeQty * paidPerUnit) * 100.0) / 100.0;
        }
    }

    public static final class RefundableCashSale {
        public int saleId;
        public int saleNo;
        public int billId;
        public int billNo;
        public String saleDateTime = "";
        public String paymentMethod = "";
        public String currencyCode = "GBP";
        public double totalAmount;
        public double cashPaidAmount;
        public double cashRefundedAmount;
        /**
         * Cash still refundable, floored at zero: paid 20.00 and refunded 25.00 gives 0.0, not
         * -5.00.
         */
        public double refundableAmount() {
            return Math.max(0.0, cashPaidAmount - cashRefundedAmount);
        }
    }

    public static final class RefundableExternalCardSale {
        public int saleId;
        public int saleNo;
        public int billId;
        public int billNo;
        public String saleDateTime = "";
        public String paymentMethod = "";
        public String currencyCode = "GBP";
        public double totalAmount;
        public double cardPaidAmount;
        public double totalRefundedAmount;
        public double cardRefundedAmount;
        /**
         * Limited by both the card tender and the whole sale. For example, cardPaid 30,
         * cardRefunded 5, total 50 and totalRefunded 40 give min(25, 10) = 10. The result is
         * floored at zero.
         */
        public double refundableAmount() {
            double tillRefundable = cardPaidAmount - cardRefundedAmount;
            double saleRefundable = totalAmount - totalRefundedAmount;
            return Math.max(0.0, Math.min(tillRefundable, saleRefundable));
        }
    }

    /**
     * Stock entry that carries an item's id, kind string, stock level and negative-stock rule.
     */
    public static final class StockItem {
        public int itemId;
        public String itemKind = "";
        public String code = "";
        public String name = "";
        public double currentStock;
        public double stockMultiplier = 1.0;
        public boolean allowNegativeStock = true;
    }

    /**
     * OrderLocation and TransferLocation have identical fields but are separate types, so the
     * compiler will not accept one where the other is expected.
     */
    public static final class OrderLocation {
        public int id;
        public String locationName = "";
        public int sortOrder;
        public boolean isActive = true;
    }

    public static final class TransferLocation {
        public int id;
        public String locationName = "";
        public int sortOrder;
        public boolean isActive = true;
    }

    /**
     * Refund reason offered as text, with sortOrder and isActive like the other lookup records.
     */
    public static final class RefundReason {
        public int id;
        public String reasonText = "";
        public int sortOrder;
        public boolean isActive = true;
    }

    public static final class AppPreferences {
        public String currencyCode = "GBP";
        public String tillName = "";
        public String tillLocation = "";
        public int tillGroupNumber = 1;
        public boolean allowNegativeStock;
        public boolean locationsEnabled = true;
        public boolean kioskMode;
        /**
         * Time of day kept as an "HH:mm" text value; it is not parsed here.
         */
        public String backOfficePollTime = "03:00";
        /**
         * Idle logout delay in seconds, 30 by default.
         */
        public int clerkIdleLogoutSeconds = 30;
        public boolean clerkSignOffAfterOrder = true;
        public boolean modifierMenuEnabled = true;
        public boolean modifierWindowPersists;
        public boolean onlineOrdersEnabled;
        public boolean autoOnlineOrders;
        public boolean allowZReadWhileClockedIn;
        public boolean dailyReconciliationEnabled;
        /**
         * Percentage scale (20.0 means 20%), unlike the 0.20 fraction in the item taxRate fields.
         */
        public double vatRate = 20.0;
        public boolean chargeVat = true;
        /**
         * Starts at 1 rather than 0.
         */
        public int currentSaleNo = 1;
    }

    public static final class BookingEntry {
        public String scopeKey = "";
        public long bookingId;
        public int billId;
        /**
         * Unlike the string fields, booking has no default, so it is null until set.
         */
        public JSONObject booking;
        public String arrivalState = "";
    }

    /**
     * None of the strings here has a default, unlike most records in Models; they are null until
     * set, so check them before calling methods on them.
     */
    public static final class AgeCheckRecord {
        public long id;
        public String checkedAt;
        public boolean idSeen;
        public String idType;
        public String dateOfBirth;
        public int ageYears;
        public String outcome;
        public int userId;
        public String userName;
        public int localBillId;
        public String idNumber;
    }

    /**
     * Snapshot of a card payment in progress for one bill. Provider-specific session details are
     * kept as plain strings, and provider defaults to the code shown.
     */
    public static final class PendingCardPayment {
        public boolean active;
        public int billId;
        public int billNo;
        public double amount;
        public boolean dojoCloseTestBill;
        public String currency = "GBP";
        public String provider = "SUMUP";
        public String sumUpMerchantCode = "";
        public String dojoEnvironment = "";
        public String dojoPhase = "";
        public String dojoAccount = "";
        public String dojoTerminal = "";
        public String dojoPreviousSessions = "";
        public String foreignTransactionId = "";
        public String checkoutId = "";
        public String clientTransactionId = "";
        public String createdAt = "";
    }

    public static final class CardPaymentSettings {
        public String activeProvider = "";
        public boolean sumUpEnabled;
        public boolean dojoEnabled;
        public boolean worldpayIpsEnabled;
        public boolean onlineCheckoutEnabled;
        public String sumUpIntegrationMode = "SDK";
        public String sumUpApiKey = "";
        public String sumUpMerchantCode = "";
        public String sumUpReaderId = "";
        public String sumUpAffiliateKey = "";
        public String sumUpAppId = "com.dratebex";
        public String sumUpCurrency = "GBP";
        /**
         * Minor unit count for the configured currency, 2 by default.
         */
        public int sumUpMinorUnit = 2;
        public String sumUpDescription = "Megal EPOS";
        public String sumUpReturnUrl = "";
        /**
         * Both values are in seconds; the defaults allow 60 intervals of 2 seconds within the
         * 120-second timeout.
         */
        public int sumUpPollTimeoutSeconds = 120;
        public int sumUpPollIntervalSeconds = 2;
        public String onlineCheckoutReturnUrl = "";
        public String onlineCheckoutRedirectUrl = "";
        public String onlineOrderImportUrl = "";
        public String onlineOrderSharedSecret = "";
        public String worldpayIpsConnectionMode = "ON_PREMISE";
        public String worldpayIpsEnvironment = "MUAT";
        public String worldpayIpsHost = "";
        public int worldpayIpsPort = 7080;
        public String worldpayIpsPaypointId = "";
        public String worldpayIpsPaypointReference = "";
        public String worldpayIpsPosId = "";
        public String worldpayIpsPosReference = "";
        public String worldpayIpsCurrency = "GBP";
        public int worldpayIpsConnectTimeoutSeconds = 15;
        public int worldpayIpsResponseTimeoutSeconds = 120;
        public String dojoEnvironment = "SANDBOX";
        public String dojoApiKey = "";
        public String dojoTerminalId = "";
        public String dojoResellerId = "";
        public String dojoCurrency = "GBP";
        /**
         * With these defaults, 120 intervals of 1 second fit within the timeout.
         */
        public int dojoPollTimeoutSeconds = 120;
        public int dojoPollIntervalSeconds = 1;
    }

    public static final class CardPaymentRecord {
        public int id;
        public int billId;
        public int billNo;
        public int saleId;
        public int saleNo;
        public String environment = "";
        public String provider = "";
        public double amount;
        public double gratuityAmount;
        public double refundedAmount;
        public String currency = "GBP";
        public String sumUpTransactionId = "";
        public String transactionCode = "";
        public String foreignTransactionId = "";
        public String checkoutId = "";
        public String clientTransactionId = "";
        public String status = "";
        public String message = "";
        public String createdAt = "";

        /**
         * Amount plus gratuity; for example, 40.00 + 4.00 = 44.00.
         */
        public double capturedAmount() {
            return amount + gratuityAmount;
        }

        /**
         * Prefers the trimmed foreignTransactionId and falls back to the trimmed
         * clientTransactionId; a foreign id of only spaces counts as missing. Both fields must be
         * non-null, because trim on null throws.
         */
        public String paymentReference() {
            if (!foreignTransactionId.trim().isEmpty()) {
                return foreignTransactionId.trim();
            }
            return clientTransactionId.trim();
        }

        /**
         * Gratuity counts as refundable only for the provider code matched here, compared
         * case-insensitively; other providers use amount alone. For example, amount 40, gratuity 4
         * and refunded 10 give 34 for that provider and 30 for others, floored at zero.
         */
        public double refundableAmount() {
            double capturedAmount = "DOJO".equalsIgnoreCase(provider)
                    ? capturedAmount()
                    : amount;
            return Math.max(0.0, capturedAmount - refundedAmount);
        }
    }

    public static final class ReceiptSettings {
        public int printerId;
        public String printerName = "Main Receipt Printer";
        public String printerType = "USB";
        public String portName = "COM1";
        public int usbVendorId;
        public int usbProductId;
        /**
         * Serial line settings default to 9600 baud, 8 data bits, no parity and 1 stop bit.
         */
        public int baudRate = 9600;
        public int dataBits = 8;
        public String parity = "N";
        public int stopBits = 1;
        public boolean cashDrawerEnabled = true;
        public String networkMac = "";
        public String networkHost = "";
        public int networkPort = 9100;
        public String usbDeviceName = "";
        public String headerLogoPath = "";
        public String footerLogoPath = "";
        /**
         * Ten header and ten footer slots. Array elements start null, not empty, unlike the string
         * fields, so each slot needs a null check.
         */
        public final String[] headerLines = new String[10];
        public final String[] footerLines = new String[10];
    }

    /**
     * Kitchen printer with the same connection fields as ReceiptSettings; useReceiptPrinter is a
     * separate flag held beside them.
     */
    public static final class KitchenPrinter {
        public int id;
        public String printerCode = "";
        public String printerName = "";
        public String printerType = "USB";
        public String location = "";
        public String networkMac = "";
        public String networkHost = "";
        public int networkPort = 9100;
        public String usbDeviceName = "";
        public int usbVendorId;
        public int usbProductId;
        public boolean isActive = true;
        public boolean useReceiptPrinter;
    }

    /**
     * Cash-up session held in whole pence as longs, unlike the double money fields elsewhere, so
     * pence sums stay exact.
     */
    public static final class TillSession {
        public int id;
        public String status = "";
        public String openedAt = "";
        public int openedByUserId;
        public String openedByUserName = "";
        public long openingFloatPence;
        /**
         * Each CashCount field gets its own new instance, so two sessions never share an array
         * unless one is assigned to the other.
         */
        public CashCount openingCount = new CashCount();
        public int openingSaleId;
        public long netCashSalesPence;
        public long cashInPence;
        public long cashOutPence;
        public long addedFloatPence;
        /**
         * expectedCashPence and variancePence are stored values and are not derived from the other
         * totals here.
         */
        public long expectedCashPence;
        public String closedAt = "";
        public int closedByUserId;
        public String closedByUserName = "";
        public CashCount closingCount = new CashCount();
        public long closingCountPence;
        public long variancePence;
        public CashCount retainedFloat = new CashCount();
        public long retainedFloatPence;
        public long removedCashPence;
        public String currencyCode = "GBP";
    }

    public static final class CashCount {
        /**
         * Sized from the denomination table, so each index lines up with CASH_DENOMINATIONS_PENCE
         * and CASH_DENOMINATION_LABELS.
         */
        public final long[] amountsPence = new long[CASH_DENOMINATIONS_PENCE.length];

        /**
         * Sums entries directly, with negatives counted as zero; for example, {1000, -200, 5}
         * gives 1005. Each entry is therefore a value in pence, not a count of notes or coins.
         */
        public long totalPence() {
            long total = 0;
            for (long amountPence : amountsPence) {
                total += Math.max(0, amountPence);
            }
            return total;
        }

        /**
         * Copies the array element by element, so editing the copy leaves the original's amounts
         * unchanged.
         */
        public CashCount copy() {
            CashCount copy = new CashCount();
            System.arraycopy(amountsPence, 0, copy.amountsPence, 0, amountsPence.length);
            return copy;
        }
    }

    /**
     * Pairs a till session with the read totals for the same reconciliation; both start as fresh
     * empty objects rather than null.
     */
    public static final class ReconciliationSummary {
        public TillSession session = new TillSession();
        public ReadSummary readSummary = new ReadSummary();
    }

    public static final class ReadSummary {
        public String lastZReadAt = "";
        public String periodStartAt = "";
        public String periodEndAt = "";
        /**
         * fromSaleId and toSaleId bound the sales counted, with both ends held as plain ints.
         */
        public int fromSaleId;
        public int toSaleId;
        public int transactionCount;
        public double totalSales;
        public double cashTotal;
        public double cardTotal;
        public double voucherTotal;
        public double otherTotal;
        public double onlineTotal;
        public double cashRefundTotal;
        public double cardRefundTotal;
        public double otherRefundTotal;
        public double onlineRefundTotal;
        public double cardGratuityTotal;
        public double groupCashAdjustment;
        public double groupCardAdjustment;
        public double depositsReceived;
        public double depositsRedeemed;
        public String currencyCode = "GBP";
        /**
         * LinkedHashMap keeps card tender entries in insertion order for anything that iterates
         * them.
         */
        public final Map<String, Double> cardTenderBreakdown = new LinkedHashMap<>();
        public final List<Integer> groupMovementIds = new ArrayList<>();
    }

    /**
     * Clock-in record. shiftId is a string kept beside the numeric id, and tillGroupNumber
     * defaults to 1, as in AppPreferences.
     */
    public static final class AttendanceShift {
        public int id;
        public int userId;
        public int userNumber;
        public String shiftId = "";
        public String userName = "";
        public String clockInAt = "";
        public String clockOutAt = "";
        public int tillGroupNumber = 1;
    }
}
