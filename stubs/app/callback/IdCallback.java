package app.callback;

import app.supplier.IdSupplier;
import app.util.FailureInfo;

/**
 * Stand-in for the IdCallback type of the MSA-style device-id SDK, which no registry here serves:
 * a supplier answers a request with itself, or with a FailureInfo where it can't serve.
 */
public interface IdCallback {
    void onResult(boolean supported, IdSupplier supplier);

    void onResult(boolean supported, FailureInfo failureInfo);
}
