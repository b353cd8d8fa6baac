package org.calravex.common.compression;

import org.calravex.common.a.IntHolder;

public class Inflater64 {
	public void setInput(final byte[] buffer, final int offset,
			final int length) {
		// All decoder state is reset here, so one instance can decode several inputs in turn.
		input = new byte[length];
		System.arraycopy(buffer, offset, input, 0, length);
		literalLengthBits = new IntHolder(0);
		distanceBits = new IntHolder(0);
		outputPos = 0;
		inputPos = 0;
		bitBuffer = 0;
		bitCount = 0;
	}

	/**
	 * Inflates the input set by setInput. Returns null on error.
	 */
	public byte[] inflate(final boolean deflate64) {
		if (input == null) {
			System.err.println("Input not set!");
			return null;
		}
		this.deflate64 = deflate64;
		// Output starts at the input size and grows 1000 bytes at a time in writeByte.
		output = new byte[input.length];
		// readBits indexes past the end of input on truncated data, and that exception is caught
		// below.
		try {
			for (;;) {
				final int finalBlock = readBits(1);
				final int compressionType = readBits(2);
				final int status;
				if (compressionType == 2) {
					final boolean ok = setDynamicOptions() && inflateBlock();
					status = ok ? finalBlock : -1;
				} else if (compressionType == 1) {
					final boolean ok = setFixedOptions() && inflateBlock();
					status = ok ? finalBlock : -1;
				} else if (compressionType == 0) {
					final boolean ok = setNoCompressionOptions();
					status = ok ? finalBlock : -1;
				} else {
					System.err.println("Block error!");
					status = -1;
				}
				if (status == -1) {
					System.err.println("Error in inflateBlock!");
					return null;
				}
				// A non-zero status is the final-block bit. Output is trimmed to outputPos, e.g.
				// length 3000 with outputPos 2543 grows by -457.
				if (status != 0) {
					int length = outputPos;
					outputPos = 0;
					inputPos = 0;
					bitBuffer = 0;
					bitCount = 0;
					return HuffmanTable.grow(output, length - output.length);
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
			System.err.println("Bad or truncated input!");
			return null;
		}
	}

	private boolean inflateBlock() {
		int symbol;
		do {

			// from literalLengthBits.value down to our length read the table
			// top-down from the root
			int code = reverseBits(readBits(literalLengthBits.value),
					literalLengthBits.value);
			// Start from the shortest code, reversed because Huffman codes are packed
			// most-significant bit first. Then extend one bit at a time until the table entry has
			// the current length. Codes of each length occupy separate index ranges, so the index
			// alone identifies the entry.
			int len = literalLengthBits.value;
			while (literalTree.lengths[code] != len) {
				code += code + readBits(1);
				len++;
			}
			symbol = literalTree.symbols[code];
			// Symbols below 256 are literals, 256 ends the block, and 257 and above are lengths.
			if (symbol < 256) {
				writeByte((byte) symbol);
			} else if (symbol > 256) {
				// backup the symbol one level to adjust for bias
				symbol -= 257;
				// LENGTH_BASE is only filled up to index 28, so symbols 286 and 287 are rejected
				// here.
				if (symbol > 28) {
					System.err.println("Bad length symbol!");
					return false;
				}
				// get the size of which bytes need copied
				final int copyLength;
				// In deflate64, symbol 285 carries 16 extra bits plus 3, giving lengths up to
				// 65538. Otherwise its extra-bit count is 0 and the length is 258.
				if (LENGTH_BASE[symbol] == 258 && deflate64) {
					copyLength = readBits(16) + 3;
				} else {
					copyLength = LENGTH_BASE[symbol]
							+ readBits(LENGTH_EXTRA_BITS[symbol]);
				}
				// going to read from the distance tables now and store it in
				// symbol
				code = reverseBits(readBits(distanceBits.value),
						distanceBits.value);
				len = distanceBits.value;
				while (distanceTree.lengths[code] != len) {
					code += code + readBits(1);
					len++;
				}
				symbol = distanceTree.symbols[code];
				// get the distance to copy from
				final int distance = DIST_BASE[symbol]
						+ readBits(DIST_EXTRA_BITS[symbol]);
				// A distance past the bytes written so far has nothing to copy from. The
				// byte-by-byte copy below lets an overlap repeat data: distance 1 with length 4
				// writes the last byte four times.
				if (distance > outputPos) {
					System.err.println("Bad distance!");
					return false;
				}
				// copy from the destination to the current byte location
				for (int n = 0, s = outputPos - distance; n < copyLength; n++)
					writeByte(output[s++]);
			}
		} while (symbol != 256);

		// we didn't use the continue or break statements, so end of block was
		// reached
		return true;
	}

	/**
	 * Builds a decoding tree given the bit lengths.
	 * 
	 * @param count
	 *            the number of bit lengths to use
	 * @param min
	 *            receives the smallest non-zero bit length
	 * @return the decoding table, or null if all lengths are zero
	 */
	private static HuffmanTable buildTree(final int[] bitLengths,
			final int count, final IntHolder min) {
		int i;
		int code;
		int[] bl_count;
		int max_code;
		// Stays MAX_VALUE only when every length is zero, and that case returns null.
		min.value = Integer.MAX_VALUE;
		// Indexed by bit length, so every length must be in 0..16.
		bl_count = new int[17];

		max_code = bitLengths[0];
		for (i = 0; i < count; i++) {
			bl_count[bitLengths[i]]++;
			if (max_code < bitLengths[i]) {
				max_code = bitLengths[i];
			}
			if (min.value > bitLengths[i] && (bitLengths[i] > 0)) {
				min.value = bitLengths[i];
			}
		}

		if (bl_count[0] == count) {
			System.err.println("All zero length codes!");
			return null;
		}

		final int[] next_code = new int[max_code + 1];
		code = 0;

		/* find the base code for each code length */
		bl_count[0] = 0;
		// Base code per length. For lengths {2,1,3,3}, next_code is 0, 2, 6 for lengths 1, 2, 3,
		// giving codes 0, 10, 110 and 111.
		for (i = 1; i < max_code + 1; i++) {
			code += bl_count[i - 1];
			code <<= 1;
			next_code[i] = code;
		}

		final HuffmanTable table = new HuffmanTable();
		// Sized to the last code plus one. Unused slots keep length 0, so the decoding walk steps
		// over them.
		table.symbols = new int[next_code[max_code] + bl_count[max_code]];
		table.lengths = new int[next_code[max_code] + bl_count[max_code]];
		/* Build the table based on code and bit length */
		for (i = 0; i < count; i++) {
			final int len = bitLengths[i];
			if (len != 0) {
				// Symbols of equal length get consecutive codes in increasing symbol order.
				table.lengths[next_code[len]] = len;
				table.symbols[next_code[len]] = i;
				next_code[len]++;
			}
		}
		return table;
	}

	/**
	 * Appends a byte to the output, growing the buffer when it is full.
	 */
	private void writeByte(final byte data) {
		// Grows by 1000 bytes whenever the buffer is full, so output never needs a size estimate.
		if (outputPos > (output.length - 1)) {
			output = HuffmanTable.grow(output, 1000);
		}
		output[outputPos] = data;
		++outputPos;
	}

	private int readBits(final int requestedSize) {
		int totalRead = 0;
		// we got too large of a request, read in more data
		if (bitCount < requestedSize) {
			// Bits are packed least-significant first: multiplying by BIT_MASKS[bitCount] + 1,
			// which is 2^bitCount, places the new byte above the bits already held.
			do {
				// get 8 bits from current byte, shift it based on number of
				// bits already read
				bitBuffer += (input[inputPos] & 255) * (BIT_MASKS[bitCount] + 1);
				// changed total read
				bitCount += 8;
				// increment to next byte
				++inputPos;
			} while (bitCount < requestedSize);
		}

		// requestedSize must be 0..16 to index BIT_MASKS. A request of 0 returns 0 and changes
		// nothing.
		totalRead = bitBuffer & BIT_MASKS[requestedSize];
		// we read our bits out, so store the remaining bits
		bitBuffer /= BIT_MASKS[requestedSize] + 1;
		// decrement the bit count because we just read those bits
		bitCount -= requestedSize;

		return totalRead;
	}

	// Reverses the bits of the input and returns the result.
	// @param buf the bits to reverse
	// @param size the number of bits
	// @return the reversed bits
	private static int reverseBits(final int buf, final int size) {
		// The final shift restores leading zeros. reverseBits(0b011, 3) builds 0b11 with bitCount
		// 1 and returns 0b110.
		int reversed = buf & 1;
		int buf2 = buf;
		int bitCount = size - 1;

		while ((buf2 >>= 1) > 0) {
			reversed <<= 1;
			reversed |= buf2 & 1;
			--bitCount;
		}
		return reversed << bitCount;
	}
	
	private boolean setDynamicOptions() {
		
	boolean tableOk = true;

	/* Get the number of literal, distance and code length codes */
	final int literalCount = readBits(5) + 257;
	final int distanceCount = readBits(5) + 1;
	final int codeLengthCount = readBits(4) + 4;
	final int totalCount = literalCount + distanceCount;

	// HuffmanTables can only handle 288 lengths or less,
	// so anything higher should not be accepted
	if ((literalCount > 288) || (distanceCount > 32)) {
		System.err.println("Bad Lengths!");
		tableOk = false;
	}

	/*
	 * Array used to build a bit tree table.
	 * Used by both the code length tree and normal HuffmanTables.
	 */
	int[] commandTable = null;

	if (tableOk) {
		// totalCount is at least 258, so the 19 code-length entries always fit before the array is
		// refilled.
		commandTable = new int[totalCount];
		/*
		 * The code lengths of the code length alphabet are stored in sets of
		 * 3 bits in the order given by CODE_LENGTH_ORDER; the ones not
		 * stored are zero.
		 */
		int i = 0;
		for (i = 0; i < codeLengthCount; i++) {
			commandTable[CODE_LENGTH_ORDER[i]] = readBits(3);
		}
		for (; i < 19; i++) {
			commandTable[CODE_LENGTH_ORDER[i]] = 0;
		}
	}
	int commandCode = 0; /* used in lookup table traversal */
	// The initial 7 is overwritten by buildTree with the real minimum length.
	final IntHolder codeLengthBits = new IntHolder(7);

	HuffmanTable tree = null;

	if (tableOk) {
		tree = buildTree(commandTable, 19, codeLengthBits);

		if (tree == null) {
			System.err.println("No bit lengths!");
			tableOk = false;
		}
	}
	if (tableOk) {
		for (int i = 0; i < totalCount;) {
			// going to read depending on size from code length tree
			int code = reverseBits(readBits(codeLengthBits.value),
					codeLengthBits.value);
			int len = codeLengthBits.value;
			while (tree.lengths[code] != len) {
				code += code;
				code += readBits(1);
				len++;
			}
			commandCode = tree.symbols[code];
			// 0-15 are lengths; 16 repeats the previous one 3-6 times; 17 writes 3-10 zeros; 18
			// writes 11-138 zeros.
			if (commandCode < 16) {
				commandTable[i++] = commandCode;
			} else {
				int zerolen; /* repeat count */
				// 17 and 18 should be interpreted as there being a number of
				// zeros
				if (commandCode == 18) {
					zerolen = 11 + readBits(7);
					commandCode = 0;
				} else if (commandCode == 17) {
					zerolen = 3 + readBits(3);
					commandCode = 0;
				} else {
					// 16 repeats the previous code length, so there has to
					// be one
					if (i == 0) {
						tableOk = false;
						break;
					}
					zerolen = 3 + readBits(2);
					commandCode = commandTable[i - 1];
				}
				// A run may cross from literal into distance lengths, but it must not run past
				// totalCount.
				if ((i + zerolen) > totalCount) {
					tableOk = false;
					break;
				}
				for (int n = zerolen; n-- > 0;) {
					commandTable[i++] = commandCode;
				}
			}
		}
	}

	/* once succedfully done, the commandlengths are split into dist and literal */
	if (tableOk) {
		literalTree = buildTree(commandTable, literalCount, literalLengthBits);
		if (literalTree == null) {
			System.out.println("No bit lengths!");
			tableOk = false;
		}
		if (tableOk) {
			// Distance lengths are copied out because buildTree always reads from index 0.
			final int[] dcommandTable = new int[distanceCount];
			for (int i = 0; i < distanceCount; ++i) {
				dcommandTable[i] = commandTable[i + literalCount];
			}
			distanceTree = buildTree(dcommandTable, distanceCount,
					distanceBits);
			if (distanceTree == null) {
				tableOk = false;
			}
		}
	}
	
	return tableOk;
	}

	private boolean setFixedOptions() {
		boolean tableOk = true;

		// Fixed code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7, and 280-287 use 8.
		final int[] bitLengths = new int[288];

		for (int i = 0; i < 144; i++) {
			bitLengths[i] = 8;
		}
		for (int i = 144; i < 256; i++) {
			bitLengths[i] = 9;
		}
		for (int i = 256; i < 280; i++) {
			bitLengths[i] = 7;
		}
		for (int i = 280; i < 288; i++) {
			bitLengths[i] = 8;
		}

		// build the literal length table
		literalLengthBits.value = 7;
		literalTree = buildTree(bitLengths, 288, literalLengthBits);
		if (literalTree != null) {
			// build the distance table
			for (int i = 0; i < 32; i++) {
				bitLengths[i] = 5;
			}
			distanceBits.value = 5;
			distanceTree = buildTree(bitLengths, 32, distanceBits);
			if (distanceTree == null) {
				tableOk = false;
			}
		} else {
			tableOk = false;
		}
		return tableOk;
	}
	
	private boolean setNoCompressionOptions() {
		boolean tableOk = true;
		// After any readBits at most 7 bits remain buffered, all from the current byte, so
		// clearing them moves to the next byte boundary.
		bitCount = 0;
		bitBuffer = 0;
		final int blockLen = readBits(16);
		final int check = readBits(16);
		// The second field must be the one's complement of the length, e.g. 5 with 65530.
		if (blockLen != (~check & 65535)) {
			tableOk = false;
			System.err.println("Lengths not equal!");
		}

		if (tableOk) {
			for (int i = blockLen; i-- > 0;) {
				writeByte((byte) readBits(8));
			}
		}
		return tableOk;
	}

	private byte[] output;
	private int outputPos;
	private byte[] input;
	private int inputPos;

	private int bitBuffer;
	private int bitCount;

	private HuffmanTable literalTree;
	private HuffmanTable distanceTree;
	private IntHolder literalLengthBits;
	private IntHolder distanceBits;

	private boolean deflate64;

	private static final int[] LENGTH_BASE;

	/**
	 * Number of extra bits for each length code.
	 */
	private static final int[] LENGTH_EXTRA_BITS;

	private static final int[] DIST_BASE;

	private static final int[] DIST_EXTRA_BITS;

	/**
	 * Bitmasks holding from 0 to 16 one bits on the right.
	 */
	private static final int[] BIT_MASKS = { 0, 1, 3, 7, 15, 31, 63, 127, 255,
			511, 1023, 2047, 4095, 8191, 16383, 32767, 65535 };

	/**
	 * Order in which the code lengths of the code length alphabet are stored.
	 */
	private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6,
			10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	static {
		// Indexed by length symbol minus 257. Entries 29 and 30 stay 0 and never reach a lookup
		// because of the symbol > 28 check.
		LENGTH_BASE = new int[31];
		LENGTH_BASE[0] = 3;
		LENGTH_BASE[1] = 4;
		LENGTH_BASE[2] = 5;
		LENGTH_BASE[3] = 6;
		LENGTH_BASE[4] = 7;
		LENGTH_BASE[5] = 8;
		LENGTH_BASE[6] = 9;
		LENGTH_BASE[7] = 10;
		LENGTH_BASE[8] = 11;
		LENGTH_BASE[9] = 13;
		LENGTH_BASE[10] = 15;
		LENGTH_BASE[11] = 17;
		LENGTH_BASE[12] = 19;
		LENGTH_BASE[13] = 23;
		LENGTH_BASE[14] = 27;
		LENGTH_BASE[15] = 31;
		LENGTH_BASE[16] = 35;
		LENGTH_BASE[17] = 43;
		LENGTH_BASE[18] = 51;
		LENGTH_BASE[19] = 59;
		LENGTH_BASE[20] = 67;
		LENGTH_BASE[21] = 83;
		LENGTH_BASE[22] = 99;
		LENGTH_BASE[23] = 115;
		LENGTH_BASE[24] = 131;
		LENGTH_BASE[25] = 163;
		LENGTH_BASE[26] = 195;
		LENGTH_BASE[27] = 227;
		LENGTH_BASE[28] = 258;
	}

	static {
		LENGTH_EXTRA_BITS = new int[31];
		LENGTH_EXTRA_BITS[8] = 1;
		LENGTH_EXTRA_BITS[9] = 1;
		LENGTH_EXTRA_BITS[10] = 1;
		LENGTH_EXTRA_BITS[11] = 1;
		LENGTH_EXTRA_BITS[12] = 2;
		LENGTH_EXTRA_BITS[13] = 2;
		LENGTH_EXTRA_BITS[14] = 2;
		LENGTH_EXTRA_BITS[15] = 2;
		LENGTH_EXTRA_BITS[16] = 3;
		LENGTH_EXTRA_BITS[17] = 3;
		LENGTH_EXTRA_BITS[18] = 3;
		LENGTH_EXTRA_BITS[19] = 3;
		LENGTH_EXTRA_BITS[20] = 4;
		LENGTH_EXTRA_BITS[21] = 4;
		LENGTH_EXTRA_BITS[22] = 4;
		LENGTH_EXTRA_BITS[23] = 4;
		LENGTH_EXTRA_BITS[24] = 5;
		LENGTH_EXTRA_BITS[25] = 5;
		LENGTH_EXTRA_BITS[26] = 5;
		LENGTH_EXTRA_BITS[27] = 5;
		LENGTH_EXTRA_BITS[29] = -1;
		LENGTH_EXTRA_BITS[30] = -1;
	}

	static {
		// All 32 entries are filled, so distance symbols 30 and 31 reach 65536, the deflate64
		// window.
		DIST_BASE = new int[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65,
				97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097,
				6145, 8193, 12289, 16385, 24577, 32769, 49153 };

		DIST_EXTRA_BITS = new int[32];

		DIST_EXTRA_BITS[4] = 1;
		DIST_EXTRA_BITS[5] = 1;
		DIST_EXTRA_BITS[6] = 2;
		DIST_EXTRA_BITS[7] = 2;
		DIST_EXTRA_BITS[8] = 3;
		DIST_EXTRA_BITS[9] = 3;
		DIST_EXTRA_BITS[10] = 4;
		DIST_EXTRA_BITS[11] = 4;
		DIST_EXTRA_BITS[12] = 5;
		DIST_EXTRA_BITS[13] = 5;
		DIST_EXTRA_BITS[14] = 6;
		DIST_EXTRA_BITS[15] = 6;
		DIST_EXTRA_BITS[16] = 7;
		DIST_EXTRA_BITS[17] = 7;
		DIST_EXTRA_BITS[18] = 8;
		DIST_EXTRA_BITS[19] = 8;
		DIST_EXTRA_BITS[20] = 9;
		DIST_EXTRA_BITS[21] = 9;
		DIST_EXTRA_BITS[22] = 10;
		DIST_EXTRA_BITS[23] = 10;
		DIST_EXTRA_BITS[24] = 11;
		DIST_EXTRA_BITS[25] = 11;
		DIST_EXTRA_BITS[26] = 12;
		DIST_EXTRA_BITS[27] = 12;
		DIST_EXTRA_BITS[28] = 13;
		DIST_EXTRA_BITS[29] = 13;
		DIST_EXTRA_BITS[30] = 14;
		DIST_EXTRA_BITS[31] = 14;
	}
}
