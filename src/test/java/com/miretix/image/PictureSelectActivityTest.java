/*
 * Drives the picture picker end to end under Robolectric: a fake media provider answers the image
 * query with two paths in one folder. The test waits for the folder header to fill, ticks one
 * picture, presses finish and checks which path reached the subclass's result hook. The provider's
 * query blocks on a latch that the test releases only after the activity is visible, so the rows
 * arrive after the screen is up. Static fields carry state between the test and the activity and
 * provider, which the framework creates itself.
 */
package com.miretix.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretix.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The image picker lists the phone's pictures by folder; a user ticks one and finishes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureSelectActivityTest {

    /**
     * One count, so a single countDown releases every waiting query at once.
     */
    static final CountDownLatch created = new CountDownLatch(1);
    /**
     * Filled by getSelImageData when finish is pressed; static because Picker instances are built
     * by Robolectric, not by the test.
     */
    static final List<String> chosen = new ArrayList<>();

    @Test
    public void tickedPictureIsHandedBackOnFinish() throws Exception {
        // Registered under the "media" authority so MediaStore image queries reach MediaImages.
        Robolectric.setupContentProvider(MediaImages.class, "media");
        ActivityController<Picker> controller = Robolectric.buildActivity(Picker.class).create();
        Picker picker = controller.get();
        controller.start().resume().visible();
        // the scan ends once the screen shows
        created.countDown();
        TextView folderName = picker.findViewById(R.id.tv_sel_name);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // results handed back to it get applied; it stops as soon as the folder name shows text.
        for (int i = 0; i < 500 && folderName.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Both rows lie under /sdcard/DCIM/Camera, so they form one folder named after that last
        // directory, holding two pictures.
        assertEquals("Camera", folderName.getText().toString());
        assertEquals("2 pictures", ((TextView) picker.findViewById(R.id.tv_sel_number)).getText().toString());
        GridView grid = picker.findViewById(R.id.gv_img_for_folder);
        // Clicks the choice view of the second grid cell; the final assertion expects that cell to
        // be b.jpg.
        grid.getChildAt(1).findViewById(R.id.iv_img_choice_item).performClick();
        // Nothing was preselected, so one tick brings the count from 0 to 1.
        assertEquals("Selected: 1 pictures", ((TextView) picker.findViewById(R.id.tv_sel_img_count)).getText().toString());
        picker.findViewById(R.id.tv_sel_finish).performClick();

        // Only the ticked path is handed back; a.jpg stays out.
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/b.jpg"), chosen);
        assertTrue(picker.isFinishing());
    }

    /**
     * Answers the picker's hooks with fixed values and records what it hands back.
     */
    public static class Picker extends PictureSelectActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in place for whatever the base class
            // builds there.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        /**
         * Left empty so no bar colouring runs during the test.
         */
        @Override
        protected void setActionBarAndNatigateColor(LinearLayout actionBar, LinearLayout navigation) {
        }

        @Override
        protected int setLimitMaxCount() {
            // The most pictures a user may tick; the single tick here stays far below it.
            return 9;
        }

        @Override
        protected ArrayList<String> setAlreadySelImage() {
            // Null for no preselection, which is why the count starts from zero.
            return null;
        }

        @Override
        protected void getSelImageData(ArrayList<String> selImagePathList) {
            // Copies the finished selection into the static list the test asserts on.
            chosen.addAll(selImagePathList);
        }

        /**
         * Stays empty because the limit of nine is never reached here.
         */
        @Override
        protected void alreadyReachMaxCount() {
        }
    }

    /** The media store's image table, answering once the screen shows. */
    public static class MediaImages extends ContentProvider {
        /**
         * Ignores the uri, projection, selection and sort order and returns the same two rows each
         * time.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // Waits for the test's countDown, at most five seconds; the result of await is
                // ignored, so after a timeout the rows are still returned.
                created.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // query cannot throw a checked exception, so the interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
            // Only the DATA column, the file path, is offered.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/Camera/a.jpg"});
            cursor.addRow(new Object[]{"/sdcard/DCIM/Camera/b.jpg"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded.
            return true;
        }

        /**
         * The remaining operations answer nothing; the test only queries.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
