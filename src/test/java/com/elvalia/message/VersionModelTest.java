/*
 * Loads VersionModel from JSON files in a temporary folder. It checks the version code, the
 * message chosen for a language, the fallback to the first message when the language has none, and
 * null for a missing or broken file.
 */
package com.elvalia.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionModelTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the JSON as UTF-8 to a new file in the rule's folder, which JUnit deletes after each
     * test, and returns its path.
     */
    private String write(String json) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void picksTheMessageOfTheLanguageAndFallsBackToTheFirst() throws Exception {
        VersionModel model = VersionModel.loadFromJson(write("{\"versionCode\": 31,\n"
                + "\"playStoreVersionMessages\": [{\"language\": \"en\", \"message\": \"Update\"},\n"
                + "{\"language\": \"tr\", \"message\": \"Guncelle\"}]}"));
        assertEquals(31, model.getVersionCode());
        assertEquals("Guncelle", model.getPlayStoreMessage("tr").getMessage());
        // There is no "de" entry, so the first message in the list, "Update", is returned.
        assertEquals("Update", model.getPlayStoreMessage("de").getMessage());
    }

    @Test
    public void missingOrMalformedFileGivesNull() throws Exception {
        assertNull(VersionModel.loadFromJson(new File(folder.getRoot(), "none.json").getPath()));
        // The file is cut off inside an array, so parsing fails; like the missing file, this must
        // give null rather than throw.
        assertNull(VersionModel.loadFromJson(write("{\"versionCode\": [")));
    }
}
