/*
 * Carries a failed provider request with its status and details, and tells failures known never to
 * have been sent apart from those the provider answered.
 */
package com.dratebex;

public final class DojoRequestException extends Exception {
    public final int status;
    private final boolean notDispatched;
    public final String operation;
    public final String providerDetail;
    public final String traceId;

    public DojoRequestException(int status, String message) {
        this(status, message, "", "", "");
    }

    DojoRequestException(int status, String message, String operation,
                         String providerDetail, String traceId) {
        super(message); this.status = status;
        this.notDispatched = false;
        this.operation = operation;
        this.providerDetail = providerDetail;
        this.traceId = traceId;
    }

    /**
     * Reached only through notDispatched. Status is 0 and the detail fields are empty.
     */
    private DojoRequestException(Throwable cause) {
        super("Could not connect to Dojo. This request was not sent. "
                + "Check the internet connection before retrying.", cause);
        this.status = 0;
        this.notDispatched = true;
        this.operation = "";
        this.providerDetail = "";
        this.traceId = "";
    }

    static DojoRequestException notDispatched(Throwable cause) { return new DojoRequestException(cause); }

    public boolean definitelyNotDispatched() { return notDispatched; }

    /**
     * Definite when the request never left, or when the status is 400, 401, 403, 404, 409 or 422.
     * Any other status, such as 500, returns false.
     */
    public boolean definitelyRejected() {
        return notDispatched || status == 400 || status == 401 || status == 403
                || status == 404 || status == 409 || status == 422;
    }
}
