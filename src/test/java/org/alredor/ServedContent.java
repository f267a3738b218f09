/*
 * Test fixture that copies the stubs/content tree into a fresh temporary directory, points the
 * UpdateServer content property at that copy and starts the server. Each test can then rewrite
 * what is served without touching the checked-in tree. file, write and read take paths relative to
 * that root, and hex gives a lower-case hex digest.
 */
package org.alredor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.stream.Stream;

import org.alredor.stubs.UpdateServer;

/** A test's own copy of stubs/content, served by the stand-in update server. */
public final class ServedContent {
	public final File root;

	public ServedContent() throws Exception {
		root = Files.createTempDirectory("alredor-content").toFile();
		Path from = new File("stubs/content").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// The cast lets for-each walk the stream; Files.walk visits a directory before its
			// entries, so each parent exists before its children are copied.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = root.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) Files.createDirectories(to);
				else Files.copy(path, to);
			}
		}
		System.setProperty(UpdateServer.CONTENT_PROPERTY, root.getAbsolutePath());
		UpdateServer.start();
	}

	public File file(String path) {
		return new File(root, path);
	}

	public void write(String path, byte[] data) throws Exception {
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), data);
	}

	public void write(String path, String text) throws Exception {
		write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] read(String path) throws Exception {
		return Files.readAllBytes(file(path).toPath());
	}

	public static String hex(String algorithm, byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
			// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
			// exactly two hex digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
