package app.supplier;

import app.callback.IdCallback;

/**
 * Stand-in for the IdSupplier type of the MSA-style device-id SDK, which no registry here serves:
 * what a vendor's OAID supplier (app.deviceid.VivoIdSupplier) answers.
 */
public interface IdSupplier {
    void requestIds(IdCallback callback);

    void release();

    boolean isSupported();

    boolean isTrackingLimited();

    String getOaid();
}
