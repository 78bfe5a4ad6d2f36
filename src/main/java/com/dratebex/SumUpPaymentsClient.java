/*
 * Talks to the SumUp REST API over HttpURLConnection. It pairs card readers, pushes checkouts to a
 * reader, creates and fetches hosted online checkouts, looks up and refunds transactions, and
 * recovers SDK payments left pending. Every public call builds a JSONObject body from the caller's
 * CardPaymentSettings and hands it to request. request resolves the path to a full URL, sends it
 * with the bearer API key, and turns any non-2xx reply into a SumUpException carrying the HTTP
 * status and a not-found flag. Replies are mapped into small mutable result classes whose string
 * fields default to empty, and the client holds no state between calls.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SumUp API client. */
public final class SumUpPaymentsClient {
  /**
   * Root host used to build URLs. With a trailing slash it is also the prefix isSumUpApiUrl
   * requires before an absolute URL is accepted.
   */
  private static final String API_HOST = "https://api.sumup.com";
  /**
   * Base for relative paths that do not name their own version. request chooses between this and
   * API_HOST by whether the path starts with /v.
   */
  private static final String BASE_URL = API_HOST + "/v0.1";
  /**
   * Used for both the connect timeout and the read timeout of every request.
   */
  private static final int TIMEOUT_MS = 15_000;

  /** Pairs a SumUp reader using the pairing code shown on the device. */
  public Reader createReader(
      Models.CardPaymentSettings settings,
      String pairingCode,
      String readerName
  ) throws IOException, SumUpException {

    JSONObject body = new JSONObject();
    try {
      // A null pairing code is sent as an empty string rather than omitted, so the field is always
      // present and SumUp judges it.
      body.put("pairing_code", pairingCode == null ? "" : pairingCode.trim());
      body.put("name", blank(readerName) ? "Store Till Solo" : readerName.trim());
    } catch (JSONException e) {
      throw new SumUpException("Could not build SumUp reader pairing request.", e);
    }

    // The path does not start with /v, so request prefixes it with BASE_URL. enc trims and
    // URL-encodes the merchant code.
    JSONObject response = request(
        "POST",
        "/merchants/" + enc(settings.sumUpMerchantCode) + "/readers",
        settings.sumUpApiKey,
        body);

    // The reader may arrive wrapped in a data object or at the top level. Unwrapping when present
    // lets the same field reads handle both shapes.
    JSONObject data = response.optJSONObject("data");
    if (data != null) response = data;

    Reader reader = new Reader();
    reader.id = response.optString("id", "");
    reader.name = response.optString("name", "");
    reader.status = response.optString("status", "");

    // Device details are optional; without a device object both fields stay empty.
    JSONObject device = response.optJSONObject("device");
    if (device != null) {
      reader.deviceIdentifier = device.optString("identifier", "");
      reader.deviceModel = device.optString("model", "");
    }

    // An empty id counts as failure even after a 2xx reply, so callers only ever receive a Reader
    // that has an id.
    if (blank(reader.id)) {
      throw new SumUpException("SumUp did not return a reader id.");
    }
    return reader;
  }

  /**
   * Sends a checkout to the configured reader. The foreign transaction id is
   * passed with the affiliate data when an affiliate key is set.
   */
  public ReaderCheckout createReaderCheckout(
      Models.CardPaymentSettings settings,
      double amount,
      String foreignTransactionId,
      String description
  ) throws IOException, SumUpException {
    // The currency is checked before any body is built, so an unsupported currency never reaches
    // the network.
    requireSupportedPaymentCurrency(settings.sumUpCurrency);

    JSONObject body = new JSONObject();
    try {
      JSONObject total = new JSONObject();
      total.put("currency", settings.sumUpCurrency);
      total.put("minor_unit", settings.sumUpMinorUnit);
      // SumUp gets an integer in minor units. For example, 12.345 with minor unit 2 becomes
      // 1234.5, which rounds half up to 1235.
      total.put("value", minorAmount(amount, settings.sumUpMinorUnit));

      body.put("total_amount", total);
      body.put("description", blank(description) ? settings.sumUpDescription : description);
      if (!blank(settings.sumUpReturnUrl)) body.put("return_url", settings.sumUpReturnUrl);
      // The affiliate block, and with it the foreign transaction id, is sent only when an
      // affiliate key is configured.
      if (!blank(settings.sumUpAffiliateKey)) {
        JSONObject affiliate = new JSONObject();
        affiliate.put("app_id", blank(settings.sumUpAppId) ? "YOUR_SUMUP_APP_ID" : settings.sumUpAppId);
        affiliate.put("key", settings.sumUpAffiliateKey);
        affiliate.put("foreign_transaction_id", foreignTransactionId);
        body.put("affiliate", affiliate);
      }
    } catch (JSONException e) {
      throw new SumUpException("Could not build SumUp terminal request.", e);
    }

    JSONObject response = request(
        "POST",
        "/merchants/" + enc(settings.sumUpMerchantCode)
            + "/readers/" + enc(settings.sumUpReaderId) + "/checkout",
        settings.sumUpApiKey,
        body);

    // Unlike createReader, checkout details must sit under data; a reply with only top-level
    // fields is rejected.
    JSONObject data = response.optJSONObject("data");
    if (data == null) {
      throw new SumUpException("SumUp did not return checkout details.");
    }

    ReaderCheckout checkout = new ReaderCheckout();
    checkout.checkoutId = data.optString("checkout_id", "");
    checkout.clientTransactionId = data.optString("client_transaction_id", "");
    // The client transaction id is required, while the checkout id may come back empty. A missing
    // client transaction id throws even though the HTTP call succeeded.
    if (blank(checkout.clientTransactionId)) {
      throw new SumUpException("SumUp did not return a client transaction id.");
    }
    return checkout;
  }

  /** Looks up a transaction by its client transaction id. */
  public TransactionStatus getTransactionByClientTransactionId(
      Models.CardPaymentSettings settings,
      String clientTransactionId
  ) throws IOException, SumUpException {
    // Each lookup wrapper only chooses the query parameter name; validation, the request and
    // parsing are shared through getTransaction.
    return getTransaction(settings, "client_transaction_id", clientTransactionId);
  }

  /** Looks up a transaction by SumUp's transaction id. */
  public TransactionStatus getTransactionById(
      Models.CardPaymentSettings settings,
      String transactionId
  ) throws IOException, SumUpException {
    return getTransaction(settings, "id", transactionId);
  }

  /** Looks up a transaction by its transaction code. */
  public TransactionStatus getTransactionByTransactionCode(
      Models.CardPaymentSettings settings,
      String transactionCode
  ) throws IOException, SumUpException {
    return getTransaction(settings, "transaction_code", transactionCode);
  }

  /** Looks up a transaction by its foreign transaction id. */
  public TransactionStatus getTransactionByForeignTransactionId(
      Models.CardPaymentSettings settings,
      String foreignTransactionId
  ) throws IOException, SumUpException {
    return getTransaction(settings, "foreign_transaction_id", foreignTransactionId);
  }

  /**
   * The fetch and the mapping are separate steps so checkSavedSdkPayment can reuse
   * fetchTransaction and pass the raw JSON to SumUpSdkRecovery.
   */
  private TransactionStatus getTransaction(
      Models.CardPaymentSettings settings,
      String parameterName,
      String parameterValue
  ) throws IOException, SumUpException {
    JSONObject response = fetchTransaction(settings, parameterName, parameterValue);

    return readTransactionStatus(response, parameterName, parameterValue);
  }

  /** Checks a pending SumUp SDK payment against the configured merchant account. */
  public SumUpSdkRecovery.Result checkSavedSdkPayment(
      Models.CardPaymentSettings settings,
      Models.PendingCardPayment pendingPayment
  ) throws IOException, SumUpException {
    // With an empty history and an empty earlier code, a not-found reply for a payment saved
    // without a merchant code always yields confirmMerchant. The configured code is non-blank by
    // the guard, so it cannot equal the empty earlier code.
    return checkSavedSdkPayment(
        settings,
        pendingPayment,
        Collections.emptyList(),
        "");
  }

  /**
   * Checks a pending SumUp SDK payment by its foreign transaction id. When
   * SumUp finds nothing and the payment was saved without a merchant code,
   * the configured account is verified with the card records of the bill or
   * the earlier merchant code before the payment is reported as not found.
   */
  public SumUpSdkRecovery.Result checkSavedSdkPayment(
      Models.CardPaymentSettings settings,
      Models.PendingCardPayment pendingPayment,
      List<Models.CardPaymentRecord> paymentHistory,
      String earlierMerchantCode
  ) throws IOException, SumUpException {
    // A missing prerequisite, or a payment saved under a merchant code different from the
    // configured one, returns unresolved without any network call. A blank saved merchant code
    // passes this check and is treated as a legacy payment below.
    if (pendingPayment == null
        || !pendingPayment.active
        || !"SUMUP_SDK".equals(pendingPayment.provider)
        || blank(pendingPayment.foreignTransactionId)
        || settings == null
        || blank(settings.sumUpApiKey)
        || blank(settings.sumUpMerchantCode)
        || (!blank(pendingPayment.sumUpMerchantCode)
            && !pendingPayment.sumUpMerchantCode.equals(settings.sumUpMerchantCode))) {
      return SumUpSdkRecovery.unresolved(
          "Check the SumUp merchant code and transaction API access for the original account. The payment is still pending.");
    }

    JSONObject response;
    try {
      response = fetchTransaction(
          settings,
          "foreign_transaction_id",
          pendingPayment.foreignTransactionId);
    } catch (SumUpException lookupError) {
      // Only a not-found reply as classified by isTransactionNotFound is recovered from. Every
      // other API error is logged with its HTTP status and rethrown.
      if (!lookupError.transactionNotFound) {
        SumUpDiagnostics.lookupError(pendingPayment.foreignTransactionId, lookupError.httpStatus);
        throw lookupError;
      }
      // Payments saved with a merchant code already matched the configured one in the guard, so
      // their not-found goes straight to notFound. Only payments without a code must first show
      // the configured account is the original one.
      if (blank(pendingPayment.sumUpMerchantCode)) {
        // When there are no bill records and the earlier code differs, nothing can verify the
        // account, so the caller is asked to confirm the merchant. The 404 is logged through
        // lookupError, not lookupNotFound.
        if (paymentHistory.isEmpty()
            && !settings.sumUpMerchantCode.equals(earlierMerchantCode)) {
          SumUpDiagnostics.lookupError(pendingPayment.foreignTransactionId, 404);
          return SumUpSdkRecovery.confirmMerchant(
              pendingPayment,
              settings.sumUpMerchantCode);
        }
        // A failed verification leaves the payment unresolved instead of declaring it not found.
        if (!verifyLegacyNotFound(
            settings,
            pendingPayment,
            paymentHistory,
            earlierMerchantCode)) {
          SumUpDiagnostics.lookupError(pendingPayment.foreignTransactionId, 404);
          return SumUpSdkRecovery.unresolved(
              "The original SumUp account could not be verified. Check its merchant settings.");
        }
      }
      // Reached by payments saved with a matching merchant code and by legacy payments whose
      // account was verified.
      SumUpDiagnostics.lookupNotFound(pendingPayment.foreignTransactionId);
      return SumUpSdkRecovery.notFound(
          pendingPayment,
          settings.sumUpMerchantCode);
    } catch (IOException lookupError) {
      // A transport failure has no HTTP status, so 0 is logged before rethrowing.
      SumUpDiagnostics.lookupError(pendingPayment.foreignTransactionId, 0);
      throw lookupError;
    }

    // A found transaction is judged by SumUpSdkRecovery from the raw JSON against the configured
    // merchant code, not through readTransactionStatus.
    SumUpSdkRecovery.Result result = SumUpSdkRecovery.evaluate(
        pendingPayment,
        settings.sumUpMerchantCode,
        response);
    SumUpDiagnostics.lookup(pendingPayment.foreignTransactionId, response, result);
    return result;
  }

  /**
   * Verifies the configured merchant account for a payment saved without a
   * merchant code. The first SDK record of the same bill with a transaction
   * code and foreign id must match SumUp's transaction exactly; with no
   * records, the earlier merchant code must equal the configured one and its
   * transaction history must be readable.
   */
  private boolean verifyLegacyNotFound(
      Models.CardPaymentSettings settings,
      Models.PendingCardPayment pendingPayment,
      List<Models.CardPaymentRecord> paymentHistory,
      String earlierMerchantCode
  ) throws IOException, SumUpException {
    // Records of other bills, of other providers, or missing either reference are skipped. The
    // provider match here ignores case, unlike the exact match in checkSavedSdkPayment.
    for (Models.CardPaymentRecord record : paymentHistory) {
      if (record.billId != pendingPayment.billId
          || !"SUMUP_SDK".equalsIgnoreCase(record.provider)
          || blank(record.transactionCode)
          || blank(record.foreignTransactionId)) continue;

      JSONObject response;
      try {
        response = fetchTransaction(
            settings,
            "transaction_code",
            record.transactionCode);
      } catch (SumUpException lookupError) {
        // A record SumUp no longer finds is skipped so a later record may still verify; any other
        // error aborts verification.
        if (lookupError.transactionNotFound) continue;
        throw lookupError;
      }

      // The first record SumUp finds decides the result, and later records are not tried.
      // Transaction code, foreign id and merchant code must all equal the top-level reply fields;
      // for example, record TX1/F1 verifies only if the reply holds TX1, F1 and the configured
      // merchant code.
      return record.transactionCode.equals(
              response.optString("transaction_code"))
          && record.foreignTransactionId.equals(
              response.optString("foreign_transaction_id"))
          && settings.sumUpMerchantCode.equals(
              response.optString("merchant_code"));
    }

    // Reached when no record verified. Only an empty history may fall back to the earlier code; a
    // non-empty history with no usable record returns false.
    if (paymentHistory.isEmpty()
        && settings.sumUpMerchantCode.equals(earlierMerchantCode)) {
      // The path starts with /v, so request joins it to API_HOST rather than BASE_URL.
      JSONObject response = request(
          "GET",
          "/v2.1/merchants/"
              + enc(earlierMerchantCode)
              + "/transactions/history?limit=1",
          settings.sumUpApiKey,
          null);
      // Any items array, even an empty one, counts as proof that the key can read this merchant's
      // transaction history.
      return response.optJSONArray("items") != null;
    }
    return false;
  }

  /**
   * Package-visible so callers can classify replies the same way request does. A bare 404 is not
   * enough: the body must carry NOT_FOUND as error_code, or the not-found problem type together
   * with 404 as its status. Because && binds tighter than ||, the body status check applies only
   * to the type branch.
   */
  static boolean isTransactionNotFound(int status, JSONObject body) {
    return status == 404
        && body != null
        && ("NOT_FOUND".equals(body.opt("error_code"))
            || "https://developer.sumup.com/problem/not-found"
                .equals(body.opt("type"))
                && body.optInt("status") == 404);
  }

  /**
   * Thrown exceptions here have status 0 and transactionNotFound false, so checkSavedSdkPayment
   * rethrows them rather than treating them as not found.
   */
  private JSONObject fetchTransaction(
      Models.CardPaymentSettings settings,
      String parameterName,
      String parameterValue
  ) throws IOException, SumUpException {
    if (blank(settings.sumUpMerchantCode)) {
      throw new SumUpException("SumUp merchant code is not set.");
    }
    if (blank(parameterValue)) {
      throw new SumUpException("The SumUp transaction reference is missing.");
    }
    // Both the parameter name and its value are encoded, and the /v2.1 prefix routes the call to
    // API_HOST.
    return request(
        "GET",
        "/v2.1/merchants/" + enc(settings.sumUpMerchantCode)
            + "/transactions?"
            + enc(parameterName) + "=" + enc(parameterValue),
        settings.sumUpApiKey,
        null);
  }

  /**
   * Fields are read from the top level first; for the client and foreign ids, the queried value is
   * the fallback. For example, a lookup by foreign id F1 keeps F1 even if the reply omits it.
   */
  private TransactionStatus readTransactionStatus(
      JSONObject response,
      String parameterName,
      String parameterValue
  ) {
    TransactionStatus status = new TransactionStatus();
    status.id = response.optString("id", "");
    status.clientTransactionId = response.optString(
        "client_transaction_id",
        "client_transaction_id".equals(parameterName) ? parameterValue : "");
    status.foreignTransactionId = response.optString(
        "foreign_transaction_id",
        "foreign_transaction_id".equals(parameterName) ? parameterValue : "");
    status.transactionCode = response.optString("transaction_code", "");
    status.status = response.optString("status", "");
    status.simpleStatus = response.optString("simple_status", "");
    status.amount = response.optDouble("amount", 0d);
    status.refundedAmount = response.optDouble("refunded_amount", 0d);
    status.currency = response.optString("currency", "");
    status.cardType = response.optString("card_type", "");
    readRefundLink(status, response);

    // A reply with no top-level status but an items array is treated as a list. Its first item
    // overwrites every field, and only the two ids fall back to earlier values.
    if (blank(status.status) && response.has("items")) {
      JSONArray items = response.optJSONArray("items");
      JSONObject match = items == null ? null : items.optJSONObject(0);
      if (match != null) {
        status.id = match.optString("id", "");
        status.clientTransactionId =
            match.optString("client_transaction_id", status.clientTransactionId);
        status.foreignTransactionId =
            match.optString("foreign_transaction_id", status.foreignTransactionId);
        status.transactionCode = match.optString("transaction_code", "");
        status.status = match.optString("status", "");
        status.simpleStatus = match.optString("simple_status", "");
        status.amount = match.optDouble("amount", 0d);
        status.refundedAmount = match.optDouble("refunded_amount", 0d);
        status.currency = match.optString("currency", "");
        status.cardType = match.optString("card_type", "");
        readRefundLink(status, match);
      }
    }
    return status;
  }

  /**
   * Only the first link whose rel is refund, in any case, is used. Its href is kept only when it
   * points at API_HOST, and min and max keep their previous values when the link lacks them.
   */
  private static void readRefundLink(TransactionStatus status, JSONObject object) {
    JSONArray links = object.optJSONArray("links");
    if (links == null) return;
    for (int index = 0; index < links.length(); index++) {
      JSONObject link = links.optJSONObject(index);
      if (link == null) continue;

      // The return after the first refund link means later refund links are ignored, even if the
      // first one had no usable href.
      if ("refund".equalsIgnoreCase(link.optString("rel", ""))) {
        String href = link.optString("href", "").trim();
        if (isSumUpApiUrl(href)) status.refundUrl = href;
        status.minRefundAmount =
            link.optDouble("min_amount", status.minRefundAmount);
        status.maxRefundAmount =
            link.optDouble("max_amount", status.maxRefundAmount);
        return;
      }
    }
  }

  /** Refunds the requested amount, or the complete refundable amount. */
  public void refundTransaction(
      Models.CardPaymentSettings settings,
      TransactionStatus transaction,
      double requestedAmount
  ) throws IOException, SumUpException {
    // These checks run before any request, so bad input never reaches SumUp.
    if (blank(settings.sumUpMerchantCode)) {
      throw new SumUpException("SumUp merchant code is not set.");
    }
    if (transaction == null || blank(transaction.id)) {
      throw new SumUpException("SumUp transaction id is missing.");
    }
    if (requestedAmount <= 0d) {
      throw new SumUpException("Refund amount must be greater than zero.");
    }

    // The amount is rounded to two places first, so 10.005 becomes 10.01 before every comparison
    // below.
    requestedAmount = roundedAmount(requestedAmount);
    double refundable = transaction.refundableAmount();
    // The 0.004 margin absorbs double error at two-place precision. With a minimum of 1.00, a
    // request of 0.99 gives 0.994 < 1.00 and is rejected.
    if (transaction.minRefundAmount > 0.004d
        && requestedAmount + 0.004d < transaction.minRefundAmount) {
      throw new SumUpException("SumUp requires a minimum refund of "
          + money(transaction.minRefundAmount, transaction.currency) + ".");
    }
    // When SumUp reports nothing refundable (0), this check is skipped and SumUp decides.
    if (refundable > 0.004d && requestedAmount > refundable + 0.004d) {
      throw new SumUpException("SumUp reports only " + money(refundable, transaction.currency)
          + " remains refundable.");
    }

    // With 25.00 refundable, a request of 25.001 rounds to 25.00, the difference is 0, and the
    // refund is sent as full.
    boolean fullRefund = refundable > 0.004d
        && Math.abs(requestedAmount - roundedAmount(refundable)) <= 0.004d;

    // A full refund is sent without an amount.
    JSONObject body = null;
    if (!fullRefund) {
      body = new JSONObject();
      try {
        body.put("amount", requestedAmount);
      } catch (JSONException e) {
        throw new SumUpException("Could not build the SumUp refund request.", e);
      }
    }
    // The refund link from the lookup is preferred. The fallback path starts with /v, so request
    // joins it to API_HOST.
    String url = isSumUpApiUrl(transaction.refundUrl)
        ? transaction.refundUrl
        : "/v0.1/me/refund/" + enc(transaction.id);

    // The reply body is discarded; success means only that no SumUpException was thrown.
    request("POST", url, settings.sumUpApiKey, body);
  }

  /** Reads the status of the configured reader. */
  public ReaderStatus getReaderStatus(
      Models.CardPaymentSettings settings
  ) throws IOException, SumUpException {
    JSONObject response = request(
        "GET",
        "/merchants/" + enc(settings.sumUpMerchantCode)
            + "/readers/" + enc(settings.sumUpReaderId) + "/status",
        settings.sumUpApiKey,
        null);

    JSONObject data = response.optJSONObject("data");
    // As with reader checkouts, status must be wrapped in data.
    if (data == null) {
      throw new SumUpException("SumUp did not return reader status.");
    }

    ReaderStatus status = new ReaderStatus();
    status.status = data.optString("status", "");
    status.state = data.optString("state", "");
    status.connectionType = data.optString("connection_type", "");
    status.firmwareVersion = data.optString("firmware_version", "");
    // A missing battery level becomes -1, which ReaderStatus.summary treats as unknown and omits.
    status.batteryLevel = data.optDouble("battery_level", -1d);
    return status;
  }

  /** Creates a SumUp hosted online checkout. */
  public HostedCheckout createHostedCheckout(
      Models.CardPaymentSettings settings,
      double amount,
      String checkoutReference,
      String description
  ) throws IOException, SumUpException {
    // The same currency gate as reader checkouts applies before the body is built.
    requireSupportedPaymentCurrency(settings.sumUpCurrency);

    JSONObject body = new JSONObject();
    try {
      body.put("checkout_reference", checkoutReference);
      // Hosted checkouts take a decimal amount rounded to two places, not minor units, so 9.999 is
      // sent as 10.0.
      body.put("amount", roundedAmount(amount));
      body.put("currency", settings.sumUpCurrency);
      body.put("merchant_code", settings.sumUpMerchantCode);
      body.put("description", blank(description) ? settings.sumUpDescription : description);
      if (!blank(settings.onlineCheckoutReturnUrl)) {
        body.put("return_url", settings.onlineCheckoutReturnUrl);
      }
      if (!blank(settings.onlineCheckoutRedirectUrl)) {
        body.put("redirect_url", settings.onlineCheckoutRedirectUrl);
      }
      // Setting hosted_checkout.enabled is what asks SumUp for a hosted_checkout_url in the reply.
      JSONObject hosted = new JSONObject();
      hosted.put("enabled", true);
      body.put("hosted_checkout", hosted);
    } catch (JSONException e) {
      throw new SumUpException("Could not build SumUp online checkout request.", e);
    }

    // /checkouts has no version prefix, so request sends it under BASE_URL.
    return readHostedCheckout(request("POST", "/checkouts", settings.sumUpApiKey, body));
  }

  /** Fetches a hosted checkout by its id. */
  public HostedCheckout getHostedCheckout(
      Models.CardPaymentSettings settings,
      String checkoutId
  ) throws IOException, SumUpException {
    return readHostedCheckout(
        request("GET", "/checkouts/" + enc(checkoutId), settings.sumUpApiKey, null));
  }

  /**
   * The first transaction's code overrides the top-level one when present, while transactionStatus
   * is read only from that transaction.
   */
  private HostedCheckout readHostedCheckout(JSONObject root) {
    HostedCheckout checkout = new HostedCheckout();
    checkout.checkoutId = root.optString("id", "");
    checkout.checkoutReference = root.optString("checkout_reference", "");
    checkout.status = root.optString("status", "");
    checkout.hostedCheckoutUrl = root.optString("hosted_checkout_url", "");
    checkout.transactionCode = root.optString("transaction_code", "");

    JSONArray transactions = root.optJSONArray("transactions");
    if (transactions != null && transactions.length() > 0) {
      JSONObject transaction = transactions.optJSONObject(0);
      if (transaction != null) {
        checkout.transactionCode =
            transaction.optString("transaction_code", checkout.transactionCode);
        checkout.transactionStatus = transaction.optString("status", "");
      }
    }
    return checkout;
  }

  private JSONObject request(String method, String path, String apiKey, JSONObject body)
      throws IOException, SumUpException {
    // A blank key fails before any connection is opened.
    if (blank(apiKey)) throw new SumUpException("SumUp API key is not set.");

    String targetUrl;
    // Order matters. Absolute API URLs pass through as given, /v paths join the host root (e.g.
    // /v2.1/... to API_HOST/v2.1/...), other slash paths join BASE_URL, and anything else,
    // including absolute URLs on other hosts, is rejected.
    if (isSumUpApiUrl(path)) {
      targetUrl = path;
    } else if (path.startsWith("/v")) {
      targetUrl = API_HOST + path;
    } else if (path.startsWith("/")) {
      targetUrl = BASE_URL + path;
    } else {
      throw new SumUpException("SumUp returned an invalid API address.");
    }

    HttpURLConnection connection =
        (HttpURLConnection) new URL(targetUrl).openConnection();
    // Redirects are not followed, so a 3xx reply is reported as a SumUpException and the
    // Authorization header is not sent to a redirect target.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
    connection.setRequestProperty("Accept", "application/json");

    if (body != null) {
      // Content-Length is the UTF-8 byte count, which exceeds the character count for non-ASCII
      // text.
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(payload);
      }
    }

    // getResponseCode sends the request and waits for the reply; timeouts surface here as
    // IOException.
    int status = connection.getResponseCode();
    // Non-2xx bodies come from the error stream, which may be null; readAll then returns an empty
    // string.
    InputStream source = status >= 200 && status < 300
        ? connection.getInputStream()
        : connection.getErrorStream();
    String text = readAll(source);
    connection.disconnect();

    // The body is parsed before the status check so error replies can feed the message and
    // not-found detection. A non-JSON error body therefore surfaces as the invalid-JSON
    // SumUpException with status 0.
    JSONObject json = parseJson(text);
    if (status < 200 || status >= 300) {
      throw new SumUpException(
          "SumUp " + status + ": " + readErrorMessage(json, text),
          status,
          isTransactionNotFound(status, json));
    }
    return json;
  }

  /**
   * Top-level keys are tried in a fixed order, and a nested error can replace the detail and add a
   * code. For example, {"message":"Bad","errors":{"code":"X"}} yields "Bad (X)".
   */
  private static String readErrorMessage(JSONObject json, String rawText) {
    String detail = firstPresent(json, "detail", "message", "error_message", "title", "error");
    // errors may be an object or an array; for an array only the first element is inspected.
    JSONObject nestedError = json.optJSONObject("errors");
    if (nestedError == null) {
      JSONArray errors = json.optJSONArray("errors");
      if (errors != null) nestedError = errors.optJSONObject(0);
    }
    if (nestedError != null) {
      String nestedDetail =
          firstPresent(nestedError, "detail", "message", "reason", "title");
      String code =
          firstPresent(nestedError, "code", "error_code", "type");
      if (!blank(nestedDetail)) detail = nestedDetail;
      // The code is appended only when the detail does not already contain it, so the same code is
      // not repeated.
      if (!blank(code) && !detail.contains(code)) {
        detail = blank(detail) ? code : detail + " (" + code + ")";
      }
    }

    String trace = firstPresent(json, "trace_id", "traceId");
    // The trace id is appended even when no detail was found, using "Request rejected" as the lead
    // text.
    if (!blank(trace)) detail = (blank(detail) ? "Request rejected" : detail)
        + " [trace " + trace + "]";
    // The raw body is the last resort, and a fixed message is used when the body is empty too.
    return blank(detail) ? (blank(rawText) ? "Request rejected." : rawText) : detail;
  }

  /**
   * Skips blank values and the literal text null in any case, returning the first real value or an
   * empty string.
   */
  private static String firstPresent(JSONObject json, String... keys) {
    for (String key : keys) {
      String value = json.optString(key, "").trim();
      if (value.isEmpty() || "null".equalsIgnoreCase(value)) continue;
      return value;
    }
    return "";
  }

  private static JSONObject parseJson(String text) throws SumUpException {
    try {
      // An empty body, as with some successful replies, becomes an empty object so callers read
      // only defaults.
      if (blank(text)) return new JSONObject();
      return new JSONObject(text);
    } catch (JSONException e) {
      throw new SumUpException("SumUp returned invalid JSON.", e);
    }
  }

  /**
   * readLine drops line breaks and lines are joined with no separator; JSON parsing does not need
   * them.
   */
  private static String readAll(InputStream stream) throws IOException {
    if (stream == null) return "";
    StringBuilder text = new StringBuilder();
    try (BufferedReader reader =
             new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) text.append(line);
    }
    return text.toString();
  }

  /**
   * null becomes an empty string and values are trimmed. URLEncoder uses form encoding, so spaces
   * become +.
   */
  private static String enc(String value) {
    try {
      return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Going through Double.toString keeps the short decimal form of the double, and a negative minor
   * unit is clamped to 0.
   */
  private static long minorAmount(double amount, int minorUnit) {
    return new BigDecimal(Double.toString(amount))
        .movePointRight(Math.max(0, minorUnit))
        .setScale(0, RoundingMode.HALF_UP)
        .longValue();
  }

  /**
   * Half-up rounding to two places on the decimal string form, e.g. 2.675 becomes 2.68.
   */
  private static double roundedAmount(double amount) {
    return new BigDecimal(Double.toString(amount))
        .setScale(2, RoundingMode.HALF_UP)
        .doubleValue();
  }

  /**
   * The required slash after the host means a host that merely begins with the same text is not
   * accepted.
   */
  private static boolean isSumUpApiUrl(String value) {
    return value != null && value.startsWith(API_HOST + "/");
  }

  private static String money(double amount, String currencyCode) {
    return CurrencyProfile.format(amount, currencyCode);
  }

  /**
   * Which codes pass is decided by CurrencyProfile.isSupported; the message names three
   * currencies.
   */
  private static void requireSupportedPaymentCurrency(String currencyCode)
      throws SumUpException {
    if (!CurrencyProfile.isSupported(currencyCode)) {
      throw new SumUpException("SumUp currency must be GBP, USD or EUR.");
    }
  }

  private static boolean blank(String value) {
    // Null, empty and whitespace-only strings all count as blank.
    return value == null || value.trim().isEmpty();
  }

  /** Result from SumUp's transaction lookup endpoint. */
  public static final class TransactionStatus {
    public String id = "";
    public String clientTransactionId = "";
    public String foreignTransactionId = "";
    public String transactionCode = "";
    public String status = "";
    public String simpleStatus = "";
    public double amount;
    public double refundedAmount;
    /**
     * Min and max refund amounts stay 0 unless a refund link supplies them, and 0 means no limit
     * reported.
     */
    public double minRefundAmount;
    public double maxRefundAmount;
    /**
     * Holds only a URL that passed isSumUpApiUrl, or an empty string.
     */
    public String refundUrl = "";
    public String currency = "";
    public String cardType = "";

    /**
     * A max refund amount above the margin wins. Otherwise amount minus refunded is used, floored
     * at 0; for example, 20 paid and 5 refunded gives 15.
     */
    public double refundableAmount() {
      if (maxRefundAmount > 0.004d) return maxRefundAmount;
      return Math.max(0d, amount - refundedAmount);
    }

    /**
     * Either status field can signal success, and they are compared lower-cased with a fixed
     * locale so the result does not depend on the device locale.
     */
    public boolean isSuccessful() {
      String simple = simpleStatus.toLowerCase(Locale.UK);
      String overall = status.toLowerCase(Locale.UK);
      return "successful".equals(simple) || "success".equals(simple)
          || "successful".equals(overall) || "paid".equals(overall);
    }

    /**
     * A refunded transaction still counts as being in a refundable state here.
     */
    public boolean isRefundableState() {
      String simple = simpleStatus.toLowerCase(Locale.UK);
      String overall = status.toLowerCase(Locale.UK);
      return isSuccessful() || "refunded".equals(simple) || "refunded".equals(overall);
    }

    /**
     * Both spellings of cancelled are accepted in either field.
     */
    public boolean isFinishedFailure() {
      String simple = simpleStatus.toLowerCase(Locale.UK);
      String overall = status.toLowerCase(Locale.UK);
      return "failed".equals(simple) || "cancelled".equals(simple)
          || "canceled".equals(simple) || "declined".equals(simple)
          || "failed".equals(overall) || "cancelled".equals(overall)
          || "canceled".equals(overall) || "declined".equals(overall);
    }

    public String summary() {
      // simple_status is preferred and the transaction code is appended when present.
      String state = blank(simpleStatus) ? status : simpleStatus;
      return blank(transactionCode) ? state : state + " " + transactionCode;
    }
  }

  /** Human-readable SumUp failure with the HTTP status preserved. */
  public static final class SumUpException extends Exception {
    /**
     * 0 for failures raised locally, before or without an HTTP reply.
     */
    final int httpStatus;
    /**
     * Set only by request, from isTransactionNotFound; checkSavedSdkPayment relies on it to tell
     * not-found from other errors.
     */
    final boolean transactionNotFound;

    SumUpException(String message) {
      this(message, 0);
    }

    SumUpException(String message, int httpStatus) {
      this(message, httpStatus, false);
    }

    SumUpException(
        String message,
        int httpStatus,
        boolean transactionNotFound
    ) {
      super(message);
      this.httpStatus = httpStatus;
      this.transactionNotFound = transactionNotFound;
    }

    /**
     * Wrapped failures have no HTTP status and are never treated as not-found.
     */
    SumUpException(String message, Throwable cause) {
      super(message, cause);
      this.httpStatus = 0;
      this.transactionNotFound = false;
    }
  }

  /** A paired SumUp reader. */
  public static final class Reader {
    public String id = "";
    public String name = "";
    public String status = "";
    public String deviceIdentifier = "";
    public String deviceModel = "";

    public String summary() {
      // Falls back to the id when the name is blank and skips blank model and status parts.
      return (blank(name) ? id : name)
          + (blank(deviceModel) ? "" : " " + deviceModel)
          + (blank(status) ? "" : " " + status);
    }
  }

  /** Reader checkout accepted by SumUp. */
  public static final class ReaderCheckout {
    public String checkoutId = "";
    public String clientTransactionId = "";
  }

  /** Current state of a reader. */
  public static final class ReaderStatus {
    public String status = "";
    public String state = "";
    public String connectionType = "";
    public String firmwareVersion = "";
    /**
     * -1 marks an unknown level; summary omits the battery part for any negative value.
     */
    public double batteryLevel = -1d;

    public String summary() {
      // The level is rounded to a whole percent.
      String battery = batteryLevel >= 0d
          ? "  Battery " + Math.round(batteryLevel) + "%"
          : "";
      return status + "  " + state + "  " + connectionType + battery;
    }
  }

  /** Latest status for a reader checkout. */
  public static final class ReaderCheckoutStatus {
    public String checkoutId = "";
    public String clientTransactionId = "";
    public String status = "";
    public String paymentStatus = "";
    public String paymentFailureReason = "";
    public String readerSerialNumber = "";
    public String readerFirmwareVersion = "";
    public String cardType = "";

    /**
     * Only status is checked here, unlike TransactionStatus, which also looks at simple_status.
     */
    public boolean isSuccessful() {
      return "successful".equals(status.toLowerCase(Locale.UK));
    }

    public boolean isFinishedFailure() {
      String state = status.toLowerCase(Locale.UK);
      // Only the spelling cancelled is accepted, unlike TransactionStatus.isFinishedFailure.
      return "failed".equals(state) || "cancelled".equals(state);
    }

    public String summary() {
      // A failure reason takes precedence over the payment status.
      if (!blank(paymentFailureReason)) return status + ": " + paymentFailureReason;
      return blank(paymentStatus) ? status : status + " / " + paymentStatus;
    }
  }

  /** Hosted checkout resource returned by SumUp. */
  public static final class HostedCheckout {
    public String checkoutId = "";
    public String checkoutReference = "";
    public String status = "";
    public String hostedCheckoutUrl = "";
    /**
     * May come from the top level or from the first transaction, which wins when it has a code.
     */
    public String transactionCode = "";
    public String transactionStatus = "";
  }
}
