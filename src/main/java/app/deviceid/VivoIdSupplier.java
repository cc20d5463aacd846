/*
 * Adapts VivoIdProvider to the IdSupplier interface, answering support and OAID queries through
 * the shared provider singleton built from the stored context.
 */
package app.deviceid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.callback.IdCallback;
import app.supplier.IdSupplier;
import app.util.ErrorReporter;
import app.util.FailureInfo;

public final class VivoIdSupplier implements IdSupplier {
    public Context appContext;

    public VivoIdSupplier(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public final void requestIds(IdCallback callback) {
        try {

            // Below Android 9 (API 28) the callback is told the ids are unavailable and gets a
            // FailureInfo instead of this supplier.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                callback.onResult(false, new FailureInfo());
                return;
            }

            if (callback != null) {
                callback.onResult(isSupported(), this);
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final boolean isSupported() {
        return VivoIdProvider.getInstance(appContext).isSupported();
    }

    @Override
    public final boolean isTrackingLimited() {
        return false;
    }

    @Override
    public final String getOaid() {
        String oaid = VivoIdProvider.getInstance(appContext).getOaid();
        // A null or empty OAID is returned as an empty string, so callers never receive null.
        return !TextUtils.isEmpty(oaid) ? oaid : "";
    }

    public final void setOaid(String oaid) {
    }
}
