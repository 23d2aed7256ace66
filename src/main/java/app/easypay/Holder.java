package app.easypay;

public final class Holder {
    /**
     * Assigned once by the constructor; being final, it is never reassigned afterward.
     */
    public final FailureCallback delegate;

    public Holder(FailureCallback delegate) {
        this.delegate = delegate;
    }
}
