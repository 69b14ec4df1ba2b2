/*
 * Reads a gzip stream (format 1) or a bare deflate stream: stored, fixed and dynamic Huffman
 * blocks, built on DeflateUtil's helpers. The whole stream is inflated at the first read; unless
 * skipCheck is set, the CRC-32 and length of the gzip trailer are checked. A broken stream throws
 * IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class DecompressingInputStream extends InputStream {

    /**
     * The order in which a dynamic block sends the 19 code-length code lengths, as deflate defines
     * it.
     */
    private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private InputStream in;
    private int format;
    private boolean skipCheck;
    // bits not yet used, and how many there are
    private long[] bitBuffer = new long[2];
    /**
     * data holds the inflated bytes and size says how many are used; pos is -1 until inflate has
     * run, then indexes the next byte to return.
     */
    private byte[] data;
    private int size;
    private int pos = -1;

    public DecompressingInputStream(InputStream in, int format, boolean skipCheck) {
        this.in = in;
        this.format = format;
        this.skipCheck = skipCheck;
    }

    public int read() throws IOException {
        // The whole stream is inflated on the first read. After that bytes come from data, and -1
        // marks the end.
        if (pos < 0) {
            inflate();
            pos = 0;
        }
        return pos < size ? data[pos++] & 0xFF : -1;
    }

    public void close() throws IOException {
        in.close();
    }

    private int getBits(int count) throws IOException {
        fill();
        if (bitBuffer[1] < count) {
            throw new IOException("unexpected end of stream");
        }
        // Bits are taken lowest first. For example, getBits(3) on a buffer whose low bits are 101
        // returns 5 and shifts those three bits out.
        int value = (int) (bitBuffer[0] & ((1L << count) - 1));
        bitBuffer[0] >>>= count;
        bitBuffer[1] -= count;
        return value;
    }

    private void fill() throws IOException {
        int b;
        // Stops once more than 48 bits are buffered, so adding one byte never goes past 56 bits in
        // the long. At end of input it simply leaves fewer bits, and getBits reports the shortage.
        while (bitBuffer[1] <= 48 && (b = in.read()) >= 0) {
            bitBuffer[0] |= (long) b << bitBuffer[1];
            bitBuffer[1] += 8;
        }
    }

    private int decode(short[] tree) throws IOException {
        fill();
        int symbol = DeflateUtil.decodeSymbol(bitBuffer, tree);
        // decodeSymbol takes the code's bits out of bitBuffer; a negative count means the code
        // needed more bits than the input had.
        if (bitBuffer[1] < 0) {
            throw new IOException("unexpected end of stream");
        }
        return symbol;
    }

    private static short[] buildTree(byte[] lengths) {
        int[] codes = new int[lengths.length];
        int[] symbols = new int[lengths.length];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = i;
        }
        DeflateUtil.buildCanonicalCodes(codes, lengths);
        // Deflate sends Huffman codes highest bit first while bits here are read lowest first, so
        // codes are reversed before the tree is built.
        DeflateUtil.reverseBits(codes, lengths);
        short[] tree = new short[4 * lengths.length + 4];
        DeflateUtil.buildDecodeTree(codes, lengths, symbols, tree);
        return tree;
    }

    private void put(int b) {
        // Doubles the capacity when full. data starts at 1024 bytes, so it never doubles from
        // zero.
        if (size == data.length) {
            byte[] larger = new byte[size * 2];
            System.arraycopy(data, 0, larger, 0, size);
            data = larger;
        }
        data[size++] = (byte) b;
    }

    private void inflate() throws IOException {
        data = new byte[1024];
        if (format == 1) {
            DeflateUtil.skipGzipHeader(in);
        }
        boolean last;
        do {
            last = getBits(1) == 1;
            int type = getBits(2);
            if (type == 0) {
                // Input is buffered in whole bytes, so the bit count modulo 8 is exactly the bits
                // left in the current byte. Dropping them aligns the reader to the stored block's
                // length fields.
                getBits((int) (bitBuffer[1] & 7));
                int length = getBits(16);
                // The second 16 bits must be the ones' complement of the length, e.g. 0xFFFA for a
                // length of 5.
                if ((length ^ 0xFFFF) != getBits(16)) {
                    throw new IOException("bad stored block");
                }
                for (int i = 0; i < length; i++) {
                    put(getBits(8));
                }
            } else if (type == 1) {
                int[] literalCodes = new int[288];
                byte[] literalLengths = new byte[288];
                int[] distCodes = new int[30];
                byte[] distLengths = new byte[30];
                // The fixed tables and trees are rebuilt for each fixed block.
                DeflateUtil.initFixedTables(literalCodes, literalLengths, distCodes, distLengths);
                inflateBlock(buildTree(literalLengths), buildTree(distLengths));
            } else if (type == 2) {
                // The dynamic block header gives the counts of literal/length codes, distance
                // codes and code-length codes, each stored as an offset from its minimum of 257, 1
                // and 4.
                int literalCount = getBits(5) + 257;
                int distCount = getBits(5) + 1;
                int codeCount = getBits(4) + 4;
                byte[] codeLengths = new byte[19];
                for (int i = 0; i < codeCount; i++) {
                    codeLengths[ORDER[i]] = (byte) getBits(3);
                }
                short[] codeTree = buildTree(codeLengths);
                // Literal and distance lengths are decoded as one run, so a repeat code may cross
                // from one set into the other; the run is split after the loop.
                byte[] lengths = new byte[literalCount + distCount];
                for (int i = 0; i < lengths.length;) {
                    int symbol = decode(codeTree);
                    int repeat = 1;
                    byte value = (byte) symbol;
                    // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18
                    // writes 11 to 138 zeros. Any other symbol is a single length.
                    if (symbol == 16) {
                        if (i == 0) {
                            throw new IOException("bad code lengths");
                        }
                        value = lengths[i - 1];
                        repeat = 3 + getBits(2);
                    } else if (symbol == 17) {
                        value = 0;
                        repeat = 3 + getBits(3);
                    } else if (symbol == 18) {
                        value = 0;
                        repeat = 11 + getBits(7);
                    }
                    // A repeat that would run past the declared counts is rejected rather than
                    // written out of bounds.
                    if (i + repeat > lengths.length) {
                        throw new IOException("bad code lengths");
                    }
                    while (repeat-- > 0) {
                        lengths[i++] = value;
                    }
                }
                byte[] literalLengths = new byte[literalCount];
                byte[] distLengths = new byte[distCount];
                System.arraycopy(lengths, 0, literalLengths, 0, literalCount);
                System.arraycopy(lengths, literalCount, distLengths, 0, distCount);
                inflateBlock(buildTree(literalLengths), buildTree(distLengths));
            } else {
                throw new IOException("bad block type");
            }
        } while (!last);
        if (format == 1) {
            getBits((int) (bitBuffer[1] & 7));
            // The gzip trailer holds the CRC-32 and the length modulo 2^32, each little-endian,
            // read as the low and then the high 16 bits.
            int crc = getBits(16) | getBits(16) << 16;
            int length = getBits(16) | getBits(16) << 16;
            if (!skipCheck && (crc != DeflateUtil.updateCrc32(new int[256], 0, data, 0, size) || length != size)) {
                throw new IOException("bad checksum");
            }
        }
    }

    private void inflateBlock(short[] literalTree, short[] distTree) throws IOException {
        int symbol;
        while ((symbol = decode(literalTree)) != 256) {
            if (symbol < 256) {
                put(symbol);
                continue;
            }
            // Length symbols from 257 up index pairs of extra-bit count and base in LENGTH_TABLE;
            // a symbol past the table is rejected.
            int index = (symbol - 257) << 1;
            if (index + 1 >= DeflateUtil.LENGTH_TABLE.length) {
                throw new IOException("bad length code");
            }
            int length = DeflateUtil.LENGTH_TABLE[index + 1] + getBits(DeflateUtil.LENGTH_TABLE[index]);
            index = decode(distTree) << 1;
            if (index + 1 >= DeflateUtil.DIST_TABLE.length) {
                throw new IOException("bad distance code");
            }
            int distance = DeflateUtil.DIST_TABLE[index + 1] + getBits(DeflateUtil.DIST_TABLE[index]);
            // A distance cannot reach back before the first output byte.
            if (distance > size) {
                throw new IOException("bad distance");
            }
            // Copies one byte at a time because source and target may overlap. With distance 1 and
            // length 5 the last byte repeats five times, since each put moves size forward.
            while (length-- > 0) {
                put(data[size - distance]);
            }
        }
    }
}
