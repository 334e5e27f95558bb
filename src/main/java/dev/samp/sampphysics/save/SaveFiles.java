/*
 * Writes each file by putting the bytes in a sibling ".tmp" file, forcing it to disk, then moving
 * it over the target, so the target holds either its old content or the complete new content. NBT
 * goes through NbtIo's gzip-compressed format and is read back the same way. The text writer
 * encodes to UTF-8 and uses the same byte path.
 */
package dev.samp.sampphysics.save;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The small atomic file operations used by SampPhysics' own on-disk engine
 * records.
 */
public final class SaveFiles {
	public static final String HOME = "sampphysics";
	public static final String PODS = "pods";
	/** The save-format version written into the format.txt marker. */
	public static final int FORMAT = 4;

	private SaveFiles() {
	}

	public static void moveOver(Path from, Path to) throws IOException {
		try {
			Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException notAtomic) {
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static CompoundTag read(Path file) throws IOException {
		// The unlimited accounter puts no size cap on what is read.
		return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
	}

	public static void write(Path file, CompoundTag content) throws IOException {
		// Encodes the whole tag in memory first, so a failure while encoding throws before any
		// file is touched.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		NbtIo.writeCompressed(content, buffer);
		write(file, buffer.toByteArray());
	}

	public static void write(Path file, byte[] content) throws IOException {
		Files.createDirectories(file.getParent());
		// For pods/a.dat the staging file is pods/a.dat.tmp, in the same directory as the target.
		Path beside = file.resolveSibling(file.getFileName() + ".tmp");
		try (FileChannel out = FileChannel.open(beside,
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			ByteBuffer left = ByteBuffer.wrap(content);
			// FileChannel.write can write fewer bytes than remain, so it loops until the buffer is
			// empty.
			while (left.hasRemaining()) {
				out.write(left);
			}
			// Flushes the data and metadata to the device before the move makes the new file
			// visible.
			out.force(true);
		}
		moveOver(beside, file);
	}

	public static void writeText(Path file, String text) throws IOException {
		write(file, text.getBytes(StandardCharsets.UTF_8));
	}
}
