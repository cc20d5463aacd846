/*
 * Robolectric tests for the identifier supplier, run against a fake content provider registered
 * under the authority the supplier queries. With the support system property at 1, requestIds must
 * answer with true and the supplier itself, and read the OAID from the provider's single row. With
 * it at 0, the provider must not be queried and the OAID is empty. setUp and tearDown clear the
 * static provider instance so no state carries over between tests.
 */
package app.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

import app.callback.IdCallback;
import app.supplier.IdSupplier;
import app.util.FailureInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VivoIdSupplierTest {

    /** The vendor's identifier provider: one row whose "value" is the OAID. */
    public static class VendorIdProvider extends ContentProvider {
        /**
         * Static so the tests can check which URIs were queried. setUp clears it.
         */
        static final List<Uri> asked = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns the same single row whatever the URI, so the tests check the URI
            // separately.
            asked.add(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            cursor.addRow(new Object[]{"oaid-7f3a"});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Records callback arguments in order: the supported flag and then the supplier on success, or
     * only the FailureInfo on failure.
     */
    private final List<Object> answers = new ArrayList<>();
    private final IdCallback callback = new IdCallback() {
        @Override public void onResult(boolean supported, IdSupplier supplier) { answers.add(supported); answers.add(supplier); }
        @Override public void onResult(boolean supported, FailureInfo failureInfo) { answers.add(failureInfo); }
    };

    @Before
    public void setUp() {
        VivoIdProvider.instance = null;
        VendorIdProvider.asked.clear();
        // Registers the fake provider under the authority the supplier reads, so its query lands
        // here.
        Robolectric.setupContentProvider(VendorIdProvider.class, "com.vivo.vms.IdProvider");
    }

    @After
    public void tearDown() {
        VivoIdProvider.instance = null;
    }

    @Test
    public void requestIdsAnswersWithItselfAndTheOaidFromTheVendorProvider() {
        ShadowSystemProperties.override("persist.sys.identifierid.supported", "1");
        VivoIdSupplier supplier = new VivoIdSupplier(RuntimeEnvironment.getApplication());

        supplier.requestIds(callback);

        // Two entries, true followed by the supplier itself, show that exactly one success-style
        // callback fired.
        assertEquals(2, answers.size());
        assertEquals(true, answers.get(0));
        assertSame(supplier, answers.get(1));
        assertEquals("oaid-7f3a", supplier.getOaid());
        // The first query must target the OAID path of the provider.
        assertEquals(Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), VendorIdProvider.asked.get(0));
    }

    @Test
    public void withoutTheSupportPropertyTheProviderIsNotAskedAndTheOaidIsEmpty() {
        ShadowSystemProperties.override("persist.sys.identifierid.supported", "0");
        VivoIdSupplier supplier = new VivoIdSupplier(RuntimeEnvironment.getApplication());

        supplier.requestIds(callback);

        // Even without support, the answer comes through the boolean overload with false, not
        // through FailureInfo.
        assertEquals(false, answers.get(0));
        assertFalse(supplier.isSupported());
        assertEquals("", supplier.getOaid());
        // No recorded query shows the property is checked before the provider is touched.
        assertTrue(VendorIdProvider.asked.isEmpty());
    }
}
