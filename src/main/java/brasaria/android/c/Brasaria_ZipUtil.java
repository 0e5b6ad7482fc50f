/*
 * Packs files and folders into a zip archive and unpacks one into a folder, copying data through a
 * 1024-byte buffer. The private compress sends each source either to compressDir, which recurses
 * into the folder's children, or to compressFile, which writes one entry. The basedir string
 * passed down that recursion sets each entry's name. unzip walks the entries, rejects any that
 * would land outside the target folder, and replaces files already there.
 */
package brasaria.android.c;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Brasaria_ZipUtil {
	private static final int BUFFER = 1024;
	private static final String BASEDIR = "";
	private static final String SPLIT = "/";

	/**
	 * Makes the archive's parent folder first through checkPathcreat. An existing source starts at
	 * basedir "/", so its own name heads its entries: a folder docs holding a.txt and sub/b.txt
	 * gives docs/a.txt and docs/sub/b.txt. A missing source goes to compressFile with "", where
	 * opening it throws and the finally closes the archive.
	 */
	public static void ZipFiles(File zipName, String rootPath, File... source)
			throws IOException {

		checkPathcreat(zipName.getAbsolutePath());

		CheckedOutputStream cos = new CheckedOutputStream(
				new FileOutputStream(zipName), new CRC32());
		ZipOutputStream out = new ZipOutputStream(cos);

		try {
			for (int index = 0; index < source.length; index++) {
				if (source[index].exists()) {
					compress(source[index], out, SPLIT);
				} else {
					compress(source[index], out, BASEDIR);
				}
			}

			out.flush();
		} finally {
			out.close();
		}
	}

	private static void compress(File source, ZipOutputStream out,
			String basedir) throws IOException {
		if (source.isDirectory()) {
			compressDir(source, out, basedir);
		} else {
			compressFile(source, out, basedir);
		}
	}

	/**
	 * Starts at basedir "", so a folder's own name is left out: the same docs gives a.txt and
	 * sub/b.txt.
	 */
	public static void compress(File srcFiles, File zipFile)
			throws IOException {
		CheckedOutputStream cos = new CheckedOutputStream(
				new FileOutputStream(zipFile), new CRC32());
		ZipOutputStream out = new ZipOutputStream(cos);
		try {
			compress(srcFiles, out, BASEDIR);
			out.flush();
		} finally {
			out.close();
		}
	}

	private static void compressDir(File dir, ZipOutputStream out,
			String basedir) throws IOException {
		File[] files = dir.listFiles();
		// An empty folder still gets an entry ending in "/", so it is kept when unpacked; folder e
		// under "/docs/" becomes "docs/e/" once the leading "/" is cut.
		if (files.length < 1) {
			ZipEntry entry = new ZipEntry((basedir + dir.getName() + "/").substring(basedir.startsWith(SPLIT) ? 1 : 0));
			out.putNextEntry(entry);
			out.closeEntry();
		}
		for (File file : files) {
			String pathName = "";
			// An empty basedir adds no folder name, which is how compress(File, File) drops the
			// top folder.
			if (basedir != null && !"".equals(basedir)) {
				pathName = dir.getName();
			}
			compress(file, out, basedir + pathName + "/");
		}
	}

	private static void compressFile(File file, ZipOutputStream out,
			String basedir) throws IOException {
		// Cuts the leading "/": "/" alone becomes "" and "/docs/sub/" becomes "docs/sub/", so
		// entry names are relative.
		if (SPLIT.equals(basedir)) {
			basedir = "";
		} else if (basedir.startsWith(SPLIT)) {
			basedir = basedir.substring(1, basedir.length());
		}
		ZipEntry entry = new ZipEntry(basedir + file.getName());
		out.putNextEntry(entry);
		int count;
		byte data[] = new byte[BUFFER];
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file));
		try {
			while ((count = bis.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			bis.close();
		}

		out.closeEntry();

	}

	public static void unzip(String zipfile, String unzipfileDir,
			boolean include) throws Exception {
		if (IsNull(zipfile) || IsNull(unzipfileDir)) {
			throw new Exception("ICommonResultCode.PARAMETER_IS_NULL");
		}
		File zf = new File(zipfile);
		// With include set, files go into a subfolder named after the archive minus its extension,
		// so "a.zip" unpacked into "/out" lands in "/out/a". The archive's name must contain a
		// dot.
		if (include) {
			String fileName = zf.getName();
			if (!IsNull(fileName)) {
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
			unzipfileDir = unzipfileDir + File.separator + fileName;
		}

		File unzipFile = new File(unzipfileDir);
		if (!unzipFile.exists() || !unzipFile.isDirectory()) {
			unzipFile.mkdirs();
		}
		String unzipDirPath = unzipFile.getCanonicalPath();
		if (!unzipDirPath.endsWith(File.separator)) {
			unzipDirPath = unzipDirPath + File.separator;
		}
		byte[] buf = new byte[BUFFER];
		ZipEntry zipEntry = null;
		ZipFile zfile = new ZipFile(zf);
		Enumeration<? extends ZipEntry> zList = zfile.entries();
		while (zList.hasMoreElements()) {
			zipEntry = zList.nextElement();
			String targetFilePath = unzipfileDir + File.separator
					+ zipEntry.getName();
			// Each entry path is resolved and must start with the canonical target folder plus a
			// separator, or be that folder itself. A name like "../x" closes the archive and
			// throws.
			String canonicalTarget = new File(targetFilePath).getCanonicalPath();
			if (!canonicalTarget.startsWith(unzipDirPath)
					&& !(canonicalTarget + File.separator).equals(unzipDirPath)) {
				zfile.close();
				throw new IOException("Zip entry is outside of the target dir: "
						+ zipEntry.getName());
			}
			int index = targetFilePath.lastIndexOf(File.separator);
			String parentPath = "";
			if (index != -1) {
				parentPath = targetFilePath.substring(0, index);
			}
			File parentDir = new File(parentPath);
			if (!parentDir.exists() || !parentDir.isDirectory()) {
				parentDir.mkdirs();
			}

			// A folder entry is the folder made just above.
			if (zipEntry.isDirectory()) {
				continue;
			}
			File targetFile = new File(targetFilePath);
			if (targetFile.exists()) {
				SecurityManager securityManager = new SecurityManager();
				securityManager.checkDelete(targetFilePath);
				targetFile.delete();
			}
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(targetFile));
			BufferedInputStream bis = new BufferedInputStream(
					zfile.getInputStream(zipEntry));
			int readLen = 0;
			while ((readLen = bis.read(buf, 0, BUFFER)) != -1) {
				bos.write(buf, 0, readLen);
			}
			bos.flush();
			bos.close();
		}
		zfile.close();
	}

	public static boolean IsNull(String param) {
		return null == param || "".equals(param);
	}

	public static void checkPathcreat(String path) {
		// The path needs a "/"; everything before the last one is created as folders.
		String createpath = path.substring(0, path.lastIndexOf("/"));
		File root = new File(createpath);
		if (!root.exists()) {
			root.mkdirs();
		}
	}
}
