/*
 * Static helpers for Deflate and gzip data: canonical Huffman code assignment, fixed tables, code
 * lengths from frequencies, a flat decode tree, gzip header skipping and CRC-32.
 * buildCanonicalCodes assigns codes and reverseBits flips them, because buildDecodeTree and
 * decodeSymbol consume the lowest bit first. initFixedTables sets and reverses the fixed codes
 * itself. decodeSymbol then walks the tree built by buildDecodeTree one buffered bit at a time.
 * All state lives in arrays the caller owns and passes in, such as the bit-buffer pair and the CRC
 * table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DeflateUtil
{
    /**
     * Flat arrays read as pairs; findCodeIndex treats the second entry of each pair as an
     * ascending lower bound.
     */
    public static final int[] LENGTH_TABLE;
    public static final int[] DIST_TABLE;
    
    static {
        LENGTH_TABLE = new int[] { 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5, 131, 5, 163, 5, 195, 5, 227, 0, 258 };
        DIST_TABLE = new int[] { 0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073, 11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577 };
    }
    
    /**
     * Returns the index of the last pair whose bound is at most value, or -1 when value is below
     * the first bound. For example, with LENGTH_TABLE and value 12, bounds 3 through 11 pass and
     * 13 does not, so the loop stops at 9 and 8 is returned.
     */
    public static final int findCodeIndex(final int[] table, final int value) {
        int index = 0;
        while (index < table.length >> 1 && value >= table[1 + (index << 1)]) {
            ++index;
        }
        return index - 1;
    }
    
    /**
     * Codes of one length are consecutive in symbol order, and the first code of each length
     * follows the previous length's codes shifted left. For example, lengths {2,1,3,3} give
     * starting codes 0, 2 and 6 for lengths 1 to 3, hence codes 2, 0, 6 and 7. Length 0 marks an
     * unused symbol that gets no code, and codes must not be longer than lengths.
     */
    public static final void buildCanonicalCodes(final int[] codes, final byte[] lengths) {
        int maxLength = 0;
        int index = 0;
        while (index < lengths.length) {
            final byte length = lengths[index];
            maxLength = (length > maxLength) ? length : maxLength;
            ++index;
        }
        final short[] lengthCounts = new short[maxLength + 1];
        for (int i = 0; i < lengths.length; ++i) {
            final byte length = lengths[i];
            ++lengthCounts[length];
        }
        int code = 0;
        final int[] nextCode = new int[maxLength + 1];
        // Unused symbols were counted at length 0; clearing that count keeps them from shifting
        // the real codes.
        lengthCounts[0] = 0;
        for (int i = 1; i < maxLength + 1; ++i) {
            code = (code + lengthCounts[i - 1]) << 1;
            nextCode[i] = code;
        }
        for (int i = 0; i < codes.length; ++i) {
            final byte length = lengths[i];
            if (length != 0) {
                codes[i] = nextCode[length];
                ++nextCode[length];
            }
        }
    }
    
    /**
     * Reverses the low lengths[i] bits of each code in place; for example, code 6 of length 3
     * (110) becomes 3 (011). The loop shifts once too far and the final >>> 1 takes that back.
     */
    public static final void reverseBits(final int[] codes, final byte[] lengths) {
        for (int i = 0; i < codes.length; ++i) {
            final int code = codes[i];
            int reversed = 0;
            for (int j = 0; j < lengths[i]; ++j) {
                reversed = (reversed | code >>> j & 0x1) << 1;
            }
            codes[i] = reversed >>> 1;
        }
    }
    
    /**
     * Literal/length symbols get 8-, 9-, 7- and 8-bit codes in four ranges, and every distance
     * symbol gets a 5-bit code equal to its index. All codes are then bit-reversed for
     * low-bit-first decoding. For example, symbol 0 gets 48 (00110000), stored reversed as 12.
     */
    public static final void initFixedTables(final int[] literalCodes, final byte[] literalLengths, final int[] distCodes, final byte[] distLengths) {
        for (int i = 0; i <= 143; ++i) {
            literalCodes[i] = i + 48;
            literalLengths[i] = 8;
        }
        for (int j = 144; j <= 255; ++j) {
            literalCodes[j] = j + 400 - 144;
            literalLengths[j] = 9;
        }
        for (int k = 256; k <= 279; ++k) {
            literalCodes[k] = k - 256;
            literalLengths[k] = 7;
        }
        for (int l = 280; l < literalCodes.length; ++l) {
            literalCodes[l] = l + 192 - 280;
            literalLengths[l] = 8;
        }
        reverseBits(literalCodes, literalLengths);
        for (int n = 0; n < distCodes.length; ++n) {
            distCodes[n] = n;
            distLengths[n] = 5;
        }
        reverseBits(distCodes, distLengths);
    }
    
    /**
     * Derives Huffman code lengths by repeated merging. Zero-frequency symbols get weight
     * Integer.MAX_VALUE, so they are never merged and keep length 0. Each round joins the two
     * lightest groups and adds one to the length of every symbol in both. lengths must arrive
     * zeroed since it is only incremented, and frequencies needs at least two entries. With only
     * one used symbol the loop stops at once and its length stays 0.
     */
    public static final void computeCodeLengths(final int[] frequencies, final byte[] lengths, final int maxLength) {
        final int[] weights = new int[frequencies.length];
        final int[] groups = new int[frequencies.length];
        for (short s = 0; s < frequencies.length; ++s) {
            if (frequencies[s] != 0) {
                weights[s] = frequencies[s];
            }
            else {
                weights[s] = Integer.MAX_VALUE;
            }
            // Each symbol starts as its own group, identified by its index.
            groups[s] = s;
        }
        while (true) {
            int smallest;
            int second;
            if (weights[0] < weights[1]) {
                smallest = 0;
                second = 1;
            }
            else {
                smallest = 1;
                second = 0;
            }
            for (int k = 2; k < frequencies.length; ++k) {
                if (weights[k] < weights[smallest]) {
                    second = smallest;
                    smallest = k;
                }
                else if (weights[k] < weights[second]) {
                    second = k;
                }
            }
            // A second-lightest weight of MAX_VALUE means only one live group remains, so the tree
            // is complete.
            if (weights[second] == Integer.MAX_VALUE) {
                break;
            }
            weights[smallest] += weights[second];
            final int mergedGroup = groups[second];
            // The absorbed slot is retired, and the combined weight lives on in the smallest slot.
            weights[second] = Integer.MAX_VALUE;
            // Relabels the absorbed group to the smallest slot's group id and deepens both groups
            // by one level.
            for (int k = 0; k < frequencies.length; ++k) {
                if (groups[k] == mergedGroup) {
                    groups[k] = groups[smallest];
                    ++lengths[k];
                }
                else if (groups[k] == groups[smallest]) {
                    ++lengths[k];
                }
            }
        }
        int overflowCount = 0;
        for (int k = 0; k < lengths.length; ++k) {
            if (lengths[k] > maxLength) {
                ++overflowCount;
            }
        }
        // Shorten codes that exceed maxLength by rebalancing against shorter ones
        if (overflowCount != 0) {
            final short[] overflow = new short[overflowCount];
            int remaining = 0;
            for (short s = 0; s < lengths.length; ++s) {
                if (lengths[s] > maxLength) {
                    overflow[remaining++] = s;
                }
            }
            int shortest = 0;
            for (int k = 0; k < lengths.length; ++k) {
                if (lengths[k] != 0 && lengths[shortest] > lengths[k]) {
                    shortest = k;
                }
            }
            // Each round lengthens by one the longest code still below maxLength, starting from
            // the shortest used code. The longest overflowing symbol gets that same new length,
            // and the symbol recorded in sameLength is shortened by one. One overflow counts as
            // resolved, or two when that symbol lands exactly on maxLength.
            while (remaining != 0) {
                int target = shortest;
                for (int k = 0; k < lengths.length; ++k) {
                    if (lengths[k] < maxLength && lengths[target] < lengths[k]) {
                        target = k;
                    }
                }
                short longest = 0;
                short sameLength = 0;
                for (int k = 0; k < overflow.length; ++k) {
                    if (lengths[overflow[k]] > lengths[longest]) {
                        longest = overflow[k];
                    }
                    else if (lengths[overflow[k]] == lengths[longest]) {
                        sameLength = overflow[k];
                    }
                }
                ++lengths[target];
                lengths[longest] = lengths[target];
                --lengths[sameLength];
                --remaining;
                if (lengths[sameLength] == maxLength) {
                    --remaining;
                }
            }
        }
    }
    
    /**
     * Node n uses slots 2n and 2n+1, which hold its two child node numbers or, for a leaf, -1 and
     * the symbol. Node 0 is the root, and new nodes are handed out in pairs from 1 upward. Paths
     * follow code bits from the lowest bit up, so codes must already be bit-reversed. Symbols of
     * length 0 are skipped, and tree needs at least twice as many slots as there are nodes.
     */
    public static final void buildDecodeTree(final int[] codes, final byte[] lengths, final int[] symbols, final short[] tree) {
        for (int index = 0; index < tree.length; ++index) {
            tree[index] = 0;
        }
        short nextNode = 1;
        for (short symbol = 0; symbol < codes.length; ++symbol) {
            if (lengths[symbol] != 0) {
                short node = 0;
                for (short bit = 0; bit < lengths[symbol]; ++bit) {
                    // A zero left child means no children yet; 0 can never be a real child because
                    // the root is node 0.
                    if (tree[node << 1] == 0) {
                        final short rightNode = (short)(nextNode + 1);
                        tree[node << 1] = nextNode;
                        nextNode = (short)(rightNode + 1);
                        tree[(node << 1) + 1] = rightNode;
                    }
                    node = tree[(node << 1) + (codes[symbol] >>> bit & 0x1)];
                }
                tree[node << 1] = -1;
                tree[(node << 1) + 1] = (short)symbols[symbol];
            }
        }
    }
    
    /**
     * Takes one bit per step from bitBuffer[0], lowest first, and decrements the bit count in
     * bitBuffer[1]; the caller must have enough bits buffered. Reaching node 0 means the bits led
     * into a node buildDecodeTree never filled, and that is reported as an IOException.
     */
    public static final int decodeSymbol(final long[] bitBuffer, final short[] tree) throws IOException {
        short node = 0;
        while (tree[node << 1] != -1) {
            node = tree[(node << 1) + (int)(bitBuffer[0] & 1L)];
            bitBuffer[0] >>>= 1;
            --bitBuffer[1];
            if (node == 0) {
                throw new IOException("5");
            }
        }
        return tree[(node << 1) + 1];
    }
    
    /**
     * Checks the gzip magic bytes and the deflate method byte, throwing IOException if they
     * differ. It then skips the rest of the header by its flag bits: 6 bytes of time, extra flags
     * and OS, an optional extra field after its little-endian 16-bit length, optional
     * zero-terminated name and comment, and an optional 2-byte header CRC. The string loops also
     * stop at end of stream.
     */
    public static final void skipGzipHeader(final InputStream inputStream) throws IOException {
        if (inputStream.read() != 31 || inputStream.read() != 139 || inputStream.read() != 8) {
            throw new IOException("0");
        }
        final int read = inputStream.read();
        inputStream.skip(6L);
        if ((read & 0x4) == 0x4) {
            inputStream.skip(inputStream.read() | inputStream.read() << 8);
        }
        if ((read & 0x8) == 0x8) {
            while (inputStream.read() > 0) {}
        }
        if ((read & 0x10) == 0x10) {
            while (inputStream.read() > 0) {}
        }
        if ((read & 0x2) == 0x2) {
            inputStream.skip(2L);
        }
    }
    
    /**
     * Standard CRC-32 with reflected polynomial 0xEDB88320, as gzip uses, over length bytes of
     * data from offset, continuing from a previous crc. Pass 0 to start a fresh checksum. The
     * caller owns the 256-entry table and must pass it zero-filled the first time.
     */
    public static final int updateCrc32(final int[] table, int crc, final byte[] data, final int offset, final int length) {
        // The table is filled lazily when still empty
        if (table[2] == 0) {
            for (int i = 0; i < 256; ++i) {
                int value = i;
                for (int j = 0; j < 8; ++j) {
                    if ((value & 0x1) == 0x1) {
                        value = (0xEDB88320 ^ value >>> 1);
                    }
                    else {
                        value >>>= 1;
                    }
                }
                table[i] = value;
            }
        }
        // Inverting on entry and exit lets chained calls pass the previous result straight back
        // in; with no data, crc 0 returns 0.
        crc = ~crc;
        for (int k = 0; k < length; ++k) {
            crc = (table[(crc ^ data[k + offset]) & 0xFF] ^ crc >>> 8);
        }
        return 0xFFFFFFFF ^ crc;
    }
}
