/*
 * Tests FileStore's offset-based read, write and delete on the app's files, and its read of
 * bundled assets, under Robolectric for a real Context. Reads return the number of bytes copied
 * into the buffer, while writes and deletes return 0. A negative offset gives -8, and a missing
 * file or an offset at or past the end gives -212.
 */
package br.com.talrezo.files.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    private final FileStore store = new FileStore(RuntimeEnvironment.getApplication());
    /**
     * 200 bytes; the full keymap read below assumes the asset fits in it.
     */
    private final byte[] buffer = new byte[200];

    @Test
    public void badOffsetOrMissingFile() {
        assertEquals(-8, store.readFile("t.dat", -1, 1, buffer));
        assertEquals(-8, store.writeFile("t.dat", -1, 1, buffer));
        assertEquals(-212, store.readFile("missing.dat", 0, 1, buffer));
    }

    @Test
    public void writeReadExtendAndDelete() {
        assertEquals(0, store.writeFile("t.dat", 0, 5, bytes("HELLO")));
        // Ten bytes are asked for from offset 2 of a 5-byte file, so only 3 come back.
        assertEquals(3, store.readFile("t.dat", 2, 10, buffer));
        assertEquals("LLO", new String(buffer, 0, 3, StandardCharsets.ISO_8859_1));
        // Offset 5 equals the file length, which counts as missing data.
        assertEquals(-212, store.readFile("t.dat", 5, 1, buffer));

        // writing past the end extends the file, with zeros in the gap
        assertEquals(0, store.writeFile("t.dat", 7, 2, bytes("XY")));
        // The file is now 9 bytes (7 + 2), so reading from 5 yields 4: two zero gap bytes, then X
        // and Y.
        assertEquals(4, store.readFile("t.dat", 5, 10, buffer));
        assertArrayEquals(new byte[]{0, 0, 'X', 'Y'}, Arrays.copyOf(buffer, 4));

        assertEquals(0, store.deleteFile("t.dat"));
        assertEquals(-212, store.readFile("t.dat", 0, 1, buffer));
    }

    @Test
    public void readAsset() throws Exception {
        assertEquals(-212, store.readAsset("missing.dat", 0, 1, buffer));
        // Reads the asset from the source tree to compare; this relies on the test's working
        // directory being the module root.
        byte[] keymap = Files.readAllBytes(Paths.get("src/main/assets/keymap.dat"));
        assertEquals(keymap.length, store.readAsset("keymap.dat", 0, buffer.length, buffer));
        assertArrayEquals(keymap, Arrays.copyOf(buffer, keymap.length));
        // A partial asset read at offset 7 returns exactly the 6 bytes requested.
        assertEquals(6, store.readAsset("keymap.dat", 7, 6, buffer));
        assertEquals("021102", new String(buffer, 0, 6, StandardCharsets.ISO_8859_1));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
