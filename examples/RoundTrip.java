import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.calravex.common.compression.Inflater64;
import org.calravex.common.compression.__Deflater64;

// Compresses FILE as Deflate and as Deflate64 at LEVEL (default 6), prints each compressed size,
// inflates each again and prints whether the bytes match.
public class RoundTrip {
	public static void main(final String[] args) throws Exception {
		final byte[] data = Files.readAllBytes(Path.of(args[0]));
		final int level = args.length > 1 ? Integer.parseInt(args[1]) : 6;
		boolean allMatch = true;
		// Each format is inflated with the same flag it was deflated with, so each stream is read
		// back in its own format.
		for (final boolean deflate64 : new boolean[] { false, true }) {
			final __Deflater64 deflater = new __Deflater64();
			deflater.setInput(data, 0, data.length);
			final byte[] compressed = deflater.deflate(level, deflate64);
			final Inflater64 inflater = new Inflater64();
			inflater.setInput(compressed, 0, compressed.length);
			final boolean match = Arrays.equals(data, inflater.inflate(deflate64));
			System.out.println((deflate64 ? "Deflate64" : "Deflate") + ": " + data.length + " -> "
					+ compressed.length + " bytes, " + (match ? "bytes match" : "bytes DIFFER"));
			allMatch &= match;
		}
		// Exit status 1 means at least one format failed to round-trip, so scripts can test the
		// result.
		System.exit(allMatch ? 0 : 1);
	}
}
