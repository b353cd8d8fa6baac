/*
 * Compresses one byte array into a raw Deflate or Deflate64 stream with nothing written around its
 * blocks. setInput copies the data and deflate does the rest through shared fields. findMatch and
 * insertString search and record positions in a three-level index keyed by a position's first,
 * second and third bytes, which ends in a bucket of recent positions. The match pass fills
 * literalFreq and distFreq; buildTree, scanTree and buildCodes turn those counts into code tables;
 * writeBits, writeCode and sendTree then pack the chosen block least significant bit first.
 * setInput must be called again before each deflate, because deflate replaces the stored input
 * with its token stream whenever it picks a Huffman block.
 */
package org.calravex.common.compression;

import java.util.Arrays;

/*
 * Compresses in two passes. The first pass writes an intermediate token stream into the output buffer:
 * a count byte (1..127) followed by that many literals, or 0x80 followed by a two byte distance and a
 * length byte (0xFF plus a two byte length for long Deflate64 matches); a zero byte ends the stream.
 * The second pass encodes that stream as a fixed or dynamic block, or stores the input in blocks of at most
 * 65535 bytes, whichever is estimated smallest.
 */
public class __Deflater64 {   
    /**
     * Order in which the lengths of the 19 code-length symbols are sent in a dynamic header;
     * lastCodeLenIndex is counted in this order so that trailing zero lengths can be left out.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Smallest match length of each length symbol, counted from symbol 257. Index 28 (symbol 285)
     * is 258. The two trailing zeros stand for symbols 286 and 287, which the downward searches
     * never reach because they start at index 28.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};

    /**
     * Extra bits for each length symbol. The 16 extra bits that Deflate64 gives symbol 285 are not
     * in this table; the second pass writes them separately.
     */
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, -1, -1};

    /**
     * Smallest distance of each distance symbol. The last two entries (32769 and 49153) can only
     * be chosen when distCodes is 32.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577, 32769, 49153};

    /**
     * With DIST_BASE, symbol k covers DIST_BASE[k] up to DIST_BASE[k] + 2^DIST_EXTRA[k] - 1. For
     * example, symbol 13 covers 97 to 128.
     */
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14};

    /**
     * Upper bound on the length findMatch reports: 258, or 65538 for Deflate64 (3 plus the largest
     * 16-bit length field).
     */
    private int matchLimit;

    /**
     * Number of distance symbols the downward distance searches start from: 30, or 32 for
     * Deflate64 and fixed blocks.
     */
    private int distCodes;

    /**
     * goodLength, maxLazy and niceLength are the lengths at which the first search, the widened
     * search and the look-ahead search each stop early.
     */
    private int goodLength;

    private int maxLazy;

    private int niceLength;

    /**
     * Farthest back a match may start; findMatch stops its bucket walk at the first entry beyond
     * it.
     */
    private int maxDistance;

    /**
     * These four counters hold the last index handed out in entries, firstChain, secondChain and
     * buckets. They are pre-incremented, so index 0 is never handed out and 0 can mean "none".
     */
    private int entryCount;

    private int headCount;

    private int chainCount;

    private int bucketCount;

    /**
     * For each first byte, the firstChain node that starts its list of second bytes; 0 means that
     * byte has not been recorded yet.
     */
    private int[] hashHeads;

    /**
     * Nodes keyed by a second byte. child points to a secondChain list, and next links the list,
     * which always ends in an empty node whose next is 0.
     */
    private TripleBuffer firstChain;

    /**
     * Nodes keyed by a third byte, built the same way, whose child is a bucket index.
     */
    private TripleBuffer secondChain;

    /**
     * For each three-byte prefix: newest and oldest entry, entry count, and cursor, the point
     * where the next non-greedy findMatch resumes.
     */
    private QuadBuffer buckets;

    /**
     * Recorded positions with older and newer links. An older value of -1 marks a bucket's oldest
     * entry.
     */
    private SizedBuffer entries;

    /**
     * Most entries a bucket keeps before its oldest one is reused; it also bounds how many
     * candidates findMatch tries.
     */
    private int maxChain;

    /**
     * Best length and its start position from findMatch. During emission matchStart is overwritten
     * with the distance.
     */
    private int matchLength;

    private int matchStart;

    /**
     * Index of the last input byte; -1 for empty input.
     */
    private int lastIndex;

    /**
     * Symbol counts from the first pass. For a fixed block, these arrays are reused to hold the
     * fixed code lengths.
     */
    private int[] literalFreq = new int[288];

    private int[] distFreq = new int[32];

    /**
     * Code length and code per symbol. codeTree.codes first serves as the counter array for
     * scanTree and is rebuilt afterwards.
     */
    private IntPair literalTree;

    private IntPair distTree;

    /**
     * Holds the codes for the lengths that describe the literal and distance trees in a dynamic
     * header.
     */
    private IntPair codeTree;

    private int lastCodeLenIndex;

    private int lastLitIndex;

    private int lastDistIndex;

    /**
     * Bits waiting to be written, least significant first; bitCount stays between 0 and 7 between
     * calls.
     */
    private int bitCount;

    private int bitBuffer;

    private byte[] output;

    private int outPos;

    private byte[] input;

    private int inPos;

    /**
     * Copies the requested slice, so later changes to the caller's array do not reach the
     * compressor. It also creates the literal and distance tables that deflate fills.
     */
    public void setInput(byte[] input, int off, int len) {
        this.input = new byte[len];
        System.arraycopy(input, off, this.input, 0, len);
        this.literalTree = new IntPair(288);
        this.distTree = new IntPair(32);
    }

    /**
     * level indexes a row of config, so it must lie in 0..9. Level 0 skips the match pass, which
     * leaves j at 0, and always produces stored blocks.
     */
    public byte[] deflate(int level, boolean deflate64) {
        int mark = 0;
        int count = 0;
        int j = 0;
        int k = 0;
        // goodLength, maxLazy, niceLength and maxChain for each level
        int[] config = {0, 0, 0, 0, 4, 4, 8, 4, 4, 5, 16, 8, 4, 6, 32, 32, 4, 4, 16, 16, 8, 16, 32, 32, 8, 16, 128, 128, 8, 32, 128, 256, 32, 128, 258, 1024, 32, 258, 258, 4096};

        // Example: level 6 reads entries 24 to 27, giving goodLength 8, maxLazy 16, niceLength 128
        // and maxChain 128.
        goodLength = config[level * 4];

        maxLazy = config[level * 4 + 1];

        niceLength = config[level * 4 + 2];

        maxChain = config[level * 4 + 3];

        if (deflate64) {
            // 65538 is the largest length the long form can carry: the value written is length
            // minus 3 in 16 bits.
            matchLimit = 65538;

            distCodes = 32;

            maxDistance = 0xffff;
        } else {
            matchLimit = 258;

            distCodes = 30;

            maxDistance = 0x7fff;
        }

        // All match-search structures are rebuilt on every call. Entry slots start at five times
        // maxChain and grow by 1000 in newEntry.
        this.entries = new SizedBuffer(this, 5 * maxChain);

        this.buckets = new QuadBuffer(this);

        this.hashHeads = new int[256];

        this.firstChain = new TripleBuffer(this);

        this.secondChain = new TripleBuffer(this);

        // Sized to the input as a first guess; writeByte enlarges it by 1000 bytes whenever it
        // fills.
        this.output = new byte[input.length];

        outPos = 0;

        inPos = 0;

        entryCount = 0;

        bucketCount = 0;

        headCount = 0;

        chainCount = 0;

        bitCount = 0;

        bitBuffer = 0;

        matchLength = 0;

        Arrays.fill(literalFreq, 0);

        Arrays.fill(distFreq, 0);

        lastIndex = input.length - 1;

        if (level > 0 && input.length > 0) {
            // At least four bytes remain from inPos, so the look-ahead findMatch at inPos + 1 can
            // read inPos + 3. The last few bytes are sent as literals after the loop.
            for (; inPos + 3 <= lastIndex;) {
                findMatch(inPos, goodLength, true);

                // findMatch starts by lowering matchLength by one, so an older candidate of equal
                // length could replace the first result. This check restores the first match
                // unless the widened search found a strictly longer one.
                if (matchLength < maxLazy && matchLength >= 3) {
                    j = matchLength;

                    k = matchStart;

                    findMatch(inPos, maxLazy, false);

                    if (matchLength <= j) {
                        matchLength = j;

                        matchStart = k;
                    }
                }

                // If the next position starts a longer match, the byte at inPos goes out as a
                // literal and the later match is kept. Because that match is longer than j, which
                // is at least 3, the code below emits it at the advanced inPos.
                if (level > 3 && matchLength >= 3 && matchLength < niceLength) {
                    j = matchLength;

                    k = matchStart;

                    findMatch(inPos + 1, niceLength, true);

                    if (matchLength <= j) {
                        matchLength = j;

                        matchStart = k;
                    } else {
                        int i = input[inPos] & 0xff;

                        // A full run of 127 literals is closed by patching its count byte. Runs
                        // stop at 127 because a token byte of 128 or more marks a match.
                        if (count == 127) {
                            output[mark] = (byte) 127;

                            count = 0;
                        }

                        // A zero placeholder opens a new run and mark remembers it. It must be
                        // patched before the next match or the end, or the second pass would read
                        // it as the end of the stream.
                        if (count == 0) {
                            writeByte((byte) 0);

                            mark = outPos - 1;
                        }

                        // The position is recorded before inPos advances, so later searches can
                        // find it.
                        insertString(inPos);

                        writeByte((byte) i);

                        countLiteral(i);

                        count++;

                        inPos++;
                    }
                }

                // A distance above 4096 needs distance symbol 24 or higher, which carries at least
                // 11 extra bits on top of the length code. A 3-byte match that far back is
                // therefore sent as one literal, and the search resumes at the next byte.
                if (matchLength == 3 && inPos - matchStart > 4096) matchLength = 1;

                if (matchLength < 3) {
                    int i = input[inPos] & 0xff;

                    if (count == 127) {
                        output[mark] = (byte) 127;

                        count = 0;
                    }

                    if (count == 0) {
                        writeByte((byte) 0);

                        mark = outPos - 1;
                    }

                    insertString(inPos);

                    writeByte((byte) i);

                    countLiteral(i);

                    count++;

                    inPos++;
                } else {
                    // Closes the pending literal run with its real count before the match token.
                    if (count > 0) {
                        output[mark] = (byte) count;

                        count = 0;
                    }

                    writeByte((byte) -128);

                    // Example: a match starting at 40, found at inPos 100, becomes distance 60 and
                    // is written as bytes 0x00, 0x3C.
                    matchStart = inPos - matchStart;

                    writeByte((byte) (matchStart >> 8));

                    writeByte((byte) matchStart);

                    j = matchStart;

                    // Walks down to the largest base not above the distance. For distance 60,
                    // DIST_BASE[11] = 49 fits and DIST_BASE[12] = 65 does not, so symbol 11 is
                    // counted.
                    for (k = distCodes - 1; DIST_BASE[k] > j; k--) ;
                    distFreq[k]++;

                    // Example: a Deflate64 match of 300 is written as 0xFF, 0x01, 0x29 (297), and
                    // symbol 285 is counted. Without Deflate64, matchLimit keeps lengths at or
                    // below 258, so length minus 3 fits in one byte.
                    if (matchLength > 257 && deflate64) {
                        writeByte((byte) -1);

                        writeByte((byte) (matchLength - 3 >> 8));

                        writeByte((byte) (matchLength - 3));

                        countLength(258);
                    } else {
                        writeByte((byte) (matchLength - 3));

                        countLength(matchLength);
                    }

                    // Every position the match covers is recorded. At lastIndex - 2 recording must
                    // stop, since insertString reads two bytes ahead. Adding the remaining
                    // matchLength then moves inPos past the whole match.
                    for (; matchLength > 0; matchLength--) {
                        insertString(inPos);

                        if (inPos != lastIndex - 2) inPos++;
                        else {
                            inPos += matchLength;

                            break;
                        }
                    }
                }
            }

            // Trailing bytes are not recorded, since no search follows them.
            for (int i = inPos; i < lastIndex + 1; i++) {
                if (count == 127) {
                    output[mark] = (byte) 127;

                    count = 0;
                }

                if (count == 0) {
                    writeByte((byte) 0);

                    mark = outPos - 1;
                }

                k = input[i] & 0xff;

                writeByte((byte) k);

                countLiteral(k);

                count++;
            }

            if (count > 0) {
                output[mark] = (byte) count;
            }
        }

        // The end byte is written even for level 0 or empty input. Setting literalFreq[256] to 1
        // gives the end-of-block symbol a code and keeps the literal tree from being empty.
        writeByte((byte) 0);

        literalFreq[256] = 1;

        output = HuffmanTable.grow(output, outPos - output.length);

        int p1 = 0;

        int p2 = 0;

        int p3 = 0;

        if (level != 0) {
            // Stored size is the data plus the header byte and the four length bytes of each block.
            p3 = input.length + 5 * (input.length / 65535 + 1);

            int i;

            // Fixed-block cost in bits: literals 0-143 take 8, 144-255 take 9, symbols 256-279
            // take 7 and 280-287 take 8, plus extra bits. Each distance takes 5 bits plus its
            // extras.
            for (i = 0; i < 144; i++) p1 += literalFreq[i] << 3;

            for (; i < 256; i++) p1 += literalFreq[i] * 9;

            p1 += literalFreq[256] * 7;

            for (i = 257; i < 280; i++) p1 += literalFreq[i] * 7 + literalFreq[i] * LENGTH_EXTRA[i - 257];

            for (; i < 288; i++) p1 += (literalFreq[i] << 3) + literalFreq[i] * LENGTH_EXTRA[i - 257];

            for (i = 0; i < 32; i++) p1 += distFreq[i] * 5 + distFreq[i] * DIST_EXTRA[i];

            // Adds 3 header bits and converts to bytes plus one. Example: 100 bits gives (103 >>
            // 3) + 1 = 13.
            p1 = (p1 + 3 >> 3) + 1;

            // Clones are passed because buildTree uses up its frequency array. The distance tree
            // fails when no match was made; p2 then becomes so large that a dynamic block is never
            // chosen.
            if (!buildTree(literalTree, literalFreq.clone(), 288, 15)) p2 = 0x40000000;
            else if (!buildTree(distTree, distFreq.clone(), distCodes, 15)) p2 = 0x40000000;
            else {
                // Data cost with the dynamic lengths, extra bits included.
                for (i = 0; i < 257; i++) p2 += literalFreq[i] * literalTree.lengths[i];

                for (; i < 288; i++) p2 = p2 + literalFreq[i] * literalTree.lengths[i] + literalFreq[i] * LENGTH_EXTRA[i - 257];

                for (i = 0; i < distCodes; i++) p2 = p2 + distFreq[i] * distTree.lengths[i] + distFreq[i] * DIST_EXTRA[i];

                // This first codeTree only collects counts: both scanTree calls add code-length
                // symbol counts into its codes array. Those counts are copied out below and used
                // to build the real 7-bit-limited codeTree.
                codeTree = new IntPair(19);

                // Highest literal symbol that has a code; it is at least 256, since the end symbol
                // always gets one.
                for (lastLitIndex = 287; lastLitIndex >= 0 && literalTree.lengths[lastLitIndex] <= 0; lastLitIndex--) ;
                scanTree(literalTree, 287);

                for (lastDistIndex = distCodes - 1; lastDistIndex >= 0 && distTree.lengths[lastDistIndex] <= 0; lastDistIndex--) ;
                scanTree(distTree, distCodes - 1);

                int[] codeLengthFreq = new int[19];

                for (i = 0; i < 19; i++) codeLengthFreq[i] = codeTree.codes[i];

                codeTree = new IntPair(19);

                buildTree(codeTree, codeLengthFreq.clone(), 19, 7);

                // Drops trailing zero lengths in transmit order. The loop stops at the last index,
                // in that order, that has a code.
                for (lastCodeLenIndex = 18; lastCodeLenIndex >= 0 && codeTree.lengths[CODE_LENGTH_ORDER[lastCodeLenIndex]] == 0; lastCodeLenIndex--) ;
                p2 += lastCodeLenIndex * 3;

                for (i = 0; i < 16; i++) p2 += codeLengthFreq[i] * codeTree.lengths[i];

                // Repeat symbols 16, 17 and 18 carry 2, 3 and 7 extra bits.
                p2 += codeLengthFreq[16] * (codeTree.lengths[16] + 2) + codeLengthFreq[17] * (codeTree.lengths[17] + 3) + codeLengthFreq[18] * (codeTree.lengths[18] + 7);

                p2 = (p2 + 3 >> 3) + 1;
            }

            k = 0;

            // Stored wins unless a coded estimate is strictly smaller, and fixed beats dynamic on
            // a tie. Example: p3 = 1010, p1 = 800 and p2 = 700 gives 2. Dynamic can still win when
            // p1 is not below p3.
            if (p1 < p3) {
                k = 1;

                if (p2 < p1) k = 2;
            } else if (p2 < p3) k = 2;

            // j is the block type written at 431: 0 stored, 1 fixed, 2 dynamic.
            j = k;
        }
        if (j == 0) {
            // The token stream is dropped and the raw input is written as stored blocks of at most
            // 65535 bytes, each after its own header. Only the last one has the final bit set, and
            // empty input gives one empty block.
            outPos = 0;

            for (int offset = 0; offset == 0 || offset < input.length; offset += 65535) {
                // BFINAL is set only on the block that reaches the end of the input.
                writeBits(input.length - offset <= 65535 ? 1 : 0, 1);

                writeBits(0, 2);

                // Pads to a byte boundary; after the three header bits, five zero bits follow.
                for (; bitCount != 0; ) writeBits(0, 1);
                // LEN and NLEN are little-endian. Example: 300 is written as 0x2C 0x01, and its
                // complement 0xFED3 as 0xD3 0xFE.
                p1 = Math.min(input.length - offset, 65535);

                writeByte((byte) p1);

                writeByte((byte) (p1 / 256));

                p1 = (p1 ^ 0xffffffff) & 0xffff;

                writeByte((byte) p1);

                writeByte((byte) (p1 / 256));

                for (p1 = offset; p1 < input.length && p1 < offset + 65535; p1++) writeByte(input[p1]);
            }
        } else {
            // The token stream becomes the input, so output can be rewritten from position 0 while
            // the clone is read.
            input = output.clone();

            inPos = 0;

            outPos = 0;

            // A Huffman-coded result is always one final block.
            writeBits(1, 1);

            writeBits(j, 2);

            int i = 0;

            if (j == 1) {
                // The fixed code lengths go into the frequency arrays, and buildCodes turns them
                // into canonical codes. For example, literal 0 gets the 8-bit code 0x30, since the
                // 24 seven-bit codes come first.
                for (i = 0; i < 144; i++) literalFreq[i] = 8;

                for (; i < 256; i++) literalFreq[i] = 9;

                for (; i < 280; i++) literalFreq[i] = 7;

                for (; i < 288; i++) literalFreq[i] = 8;

                for (i = 0; i < 32; i++) distFreq[i] = 5;

                buildCodes(literalTree, literalFreq, 288);

                buildCodes(distTree, distFreq, 32);

                // The distance table now has codes for all 32 symbols, so the search below may
                // start at the top. Distances of at most 0x7fff still land on index 29 or lower.
                distCodes = 32;
            } else {
                // HLIT, HDIST and HCLEN are the counts of literal, distance and code-length
                // lengths sent, minus 257, 1 and 4.
                writeBits(lastLitIndex + 1 - 257, 5);

                writeBits(lastDistIndex + 1 - 1, 5);

                writeBits(lastCodeLenIndex + 1 - 4, 4);

                // sendTree must group runs exactly as scanTree counted them, because codeTree was
                // built from those counts.
                for (i = 0; i < lastCodeLenIndex + 1; i++) writeBits(codeTree.lengths[CODE_LENGTH_ORDER[i]], 3);
                sendTree(literalTree, lastLitIndex);

                sendTree(distTree, lastDistIndex);
            }

            k = 0;

            int m = 0;

            for (;;) {
              // A byte below 128 is a literal-run count, and 0 ends the stream. Any other byte is
              // the 0x80 match token.
              if ((i = input[inPos++] & 0xff) < 128) {
                if (i == 0) {
                  writeCode(literalTree.codes[256], literalTree.lengths[256]);

                  // Flushes the last partial byte; its unused high bits are zero because bitBuffer
                  // only shifts in zeros.
                  if (bitCount > 0) writeByte((byte) bitBuffer);
                  break;
                }
                for (p1 = 0; p1 < i; p1++) {
                  k = input[inPos++] & 0xff;

                  writeCode(literalTree.codes[k], literalTree.lengths[k]);
                }
                continue;
              }

              // Distance is stored big-endian in the two bytes after the token.
              matchStart = ((input[inPos] & 0xff) << 8) + (input[inPos + 1] & 0xff);

              inPos += 2;

              matchLength = (input[inPos++] & 0xff) + 3;

              // Example: length 20 stops at index 12 (base 19), giving symbol 269 with 2 extra
              // bits of value 1.
              for (m = 28; LENGTH_BASE[m] > matchLength; m--) ;
              writeCode(literalTree.codes[m + 257], literalTree.lengths[m + 257]);

              writeBits(matchLength - LENGTH_BASE[m], LENGTH_EXTRA[m]);

              // In Deflate64 a stored 258 always means the long form, because the first pass wrote
              // every length above 257 that way. The 16 bits that follow (length minus 3) become
              // symbol 285's extra bits.
              if (matchLength == 258 && deflate64) {
                  matchLength = ((input[inPos] & 0xff) << 8) + (input[inPos + 1] & 0xff);

                  inPos += 2;

                  writeBits(matchLength, 16);
              }

              for (m = distCodes - 1; DIST_BASE[m] > matchStart; m--) ;
              writeCode(distTree.codes[m], distTree.lengths[m]);

              writeBits(matchStart - DIST_BASE[m], DIST_EXTRA[m]);
            }
        }

        // Drops the match-search structures; the next deflate builds new ones.
        this.buckets = null;

        this.hashHeads = null;

        this.firstChain = null;

        this.secondChain = null;

        this.entries = null;

        return output = HuffmanTable.grow(output, outPos - output.length);
    }

    // When greedy is set the bucket is searched from its newest entry, otherwise the search resumes where the last one stopped.
    private void findMatch(int currentPosition, int stopLength, boolean greedy) {
        // On entry matchLength is at most 2 from the main loop, or the earlier result when
        // searching again. The callers restore that earlier result if the new one is not longer.
        matchLength--;

        int firstNode = 0;

        // A prefix never recorded leaves matchLength lowered, and the caller treats that as no
        // match or undoes it.
        if ((firstNode = hashHeads[input[currentPosition] & 0xff]) == 0) return;

        int secondNode = 0;

        int bucket = 0;

        // The empty tail node ends the walk without a key comparison.
        for (; firstChain.next[firstNode] != 0; firstNode = firstChain.next[firstNode]) {
            if (firstChain.key[firstNode] == (input[currentPosition + 1] & 0xff)) {
                // Finding the second byte but not the third ends the search at 569. Missing the
                // second byte ends it when the outer loop runs out.
                for (secondNode = firstChain.child[firstNode]; secondChain.next[secondNode] != 0; secondNode = secondChain.next[secondNode]) {
                    if (secondChain.key[secondNode] == (input[currentPosition + 2] & 0xff)) {
                        bucket = secondChain.child[secondNode];

                        // A greedy search restarts from the newest entry; otherwise it resumes at
                        // the cursor left by the last search on this bucket.
                        if (greedy) buckets.cursor[bucket] = buckets.newest[bucket];

                        for (int i = 1; i < buckets.count[bucket] + 1; i++) {
                            if (buckets.cursor[bucket] <= 0) return;

                            int entry = entries.position[buckets.cursor[bucket]];

                            // Entries get older along the walk, so the first one that is too far
                            // away ends it.
                            if (currentPosition - entry > maxDistance) return;

                            int j = 0;

                            // Bytes 0 to 2 already match through the bucket's prefix. Counting
                            // stops when currentPosition + j reaches lastIndex or j reaches
                            // matchLimit, so j never exceeds matchLimit.
                            for (j = 2; (input[entry + j] & 0xff) == (input[currentPosition + j] & 0xff) && (currentPosition + j != lastIndex && j != matchLimit); j++) ;

                            // The cursor moves to the next older entry before any return, so a
                            // later non-greedy call continues from there.
                            buckets.cursor[bucket] = entries.older[buckets.cursor[bucket]];

                            if (matchLength < j) {
                                matchLength = j;

                                matchStart = entry;
                            }

                            // A match of stopLength or more ends the search.
                            if (matchLength >= stopLength) return;
                        }

                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Records currentPosition under its three-byte prefix, creating any missing nodes and bucket.
     * It reads input up to currentPosition + 2, which is why callers stop at lastIndex - 2.
     */
    private void insertString(int currentPosition) {
        int firstNode = 0;

        int secondNode = 0;

        int thirdNode = 0;

        int newBucket = 0;

        if ((firstNode = hashHeads[input[currentPosition] & 0xff]) == 0) {
            firstNode = newHead();

            hashHeads[input[currentPosition] & 0xff] = firstNode;
        }

        for (;;) {
            // The empty tail node takes the key, and a new tail plus a fresh secondChain list are
            // attached, so every list keeps an empty tail.
            if (firstChain.next[firstNode] == 0) {
                secondNode = newHead();

                firstChain.next[firstNode] = secondNode;

                thirdNode = newChain();

                firstChain.child[firstNode] = thirdNode;

                firstChain.key[firstNode] = input[currentPosition + 1] & 0xff;
            }
            if (firstChain.key[firstNode] == (input[currentPosition + 1] & 0xff)) break;

            firstNode = firstChain.next[firstNode];
        }

        secondNode = firstChain.child[firstNode];

        for (;;) {
            // The same on the second level: the tail takes the third byte and gets a new bucket,
            // and the bucket arrays grow by 1000 when full.
            if (secondChain.next[secondNode] == 0) {
                thirdNode = newChain();

                secondChain.next[secondNode] = thirdNode;

                this.bucketCount++;

                if (this.bucketCount > this.buckets.newest.length - 1) {
                    buckets.newest = Arrays.copyOf(buckets.newest, buckets.newest.length + 1000);

                    buckets.oldest = Arrays.copyOf(buckets.oldest, buckets.oldest.length + 1000);

                    buckets.cursor = Arrays.copyOf(buckets.cursor, buckets.cursor.length + 1000);

                    buckets.count = Arrays.copyOf(buckets.count, buckets.count.length + 1000);
                }

                newBucket = this.bucketCount;

                secondChain.child[secondNode] = newBucket;

                secondChain.key[secondNode] = input[currentPosition + 2] & 0xff;
            }

            if (secondChain.key[secondNode] == (input[currentPosition + 2] & 0xff)) break;

            secondNode = secondChain.next[secondNode];
        }

        secondNode = secondChain.child[secondNode];

        // The first entry of a bucket is both newest and oldest; older = -1 ends findMatch's walk.
        if (this.buckets.count[secondNode] == 0) {
            thirdNode = newEntry();

            this.buckets.newest[secondNode] = thirdNode;

            this.buckets.oldest[secondNode] = thirdNode;

            this.buckets.count[secondNode] = 1;

            this.entries.position[thirdNode] = currentPosition;

            this.entries.older[thirdNode] = -1;

            return;
        }

        // Bucket is full: the oldest entry is reused as the newest one.
        if (this.buckets.count[secondNode] == maxChain) {
            thirdNode = this.buckets.oldest[secondNode];

            // Example with maxChain 4: the second oldest becomes oldest and loses its older link.
            // The freed entry is moved to the newest end with the new position, so the bucket
            // stays at 4 entries.
            this.buckets.oldest[secondNode] = this.entries.newer[thirdNode];

            this.entries.older[this.buckets.oldest[secondNode]] = -1;

            int temp = this.buckets.newest[secondNode];

            this.entries.newer[temp] = thirdNode;

            this.entries.newer[thirdNode] = -1;

            this.entries.older[thirdNode] = temp;

            this.entries.position[thirdNode] = currentPosition;

            this.buckets.newest[secondNode] = thirdNode;

            return;
        }

        // Otherwise a new entry is linked in both directions as the newest.
        int temp = this.buckets.newest[secondNode];

        thirdNode = newEntry();

        this.buckets.newest[secondNode] = thirdNode;

        this.entries.older[thirdNode] = temp;

        this.entries.position[thirdNode] = currentPosition;

        this.entries.newer[temp] = thirdNode;

        this.buckets.count[secondNode]++;
    }

    /**
     * The three entry arrays always grow together, so one index is valid in all of them.
     */
    private int newEntry() {
        entryCount++;

        if (entryCount > this.entries.older.length - 1) {
            entries.older = Arrays.copyOf(entries.older, entries.older.length + 1000);

            entries.newer = Arrays.copyOf(entries.newer, entries.newer.length + 1000);

            entries.position = Arrays.copyOf(entries.position, entries.position.length + 1000);
        }

        return entryCount;
    }

    /**
     * Both list heads and list nodes come from firstChain; newChain does the same for secondChain.
     */
    private int newHead() {
        headCount++;

        if (headCount > this.firstChain.key.length - 1) TripleBuffer.grow(this.firstChain);

        return headCount;
    }

    private int newChain() {
        chainCount++;

        if (chainCount > this.secondChain.key.length - 1) TripleBuffer.grow(this.secondChain);

        return chainCount;
    }

    /**
     * Grows the array by 1000 bytes when it is full, so callers can write without checking.
     */
    private void writeByte(byte data) {
        if (outPos > output.length - 1) output = HuffmanTable.grow(output, 1000);

        output[outPos++] = data;
    }

    /**
     * Packs least significant bit first. data must fit in size bits, or its high bits would add
     * into later positions. Example: writeBits(1, 1) then writeBits(2, 2) gives bitBuffer 101, a
     * final dynamic block header.
     */
    private void writeBits(int data, int size) {
        bitBuffer += data << bitCount;

        for (bitCount += size; bitCount > 7; ) {
            writeByte((byte) bitBuffer);

            bitBuffer >>= 8;

            bitCount -= 8;
        }
    }

    // Huffman codes go out bit-reversed, least significant bit first.
    private void writeCode(int code, int length) {
        int size = length;

        int reversed = code & 1;

        // Builds the reversed code from the low end. Example: code 110 with length 3 becomes 011.
        for (length--, code >>= 1; code > 0; code >>= 1) {
            reversed = reversed << 1 | code & 1;

            length--;
        }

        // Leading zeros of the code become low zeros of the reversed value. For code 001, reversed
        // is 1 and is shifted to 100.
        reversed <<= length;

        bitBuffer += reversed << bitCount;

        for (bitCount += size; bitCount > 7; ) {
            writeByte((byte) bitBuffer);

            bitBuffer >>= 8;

            bitCount -= 8;
        }
    }

    private void countLiteral(int character) {
        literalFreq[character]++;
    }

    /**
     * Example: length 10 stops at LENGTH_BASE[7] and counts symbol 264; 258 counts symbol 285.
     */
    private void countLength(int length) {
        int i;

        for (i = 28; LENGTH_BASE[i] > length; i--) ;
        literalFreq[i + 257]++;
    }

    /**
     * Counts, into codeTree.codes, the symbols that sendTree will write for these lengths. The two
     * methods must keep the same grouping rules.
     */
    private void scanTree(IntPair tree, int endCount) {
        int i = 0;

        int prevLength = -1;

        int curLength = -1;

        int nextLength = -1;

        int minCount;

        int maxCount;

        // Trailing zero lengths are not sent. Callers only pass trees with at least one code, so
        // this stops before index 0 goes negative.
        for (; tree.lengths[endCount] == 0; endCount--) ;
        nextLength = tree.lengths[0];

        minCount = 4;

        maxCount = 7;

        if (nextLength == 0) {
            minCount = 3;

            maxCount = 138;
        }

        for (int j = 0; j < endCount + 1; j++) {
            curLength = nextLength;

            if (j != endCount) nextLength = tree.lengths[j + 1];
            else nextLength = -1;

            i++;
            // A group ends when the run reaches maxCount or the next length differs.
            if (i >= maxCount || curLength != nextLength) {
                // Runs shorter than minCount are cheaper as plain length symbols.
                if (i < minCount) codeTree.codes[curLength] += i;
                else if (curLength != 0) {
                    // A new nonzero value is sent once, then symbol 16 repeats it.
                    if (curLength != prevLength) {
                        codeTree.codes[curLength]++;
                    }
                    codeTree.codes[16]++;
                } else if (i <= 10) codeTree.codes[17]++;
                else codeTree.codes[18]++;
                i = 0;

                prevLength = curLength;

                // Zeros may run to 138. A run continuing the same value allows up to 6, since
                // symbol 16 only repeats the previous length. A new value allows 7: one literal
                // plus 6 repeats. Example: five zeros followed by an 8 count one symbol 17.
                if (nextLength == 0) {
                    minCount = 3;

                    maxCount = 138;
                } else if (curLength == nextLength) {
                    minCount = 3;

                    maxCount = 6;
                } else {
                    minCount = 4;

                    maxCount = 7;
                }
            }
        }

    }

    /**
     * Writes the lengths of one tree as code-length symbols using codeTree, grouping runs exactly
     * as scanTree did.
     */
    private void sendTree(IntPair tree, int endCount) {
        int i = 0;

        int prevLength = -1;

        int curLength = -1;

        int nextLength = -1;

        int minCount;

        int maxCount;

        for (; tree.lengths[endCount] == 0; endCount--) ;
        nextLength = tree.lengths[0];

        minCount = 4;

        maxCount = 7;

        if (nextLength == 0) {
            minCount = 3;

            maxCount = 138;
        }

        for (int j = 0; j <= endCount; j++) {
            curLength = nextLength;

            if (j != endCount) nextLength = tree.lengths[j + 1];
            else nextLength = -1;

            i++;
            if (i >= maxCount || curLength != nextLength) {
                // Short runs go out as plain lengths, one code each.
                if (i < minCount) for (; i > 0; i--) {
                      writeCode(codeTree.codes[curLength], codeTree.lengths[curLength]);
                }
                else if (curLength != 0) {
                    // Writing the new value once leaves i - 1 lengths for symbol 16 to repeat.
                    if (curLength != prevLength) {
                       writeCode(codeTree.codes[curLength], codeTree.lengths[curLength]);

                       i--;
                    }

                    writeCode(codeTree.codes[16], codeTree.lengths[16]);

                    // The repeat count is 3 to 6, stored as 0 to 3 in two bits.
                    writeBits(i - 3, 2);
                } else if (i <= 10) {
                    writeCode(codeTree.codes[17], codeTree.lengths[17]);

                    // A zero run of 3 to 10 is stored as 0 to 7 in three bits.
                    writeBits(i - 3, 3);
                } else {
                    writeCode(codeTree.codes[18], codeTree.lengths[18]);

                    // A zero run of 11 to 138 is stored as 0 to 127 in seven bits.
                    writeBits(i - 11, 7);
                }
                i = 0;

                prevLength = curLength;

                if (nextLength == 0) {
                    minCount = 3;

                    maxCount = 138;
                } else if (curLength == nextLength) {
                    minCount = 3;

                    maxCount = 6;
                } else {
                    minCount = 4;

                    maxCount = 7;
                }
            }
        }

    }

    // Builds length-limited Huffman codes into the tree; the frequency array is used up in the process.
    private static boolean buildTree(IntPair tree, int[] freq, int size, int maxBits) {
        // Set when any depth exceeded maxBits and lengths had to be reassigned.
        boolean overflow = false;

        // Members of a merged group are chained through parent, with the first symbol holding the
        // group's summed frequency. depth counts the merges a symbol took part in, which is its
        // code length.
        int[] parent = new int[size];

        int[] depth = new int[size];

        int[] blCount = new int[maxBits + 6];

        int[][] byLength = new int[maxBits + 6][size + 1];

        int used = 0;

        for (int i = 0; i < size; i++) {
            parent[i] = -1;

            if (freq[i] > 0) used++;
        }

        if (used == 0) return false;

        // A single used symbol gets a partner frequency of 1 in the first unused slot, so both get
        // a 1-bit code.
        if (used == 1) {
            for (int i = 0; i < size; i++) if (freq[i] == 0) {
                    freq[i] = 1;

                    break;
                }
        }

        for (;;) {
            int second = -1;

            int first = -1;

            int secondFreq = Integer.MAX_VALUE;

            int firstFreq = Integer.MAX_VALUE;

            // Picks the two smallest positive frequencies; on ties the later index wins.
            for (int l = 0; l < size; l++) if (freq[l] > 0 && freq[l] <= secondFreq) {
                    if (freq[l] <= firstFreq) {
                        secondFreq = firstFreq;

                        second = first;

                        firstFreq = freq[l];

                        first = l;
                    } else {
                        secondFreq = freq[l];

                        second = l;
                    }
                }
            // Only one group is left, so every depth is final.
            if (second == -1) {
                freq[first] = 0;

                int maxDepth = 0;

                // Groups symbols by depth. byLength[len][0] holds that row's count.
                for (int i = 0; i < size; i++) {
                    int len;

                    if ((len = depth[i]) != 0) {
                        blCount[len]++;

                        byLength[len][blCount[len]] = i;

                        byLength[len][0] = blCount[len];

                        if (maxDepth < len) maxDepth = len;
                    }
                }

                int bits = maxDepth;

                // Each step takes two leaves from the deepest level and makes their parent a leaf
                // one level up. It also splits one leaf at a shallower level into two. Neither
                // change alters the Kraft sum, so the lengths stay a complete code.
                while (bits > maxBits) {
                    while (blCount[bits] > 0) {
                        int lower;

                        for (lower = bits - 2; lower > 0 && blCount[lower] <= 0; lower--) ;
                        blCount[bits] -= 2;

                        blCount[bits - 1]++;

                        blCount[lower + 1] += 2;

                        blCount[lower]--;
                    }
                    bits--;

                    overflow = true;
                }

                // Hands out the new lengths in order of original depth, so the symbols that were
                // shallowest get the shortest codes.
                if (overflow) {
                   int row = 0;

                   for (bits = 0; blCount[bits] == 0; bits++) ;
                   int left = blCount[bits];

                   while (bits <= maxBits) {
                       for (int n = 1; n < byLength[row][0] + 1; n++) {
                           if (depth[byLength[row][n]] > 0) {
                               depth[byLength[row][n]] = bits;

                               if (--left == 0) {
                                   do bits++; while (blCount[bits] == 0 && bits <= maxBits);
                                   left = blCount[bits];
                               }
                           }
                       }
                       row++;
                   }
                }

                int[] nextCode = new int[maxBits + 1];

                int code = 0;

                // Canonical codes: each length starts where the previous length's codes ended,
                // shifted left. Example: lengths 2, 1, 3, 3 give codes 10, 0, 110 and 111.
                for (int i = 1; i < maxBits + 1; i++) {
                     code = code + blCount[i - 1] << 1;

                     nextCode[i] = code;
                }

                for (int i = 0; i < size; i++) {
                    int len;

                    if ((len = depth[i]) != 0) {
                        tree.lengths[i] = len;

                        tree.codes[i] = nextCode[len];

                        nextCode[len]++;
                    }
                }
                return true;
            }
            // Merges the second group into the first. Both member chains get one level deeper, and
            // the end of the first chain is linked to the second.
            freq[first] += freq[second];

            freq[second] = 0;

            depth[first]++;

            while (parent[first] >= 0) {
                first = parent[first];

                depth[first]++;
            }
            parent[first] = second;

            depth[second]++;

            while (parent[second] >= 0) {
                second = parent[second];

                depth[second]++;
            }
        }
    }

    /**
     * Assigns canonical codes to lengths that are already known; lengths must lie in 0..16 because
     * blCount has 17 slots.
     */
    private static boolean buildCodes(IntPair tree, int[] lengths, int size) {
        int[] blCount = new int[17];

        int maxLength = lengths[0];

        for (int i = 0; i < size; i++) {
            blCount[lengths[i]]++;

            if (maxLength < lengths[i]) maxLength = lengths[i];
        }
        if (blCount[0] == size) {
            System.out.println("All zero length codes!");

            return false;
        }

        int code = 0;

        int len = 0;

        int[] nextCode = new int[maxLength + 1];

        // Zero-length symbols are counted above but must not shift the codes of length 1.
        blCount[0] = 0;

        for (int i = 1; i < maxLength + 1; i++) {
            code = code + blCount[i - 1] << 1;

            nextCode[i] = code;
        }
        for (int i = 0; i < size; i++) if ((len = lengths[i]) != 0) {
                tree.lengths[i] = len;

                tree.codes[i] = nextCode[len];

                nextCode[len]++;
            }
        return true;
    }

    /**
     * Returns a new array 1000 slots longer holding the old values; callers must use the returned
     * array.
     */
    static int[] grow(int[] array) {
        int[] grown = new int[array.length + 1000];

        System.arraycopy(array, 0, grown, 0, array.length);

        return grown;
    }
}
