// Stand-in for the platform's foundation FileUtils class, written from this program's calls.
package com.torvevia.foundation.fileutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * File helpers. Text is read and written as UTF-8.
 */
public class FileUtils
{
	private FileUtils()
	{
	}

	/**
	 * Returns the absolute path with "." and ".." segments and doubled separators removed. An
	 * existing directory ends with the separator, so callers can append a file name to it.
	 *
	 * @return the normalized path, or null if path is null or empty or names nothing that exists.
	 */
	public static String getNormalizedPath(String path)
	{
		Path p = toAbsolute(path);
		if (p == null)
			return null;
		File f = p.toFile();
		if (!f.exists())
			return null;
		String s = f.getPath();
		if (f.isDirectory() && !s.endsWith(File.separator))
			s += File.separator;
		return s;
	}

	/**
	 * Turns every '/' and '\' into the platform separator, folds repeated separators (a leading
	 * pair, as in a UNC path, is kept) and makes sure the text ends with a separator. The
	 * directory need not exist.
	 *
	 * @return the directory path, or null if dir is null or empty.
	 */
	public static String getNormalizedDirSlashes(String dir)
	{
		if (dir == null || dir.length() == 0)
			return null;
		StringBuilder s = new StringBuilder(dir.length() + 1);
		for (int i = 0; i < dir.length(); i++)
		{
			char c = dir.charAt(i);
			if (c == '/' || c == '\\')
			{
				int last = s.length() - 1;
				if (last > 0 && s.charAt(last) == File.separatorChar)
					continue;
				c = File.separatorChar;
			}
			s.append(c);
		}
		if (s.charAt(s.length() - 1) != File.separatorChar)
			s.append(File.separatorChar);
		return s.toString();
	}

	/**
	 * Lists every file (not directory) below dir, at any depth, as absolute normalized paths in
	 * sorted order.
	 *
	 * @return the file paths, or null if dir is not an existing directory or cannot be read.
	 */
	public static String[] getRecursiveFileList(String dir)
	{
		Path root = toAbsolute(dir);
		if (root == null || !Files.isDirectory(root))
			return null;
		List<String> files = new ArrayList<String>();
		try (Stream<Path> walk = Files.walk(root))
		{
			walk.filter(Files::isRegularFile).forEach(p -> files.add(p.toString()));
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		Collections.sort(files);
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Returns the whole content of the file.
	 */
	public static String readFile(String path) throws IOException
	{
		return new String(Files.readAllBytes(toPath(path)), StandardCharsets.UTF_8);
	}

	/**
	 * Appends the lines of the file, without their line ends, to lines.
	 */
	public static void readFile(String path, List<String> lines) throws IOException
	{
		try (BufferedReader r = Files.newBufferedReader(toPath(path), StandardCharsets.UTF_8))
		{
			String line;
			while ((line = r.readLine()) != null)
				lines.add(line);
		}
	}

	/**
	 * Writes text to the file, replacing any content it had.
	 *
	 * @return 0 on success, -1 if path or text is null.
	 */
	public static int writeFile(String path, String text) throws IOException
	{
		return writeFile(path, text, true);
	}

	/**
	 * Writes each line followed by the platform line separator, replacing any content the file had.
	 *
	 * @return 0 on success, -1 if path or lines is null.
	 */
	public static int writeFile(String path, List<String> lines) throws IOException
	{
		if (lines == null)
			return -1;
		StringBuilder text = new StringBuilder();
		for (String line : lines)
		{
			text.append(line).append(System.lineSeparator());
		}
		return writeFile(path, text.toString(), true);
	}

	/**
	 * Writes text to the file. Without overwrite, an existing file is left alone.
	 *
	 * @return 0 on success, -1 if path or text is null or the file exists and overwrite is false.
	 * @throws IOException if the file cannot be written.
	 */
	public static int writeFile(String path, String text, boolean overwrite) throws IOException
	{
		if (path == null || text == null)
			return -1;
		File f = new File(path);
		if (!overwrite && f.exists())
			return -1;
		Files.write(toPath(path), text.getBytes(StandardCharsets.UTF_8));
		return 0;
	}

	/**
	 * Renames (moves) a file, replacing a file already at the new name.
	 *
	 * @return true if the file was renamed.
	 */
	public static boolean renameFile(String from, String to)
	{
		if (from == null || to == null)
			return false;
		try
		{
			Files.move(toPath(from), toPath(to), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	private static Path toAbsolute(String path)
	{
		if (path == null || path.length() == 0)
			return null;
		try
		{
			return Paths.get(path).toAbsolutePath().normalize();
		}
		catch (InvalidPathException e)
		{
			return null;
		}
	}

	private static Path toPath(String path) throws IOException
	{
		if (path == null)
			throw new FileNotFoundException("No file name given.");
		try
		{
			return Paths.get(path);
		}
		catch (InvalidPathException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
	}
}
