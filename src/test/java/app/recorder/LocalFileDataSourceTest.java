/*
 * Checks that LocalFileDataSource hides the signature header of a signed file, both when reading
 * from the start and from an offset with a length, and that it passes a file without a signature
 * through whole.
 */
package app.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.o;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalFileDataSourceTest {

    /**
     * The o is built from the file URI with 0 and -1; the value a returns must equal
     * expectedLength. Reads go in chunks of at most 1000 bytes until read returns 0 or less, and
     * the byte total must then match as well.
     */
    private static byte[] readAll(File file, long expectedLength) throws Exception {
        LocalFileDataSource source = new LocalFileDataSource();
        assertEquals(expectedLength, source.a(new o(Uri.fromFile(file), 0, -1)));
        byte[] data = new byte[(int) expectedLength];
        int total = 0, read;
        while ((read = source.read(data, total, 1000)) > 0)
            total += read;
        source.close();
        assertEquals(expectedLength, total);
        return data;
    }

    @Test
    public void theSignatureHeaderIsSkippedAndOtherFilesAreReadWhole() throws Exception {
        byte[] audio = "ID3 audio frames".getBytes();
        File signed = File.createTempFile("signed", ".cra");
        try (FileOutputStream out = new FileOutputStream(signed)) {
            out.write(FileSignature.getSignature());
            out.write(audio);
        }
        // Reading the signed file from the start yields only the audio, so the header is not
        // counted in the length either.
        assertArrayEquals(audio, readAll(signed, audio.length));
        LocalFileDataSource source = new LocalFileDataSource();
        // Offset and length count within the audio, not the file: in "ID3 audio frames", offset 4
        // and length 5 select "audio".
        assertEquals(5, source.a(new o(Uri.fromFile(signed), 4, 5)));
        byte[] part = new byte[5];
        assertEquals(5, source.read(part, 0, 5));
        source.close();
        assertArrayEquals("audio".getBytes(), part);

        // A file without a signature must come back byte for byte.
        File plain = File.createTempFile("plain", ".mp3");
        Files.write(plain.toPath(), audio);
        assertArrayEquals(audio, readAll(plain, audio.length));
    }
}
