/*
 * Writes a gzip stream (format 1) or a bare deflate stream. The bytes written are kept until
 * close, then deflated in blocks of blockSize bytes with fixed Huffman codes and length/distance
 * matches reaching back at most windowSize bytes, built on DeflateUtil's helpers. Output goes out
 * through a buffer of bufferSize bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends OutputStream {

    /**
     * Caps how many earlier positions with the same hash are compared for each byte, which bounds
     * the search time on very repetitive input.
     */
    private static final int MAX_CHAIN = 128;

    private OutputStream out;
    private int format;
    private int blockSize;
    private int windowSize;
    private ByteArrayOutputStream input = new ByteArrayOutputStream();
    private byte[] buffer;
    /**
     * count is how many bytes of buffer are filled. bits holds pending output bits, lowest first,
     * and bitCount says how many are valid; bitCount is always below 8 when putBits returns.
     */
    private int count;
    private int bits;
    private int bitCount;
    /**
     * Fixed Huffman codes and their bit lengths, filled by DeflateUtil.initFixedTables and indexed
     * by symbol; putCode reads the literal/length pair and the match step reads the distance pair.
     */
    private int[] literalCodes = new int[286];
    private byte[] literalLengths = new byte[286];
    private int[] distCodes = new int[30];
    private byte[] distLengths = new byte[30];

    public CompressingOutputStream(OutputStream out, int bufferSize, int format, int blockSize, int windowSize) {
        this.out = out;
        this.buffer = new byte[bufferSize];
        this.format = format;
        this.blockSize = blockSize;
        // Deflate cannot code distances above 32768, so any larger window is cut down to that.
        this.windowSize = Math.min(windowSize, 32768);
        DeflateUtil.initFixedTables(literalCodes, literalLengths, distCodes, distLengths);
    }

    /**
     * Only collects the byte; nothing reaches out until close.
     */
    public void write(int b) {
        input.write(b);
    }

    public void close() throws IOException {
        byte[] data = input.toByteArray();
        if (format == 1) {
            byte[] header = {31, (byte) 139, 8, 0, 0, 0, 0, 0, 0, (byte) 255};
            for (int i = 0; i < header.length; i++) {
                putBits(header[i] & 0xFF, 8);
            }
        }
        // head maps each 12-bit hash to the latest position with that hash, or -1 for none. prev
        // links each position to the previous one with the same hash, so a chain lists candidates
        // newest first.
        int[] head = new int[1 << 12];
        int[] prev = new int[data.length];
        for (int i = 0; i < head.length; i++) {
            head[i] = -1;
        }
        int start = 0;
        // A do-while so that empty input still gets one final fixed block holding only the end
        // code. With 100 bytes and blockSize 40 the blocks are 0-40, 40-80 and 80-100, and only
        // the last sets the final flag bit.
        do {
            int end = Math.min(start + blockSize, data.length);
            putBits(end == data.length ? 1 : 0, 1);
            putBits(1, 2);
            for (int i = start; i < end;) {
                int bestLength = 0;
                int bestDistance = 0;
                if (i + 2 < data.length) {
                    int hash = hash(data, i);
                    for (int j = head[hash], chain = 0; j >= 0 && i - j <= windowSize && chain < MAX_CHAIN; j = prev[j], chain++) {
                        int length = 0;
                        // Matches stop at 258 bytes, the deflate maximum, and at the block end, so
                        // no match spans two blocks.
                        while (length < 258 && i + length < end && data[j + length] == data[i + length]) {
                            length++;
                        }
                        // Only a strictly longer match replaces the best one, so among equal
                        // lengths the nearest, which is met first, is kept.
                        if (length > bestLength) {
                            bestLength = length;
                            bestDistance = i - j;
                        }
                    }
                }
                // A match shorter than 3 cannot be coded, so the byte goes out as a literal;
                // setting bestLength to 1 makes the next loop advance one position.
                if (bestLength < 3) {
                    bestLength = 1;
                    putCode(data[i] & 0xFF);
                } else {
                    int index = DeflateUtil.findCodeIndex(DeflateUtil.LENGTH_TABLE, bestLength);
                    putCode(257 + index);
                    // LENGTH_TABLE holds pairs of extra-bit count and base length, and the extra
                    // bits carry bestLength minus the base. DIST_TABLE is read the same way for
                    // the distance.
                    putBits(bestLength - DeflateUtil.LENGTH_TABLE[2 * index + 1], DeflateUtil.LENGTH_TABLE[2 * index]);
                    index = DeflateUtil.findCodeIndex(DeflateUtil.DIST_TABLE, bestDistance);
                    putBits(distCodes[index], distLengths[index]);
                    putBits(bestDistance - DeflateUtil.DIST_TABLE[2 * index + 1], DeflateUtil.DIST_TABLE[2 * index]);
                }
                // Every position covered, including those inside a match, is added to the chains
                // so that later searches can find it.
                for (int k = 0; k < bestLength; k++, i++) {
                    if (i + 2 < data.length) {
                        int hash = hash(data, i);
                        prev[i] = head[hash];
                        head[hash] = i;
                    }
                }
            }
            putCode(256);
            start = end;
        } while (start < data.length);
        // Pads to a byte boundary: with bitCount 5 it writes 3 zero bits, and with 0 it writes
        // none.
        putBits(0, (8 - bitCount) & 7);
        if (format == 1) {
            int crc = DeflateUtil.updateCrc32(new int[256], 0, data, 0, data.length);
            // The gzip trailer is the CRC-32 and then the input length, each little-endian, sent
            // as the low and then the high 16 bits; >>> keeps sign bits out of the high half.
            putBits(crc & 0xFFFF, 16);
            putBits(crc >>> 16, 16);
            putBits(data.length & 0xFFFF, 16);
            putBits(data.length >>> 16, 16);
        }
        out.write(buffer, 0, count);
        out.close();
    }

    private static int hash(byte[] data, int i) {
        // Mixes three bytes into 12 bits. For bytes 97, 98 and 99: 1552 ^ 392 ^ 99 = 2043.
        return ((data[i] & 0xFF) << 4 ^ (data[i + 1] & 0xFF) << 2 ^ (data[i + 2] & 0xFF)) & 0xFFF;
    }

    private void putCode(int symbol) throws IOException {
        putBits(literalCodes[symbol], literalLengths[symbol]);
    }

    private void putBits(int value, int length) throws IOException {
        bits |= value << bitCount;
        bitCount += length;
        while (bitCount >= 8) {
            if (count == buffer.length) {
                out.write(buffer, 0, count);
                count = 0;
            }
            buffer[count++] = (byte) bits;
            bits >>>= 8;
            bitCount -= 8;
        }
    }
}
