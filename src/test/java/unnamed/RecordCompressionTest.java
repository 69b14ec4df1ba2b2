/*
 * Checks the Account record helpers against the JDK's own gzip streams in both directions. Records
 * from compressToBytes must decode to the same text and must be readable by GZIPInputStream.
 * Streams written by GZIPOutputStream at several levels must decode through decompressToString.
 * Damaged, cut short or non-gzip input must give null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class RecordCompressionTest {

    /**
     * Builds 400 short JSON-like lines with Vietnamese text, so its UTF-8 bytes outnumber its
     * chars. The suffix i % 37 repeats every 37 lines, which makes the text highly repetitive.
     */
    private static String sampleText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            text.append("{\"signature\":\"Chữ ký của tôi\",\"history\":[\"0912").append(i % 37).append("\"]}\n");
        }
        return text.toString();
    }

    private static byte[] jdkGzip(String text, final int level) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The instance initializer sets the level on DeflaterOutputStream's protected Deflater
        // before any byte is written. NO_COMPRESSION therefore yields stored deflate blocks.
        GZIPOutputStream gzip = new GZIPOutputStream(out) {
            {
                def.setLevel(level);
            }
        };
        gzip.write(text.getBytes("UTF-8"));
        gzip.close();
        return out.toByteArray();
    }

    @Test
    public void longRepetitiveVietnameseTextComesBackAndIsSmaller() {
        String text = sampleText();
        byte[] record = Account.compressToBytes(text);
        assertEquals(text, Account.decompressToString(record));
        // This bound uses the char count, which is below the UTF-8 byte count, so it is stricter
        // than a byte ratio.
        assertEquals(true, record.length < text.length() / 4);
        assertEquals("", Account.decompressToString(Account.compressToBytes("")));
    }

    @Test
    public void readsStoredFixedAndDynamicBlocksWrittenByTheJdk() throws Exception {
        String text = sampleText();
        assertEquals(text, Account.decompressToString(jdkGzip(text, Deflater.NO_COMPRESSION)));
        assertEquals(text, Account.decompressToString(jdkGzip(text, Deflater.BEST_COMPRESSION)));
        assertEquals("Xin chào", Account.decompressToString(jdkGzip("Xin chào", Deflater.DEFAULT_COMPRESSION)));
    }

    @Test
    public void jdkReadsTheSavedRecord() throws Exception {
        String text = sampleText();
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Account.compressToBytes(text)));
        // The comparison is on bytes, so the decoded output must match the exact UTF-8 encoding.
        assertArrayEquals(text.getBytes("UTF-8"), Account.readAll(in));
    }

    @Test
    public void brokenRecordGivesNull() throws Exception {
        byte[] record = Account.compressToBytes(sampleText());
        byte[] badCrc = record.clone();
        // The gzip trailer is a 4-byte CRC32 followed by a 4-byte length, so length - 6 is the
        // third CRC byte. The deflate data stays intact, and only the checksum check can reject
        // it.
        badCrc[badCrc.length - 6] ^= 1;
        assertNull(Account.decompressToString(badCrc));
        byte[] truncated = new byte[record.length / 2];
        System.arraycopy(record, 0, truncated, 0, truncated.length);
        // Half the record loses the trailer and part of the deflate stream.
        assertNull(Account.decompressToString(truncated));
        // Plain text lacks the gzip magic header.
        assertNull(Account.decompressToString("not a gzip record".getBytes()));
    }
}
