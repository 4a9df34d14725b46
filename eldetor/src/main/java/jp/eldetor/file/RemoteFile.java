/*
 * Models one entry of a remote server's listing, parsed from a line of the form "type size path",
 * and ties it to a Swing tree node and a local cache file under tmpdir/DockingUnit. getInstance
 * interns entries in the static instances map by host, full path and type, so repeated listings
 * and getParent reuse one object per entry. Cache locations resolve recursively: a file's cache is
 * a temporary file inside its parent folder's cache, down to tmpdir/host for a top-level
 * directory. The tree renderer reads isCatched and the buffer state to choose icons and show
 * progress.
 */
package jp.eldetor.file;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class RemoteFile {
	String path;
	String filename;
	RemoteFile parent;
	List children;
	long size;
	boolean isdir;
	File cache;
	FileClient client;
	DefaultMutableTreeNode node;

	/**
	 * Keyed "host@fullpath type": host h with line "F 12 docs/a.txt" gives "h@docs/a.txt F", so
	 * the same path as a file and as a folder uses separate keys.
	 */
	final static HashMap instances = new HashMap();

	public static File tmpdir = new File(new File(System
			.getProperty("java.io.tmpdir")), "DockingUnit");

	/**
	 * Flavor for moving a RemoteFile as a serialized Java object; it stays null if the class
	 * cannot be resolved.
	 */
	public static DataFlavor DATA_FRAVOR;

	static {
		try {
			DATA_FRAVOR = new DataFlavor(
					"application/x-java-serialized-object;class="
							+ RemoteFile.class.getName());
		} catch (ClassNotFoundException e) {
			DATA_FRAVOR = null;
		}
	}

	private RemoteFile(FileClient client, String escaped) {
		this.client = client;
		children = new ArrayList();
		// A limit of three keeps spaces inside the path in parts[2]. "D 0 docs/sub" gives path
		// "docs", filename "sub" and isdir true; "F 12 a.txt" gives path "" and filename "a.txt".
		String[] parts = escaped.split(" ", 3);
		size = Long.parseLong(parts[1]);
		if (parts[2].indexOf('/') >= 0) {
			path = parts[2].substring(0, parts[2].lastIndexOf('/'));
			filename = parts[2].substring(parts[2].lastIndexOf('/') + 1);
		} else {
			path = "";
			filename = parts[2];
		}
		isdir = parts[0].equalsIgnoreCase("D");
		node = new RemoteFileTreeNode(this);
		// getParent builds through getInstance, so a cached folder is reused rather than replaced.
		instances.put(client.host + "@" + parts[2] + " " + parts[0], this);
	}

	public static RemoteFile getInstance(FileClient client, String escaped) {
		String[] parts = escaped.split(" ", 3);
		RemoteFile instance = (RemoteFile) instances.get(client.host + "@"
				+ parts[2] + " " + parts[0]);
		if (instance == null) {
			instance = new RemoteFile(client, escaped);
		} else if (!parts[1].equals("*")) {
			long size = Long.parseLong(parts[1]);
			if (instance.length() != size) {
				// サイズが変わった
				instance.size = size;
			}
		}
		return instance;
	}

	/**
	 * Without a linked parent, returns the cached directory entry for path, or builds one of size 0;
	 * an entry at top level (empty path) has none.
	 */
	public RemoteFile getParent() {
		if (parent != null) {
			return parent;
		} else if (path.length() == 0) {
			return null;
		} else {
			return getInstance(client, "D 0 " + path);
		}
	}

	public void addChild(RemoteFile child) {
		// Sets the link that getParent prefers over the map lookup.
		child.parent = this;
		children.add(child);
	}

	public void removeChild(RemoteFile child) {
		child.parent = null;
		children.remove(child);
	}

	public long length() {
		return size;
	}

	public int childCount() {
		return children.size();
	}

	public boolean isDirectory() {
		return isdir;
	}

	public boolean isFile() {
		return !isdir;
	}

	public File getCacheFile() {
		if (cache == null) {
			// createCacheFile stores its result in cache itself, and the return value only marks
			// it deleteOnExit. A null result leaves cache null, so the next call tries again.
			File f = createCacheFile(filename);
			if (f != null) {
				f.deleteOnExit();
			}
		}
		return cache;
	}

	public File createCacheFile(String filename) {
		// A top-level directory maps to tmpdir/host itself, not to a subfolder named after the
		// directory.
		if (isDirectory() == true && getParent() == null) {
			// tmpdir/host
			File dir = new File(tmpdir, client.host);
			// Each branch checks that the canonical path stays under tmpdir; a host or file name
			// such as ".." that resolves outside it gives a null cache.
			if (!isInsideTmpdir(dir)) {
				cache = null;
				return null;
			}
			cache = dir;
			cache.mkdirs();
		} else if (isDirectory() == true) {
			// 親のキャッシュディレクトリ/filename
			File parentDir = getParent().getCacheFile();
			if (parentDir == null || !isInsideTmpdir(new File(parentDir, filename))) {
				cache = null;
				return null;
			}
			cache = new File(parentDir, filename);
			cache.mkdir();
		} else {
			File parentDir = getParent().getCacheFile();
			if (parentDir == null || !isInsideTmpdir(new File(parentDir, filename))) {
				cache = null;
				return null;
			}
			String prefix = filename;
			// The extension is split off only when the dot is past index 3. "report.txt" gives
			// prefix "report" and suffix ".txt", while "abc.txt" keeps the whole name as prefix
			// and gets createTempFile's default ".tmp". Generated characters are also added to the
			// name.
			if (prefix.lastIndexOf('.') > 3) {
				String suffix = prefix.substring(prefix.lastIndexOf('.'));
				prefix = prefix.substring(0, prefix.lastIndexOf('.'));
				try {
					cache = File.createTempFile(prefix, suffix, getParent()
							.getCacheFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// createTempFileは3文字未満の接頭辞を受け付けない
				if (prefix.length() < 3) prefix = prefix + "___";
				try {
					cache = File.createTempFile(prefix, null, getParent()
							.getCacheFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cache;
	}

	private static boolean isInsideTmpdir(File f) {
		try {
			// The trailing separator stops a sibling such as "DockingUnitX" from matching, and
			// keeps tmpdir itself from counting as inside.
			String base = tmpdir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public RemoteFile[] listFiles() {
		return (RemoteFile[]) children
				.toArray(new RemoteFile[children.size()]);
	}

	public boolean isCatched() {
		// Only a file whose local copy exists and matches the announced size counts, so a partial
		// download shows as not cached.
		if (isDirectory() == false && cache != null && cache.exists()
				&& cache.length() == length()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Transfer progress on the bar's 0–100 scale; the renderer draws a bar only for values 1 to
	 * 99.
	 */
	private int bufferstate;

	int getBufferState() {
		return bufferstate;
	}

	void setBufferState(int transferred) {
		bufferstate = transferred;
	}

	public void doCache() {
		getCacheFile();
	}

	/**
	 * Overloads rather than overrides equals(Object), so children.remove and HashMap still compare
	 * by identity. Compares path and file name, not the size: getParent builds a folder with size 0,
	 * while the server may send another size for it (4096 on Linux).
	 */
	public boolean equals(RemoteFile rf) {
		if (path.equals(rf.path) && filename.equals(rf.filename)) {
			return true;
		}
		return false;
	}

	public String toString() {
		if (isDirectory()) {
			return filename;
		}
		return filename + " " + length() + "byte　　";
	}

	public DefaultMutableTreeNode getNode() {
		return node;
	}
}
