/*
 * Starts MainActivity once on a fresh install and checks that the bundled question bank was copied
 * out, that the title is the first subject's, and that the chapter groups match the subject-1 rows
 * of the class table. It then draws the laid-out window into a bitmap and writes it as a PNG
 * screenshot.
 */
package com.solnerel.kaoshi.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app starts from MainActivity on a fresh install; also the README's start command (screenshot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startShowsChaptersOfDefaultSubject() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The first start is what puts the database file in dbDir.
        assertTrue(new File(AppConfig.dbDir, AppConfig.dbName).exists());
        assertEquals(AppConfig.kemuNames[0], activity.getSupportActionBar().getTitle());

        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.itemlist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertTrue(adapter.getGroupCount() > 0);
        // the chapters of subject 1 in the bundled bank
        android.database.sqlite.SQLiteDatabase db = AppConfig.openDatabase(activity);
        android.database.Cursor c = db.rawQuery("select title from class where fatherclassid=1 order by sortid asc", null);
        // The group count must equal the number of chapter rows, and the first group must be the
        // first row by sortid.
        assertEquals(c.getCount(), adapter.getGroupCount());
        c.moveToFirst();
        assertEquals(c.getString(0), ((com.solnerel.data.ChapterItem) adapter.getGroup(0)).getTitle());
        c.close();
        db.close();

        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the w360dp-h640dp-xhdpi qualifiers, and native graphics
        // mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screenshot" system property overrides the default target/screenshot.png.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot written to " + out);
    }
}
