/*
 * Reads the device OAID on Vivo systems by querying a system content provider, gated by a system
 * property. A lazily created singleton reads persist.sys.identifierid.supported once, when it is
 * built, through reflection on android.os.SystemProperties. getOaid returns null unless that flag
 * was "1"; otherwise it goes through getIdentifier to queryProvider, which builds the content URI,
 * reads the first row's value column and closes the cursor. Query errors are reported and become a
 * null result.
 */
package app.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Method;

import app.util.ErrorReporter;

public class VivoIdProvider {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile VivoIdProvider instance = null;

    public boolean supported = false;

    public Context context;

    public VivoIdProvider(Context context) {
        this.context = context;
        // Supported only when the property reads exactly "1". An unset property comes back as
        // "unknown" and a reflection failure as "0", so both leave it false.
        supported = "1".equals(getSystemProperty("persist.sys.identifierid.supported", "0"));
    }

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static VivoIdProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (VivoIdProvider.class) {
                if (instance == null) {
                    instance = new VivoIdProvider(context);
                }
            }
        }
        return instance;
    }

    // Always queries the OAID, whatever type and package name are passed
    public final String getIdentifier(int type, String packageName) {
        String value = null;
        try {
            value = queryProvider(context, 0, null);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return value;
    }

    public static String queryProvider(Context context, int type, String packageName) {
        Cursor cursor = null;
        String val = null;
        try {
            Uri uri = null;
            String value = null;
            // Type 0 asks for the OAID, while types 1 and 2 append the package name to the VAID_
            // or AAID_ path. Any other type leaves uri null; the query call then gets null, and
            // anything it throws is caught and reported, returning null.
            switch (type) {
                case 0:
                    value = "content://com.vivo.vms.IdProvider/IdentifierId/OAID";
                    break;
                case 1:
                    value = "content://com.vivo.vms.IdProvider/IdentifierId/VAID_" + packageName;
                    break;
                case 2:
                    value = "content://com.vivo.vms.IdProvider/IdentifierId/AAID_" + packageName;
                    break;
                default:
                    break;
            }

            if (value != null) {
                uri = Uri.parse(value);
            }

            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read; a null cursor or an empty result leaves val null.
            if (cursor != null && cursor.moveToNext()) {
                val = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return val;
    }

    public final String getOaid() {
        if (!supported) {
            return null;
        }
        return getIdentifier(0, null);
    }


    /**
     * 根据key读取系统属性对应的值
     *
     * @param key          系统key
     * @param defaultValue 读取失败时返回
     * @return 属性值，未设置时为 "unknown"
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method getStringMethod = clz.getMethod("get", new Class<?>[]{
                    String.class, String.class
            });
            // SystemProperties.get is given "unknown" as its own fallback, so defaultValue is
            // returned only when the reflective lookup or call throws.
            String value = (String) getStringMethod.invoke(clz, new Object[]{
                    key, "unknown"
            });
            return value;
        } catch (Throwable e) {

        }
        return defaultValue;
    }

    public final boolean isSupported() {
        return supported;
    }

}
