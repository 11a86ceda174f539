/*
 * Opens the real SQLite helper and checks, by name, the exact set of tables and views it creates.
 * It also checks the language source StringManager uses: the asset by default, and a UTF-16BE file
 * of the same name in the cache directory once one exists.
 */
package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belritro.privilegemovies.provider.MovieSQLManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The movie database's schema and the language file StringManager reads. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openingTheMovieDatabaseCreatesItsTablesAndViews() {
        SQLiteDatabase db = new MovieSQLManager(context).getReadableDatabase();
        List<String> names = new ArrayList<>();
        // Tables whose names begin with sqlite or android belong to SQLite and Android, not to the
        // schema, so they are left out.
        try (Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE ? AND name NOT LIKE ? ORDER BY name",
                new String[] {"sqlite%", "android%"})) {
            while (c.moveToNext()) {
                names.add(c.getString(0) + " " + c.getString(1));
            }
        }
        assertEquals(List.of("table browselist", "view browseviewlist", "table cast", "table crew", "table metaData",
                "view movieslist", "table packshot", "table purchase_location"), names);
        // Reading each view checks that its definition works against the tables created.
        db.rawQuery("SELECT * FROM movieslist", null).close();
        db.rawQuery("SELECT * FROM browseviewlist", null).close();
    }

    @Test
    public void aCachedLanguageFileIsPreferredOverTheAsset() throws Exception {
        StringManager.initManager(context);
        assertEquals("Log in", StringManager.getString(StringManager.ID.log_in));

        // The cached file is named after the locale's language code, the same name the splash uses
        // for a downloaded pack.
        File cached = new File(context.getCacheDir(), LocationHelper.getLanguageForLocale(context));
        Files.write(cached.toPath(), "{\"log_in\": \"Sign in\"}".getBytes(StandardCharsets.UTF_16BE));
        StringManager.initManager(context);

        assertEquals("Sign in", StringManager.getString(StringManager.ID.log_in));
        // A key that is missing from the cached file gives an empty string; the asset is not used
        // for it.
        assertEquals("", StringManager.getString(StringManager.ID.help));

        // The clapper's two UTF-16 units fall on either side of the 1024th byte.
        String title = "x".repeat(499) + "\uD83C\uDFAC";
        // The prefix adds 12 characters, so the 511 before the pair take 1022 bytes and the high
        // surrogate fills bytes 1022 and 1023.
        Files.write(cached.toPath(), ("{\"log_in\": \"" + title + "\"}").getBytes(StandardCharsets.UTF_16BE));
        StringManager.initManager(context);
        assertEquals(title, StringManager.getString(StringManager.ID.log_in));
    }
}
