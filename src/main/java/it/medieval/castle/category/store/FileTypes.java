/*
 * Builds the built-in category tree that ResourceCache falls back to when no saved tree can be
 * loaded. Fixed lists of file extensions are attached to a new cache's root, some directly and
 * some under grouping nodes that have no extensions of their own. Selected nodes are then marked
 * hot, and every node below the root gets a built-in label and icon. build creates the nodes, tags
 * them, numbers each one with a negative index into ResourceCache's resource arrays, and finally
 * has the root rebuild its indexes. The numbering walks the nodes in creation order, so the
 * position of each block decides which resource slot a node receives.
 */
package it.medieval.castle.category.store;

import android.content.Context;

/**
 * Package-private and made only of static data, it is reached through build, which
 * ResourceCache.createDefault calls.
 */
final class FileTypes {
	
	/**
	 * Each array lists lower-case extensions without the dot, which become the keywords of one
	 * category; arrays are tied to nodes only by the calls in build.
	 */
	private static final String [] contactExts = {
		"vcf", "vcard"
	};
	private static final String [] linkExts = {
		"lnk", "link"
	};
	private static final String [] imageExts = {
		"ico", "gif", "jpg", "png", "bm", "bmp", "dib", "tif", "tiff", "tga", "wbm", "wbmp", "jpeg",
		"jps", "mpo", "pcx", "cdr", "rle", "svg", "svgz", "jp2", "j2c", "j2k", "jpc", "jpx", "jif",
		"jpe", "mac", "pcd", "psd", "xbm", "emf", "wmf", "pct", "pbm", "psp", "pspimage", "fif", "g3",
		"jfif", "jfif-tbni", "pgm", "pic", "pict", "pm", "pnm", "ppm", "qif", "qti", "qtif", "ras",
		"rast", "rf", "rgb", "svf", "svg", "x-png", "webp"
	};
	private static final String [] audioExts = {
		"mp1", "mp2", "mp3", "mpu", "mpa", "mpga",
		"m4a", "m4p", "m4b", "m4r", "mka", "aac", "amr", "awb",
		"mid", "midi", "wav", "wave", "wma",
		"mmf", "xmf", "mxmf",
		"aif", "aiff", "aifc",
		"ogg", "oga", "ac3", "au", "nrt", "qcp",
		"rmf", "pmr", "cmf", "imy", "emy",
		"ra", "ram", "gsd", "gsm", "it", "jam",
		"kar", "la", "lam", "mod", "my", "pfunk",
		"rmi", "rmm", "rmp", "rng", "s3m", "sid", "snd"
	};
	private static final String [] videoExts = {
		"3gp", "3g2", "3gpp", "3gp2", "3gpp2", "mpg",
		"mpeg", "mp4", "m4v", "mkv", "mk3d", "flv",
		"f4v", "f4p", "f4a", "f4b", "rm", "rv",
		"rmvb", "wmv", "asf", "avi", "mov", "qt",
		"qtc", "afl", "asx", "avs", "dif", "dl",
		"dv", "dvi", "fli", "gl", "isu", "mjpg",
		"movie", "mv", "scm"
	};
	/**
	 * Empty arrays, here and in emptyExts, archiveEmptyExts, checksumEmptyExts and fontEmptyExts,
	 * make nodes that match no extension themselves and only act as parents for the categories
	 * added under them.
	 */
	private static final String [] genericExts = {
		
	};
	private static final String [] textExts = {
		"txt", "nfo", "log", "tsv", "ltx", "lst", "list"
	};
	private static final String [] markupExts = {
		"htm", "html", "htmls", "htt", "xml", "xhtml", "mhtml", "shtml", "css",
		"url", "kmz", "kml", "hta", "acgi"
	};
	private static final String [] codeExts = {
		"bas", "cs", "cpp", "c", "cc", "c++", "cxx", "h", "hh", "hpp",
		"pl", "pm", "cgi", "php", "php3", "php4", "php5", "ph3", "ph4",
		"ph5", "java", "jav", "jsp", "js", "vbs", "vbe", "vb", "asp",
		"aspx", "manifest", "xaml", "csproj", "vbproj", "vsmacros",
		"rb", "rbw", "py", "pyw", "pyc", "pyo", "pyd", "s", "asm",
		"lsp", "pas", "p", "tcl"
	};
	private static final String [] configExts = {
		"ini", "inf", "conf", "config", "cfg", "reg", "prop",
		"properties", "ins", "isp"
	};
	private static final String [] emptyExts = {
		
	};
	private static final String [] ebookExts = {
		"chm", "hlp", "fb2", "epub", "xmdf", "lrs", "lrf",
		"lrx", "cbr", "cbz", "cbt", "cba", "cb7", "lit", "mobi",
		"azw", "djvu", "boo", "book"
	};
	private static final String [] pdfExts = {
		"pdf", "ps", "eps", "epi", "ai", "epsf", "epsi"
	};
	private static final String [] officeExts = {
		"dotx", "dotm", "dot", "doc", "docx", "docm", "odt", "rt", "rtf",
		"rtx", "wpd", "wps", "xls", "xlsx", "xlsm", "csv", "mdb", "ods",
		"xltx", "xltm", "xlt", "dbf", "ppt", "pptx", "pptm", "ppsx", "pps",
		"ppsm", "pwz", "wri"
	};
	private static final String [] archiveExts = {
		"boz", "cab", "lha", "lhz", "lzh", "lhx", "arj", "arc", "ace", "deb",
		"pak", "rpm", "zoo", "lzma", "lzx", "shar", "z"
	};
	private static final String [] tarExts = {
		"tar", "gtar"
	};
	private static final String [] zipExts = {
		"zip", "acd"
	};
	private static final String [] rarExts = {
		"rar"
	};
	private static final String [] gzipExts = {
		"gzip", "gz", "tgz", "taz"
	};
	private static final String [] sevenZipExts = {
		"7z"
	};
	private static final String [] bzip2Exts = {
		"bz2", "bz", "tbz", "tbz2"
	};
	private static final String [] diskImageExts = {
		"iso", "img", "bin", "mdf", "nrg", "cdi", "daa", "dmg", "cdi", "b5i",
		"bwi", "pdi", "uif", "dump"
	};
	private static final String [] archiveEmptyExts = {
		
	};
	private static final String [] appExts = {
		"sis", "sisx", "swf", "app", "msc", "hqx", "pyc"
	};
	private static final String [] androidExts = {
		"apk", "dex", "odex",
	};
	private static final String [] executableExts = {
		"exe", "com", "scr", "msi", "pif"
	};
	private static final String [] javaExts = {
		"jar", "jad", "alx", "cod", "war", "ear", "class"
	};
	private static final String [] libraryExts = {
		"lib", "dll", "ocx", "so", "a", "la", "library", "dylib", "cpl"
	};
	private static final String [] scriptExts = {
		"sh", "rc", "bat", "csh", "ksh", "mst", "cmd", "ws", "wsf",
		"bsh", "el", "hlb", "plx", "rexx", "tcsh", "zsh"
	};
	private static final String [] checksumEmptyExts = {
		
	};
	private static final String [] crcExts = {
		"sfv"
	};
	private static final String [] md5Exts = {
		"md5", "md5sum", "md5sums"
	};
	private static final String [] shaExts = {
		"sha", "sha1", "sha224", "sha256", "sha384", "sha512", "sha1sum", "sha1sums"
	};
	private static final String [] fontEmptyExts = {
		
	};
	private static final String [] fontExts = {
		"ttf", "ttc", "fon", "fnt", "font", "fot", "otf", "pfm", "pfb"
	};
	private static final String [] designExts = {
		"thm", "nth", "utz", "mif", "sdt", "col", "scs"
	};
	private static final String [] databaseExts = {
		"db", "dat", "bak", "bk", "idx", "mdf", "dbf"
	};
	private static final String [] keyExts = {
		"kdb", "kdbx"
	};
	
	/**
	 * Returns a new cache on each call and never touches the ResourceCache singleton, so the
	 * caller decides whether the result is installed.
	 */
	public static final ResourceCache build(final Context context) {
		
		final ResourceCache cache = new ResourceCache(context);
		
		// other is the only node made with insertChild rather than from a keyword list, and it is
		// added last, after every other child of the root.
		Category contact, linkfile, image, audio, video, generic, text,
		  markup, code, config, empty1, ebook, pdf, office, archive, tar,
		  zip, rar, gzip, sevenZip, bzip2, diskImage, empty2, app, android,
		  executable, java, library, script, empty3, crc, md5, sha, empty4,
		  font, design, database, key, other;
		
		// Children are appended in call order, which fixes their order under each parent: contact,
		// linkfile, image, audio and video come first under the root.
		contact  = cache.root.addChildWithKeywords(contactExts);
		linkfile = cache.root.addChildWithKeywords(linkExts);
		image    = cache.root.addChildWithKeywords(imageExts);
		audio    = cache.root.addChildWithKeywords(audioExts);
		video    = cache.root.addChildWithKeywords(videoExts);
		
		// generic holds text and the unnamed group empty1; markup, code and config sit one level
		// deeper under text, while ebook, pdf and office sit under empty1.
		generic  = cache.root.addChildWithKeywords(genericExts);
		text     = generic.addChildWithKeywords(textExts);
		markup   = text.addChildWithKeywords(markupExts);
		code     = text.addChildWithKeywords(codeExts);
		config   = text.addChildWithKeywords(configExts);
		empty1   = generic.addChildWithKeywords(emptyExts);
		ebook    = empty1.addChildWithKeywords(ebookExts);
		pdf      = empty1.addChildWithKeywords(pdfExts);
		office   = empty1.addChildWithKeywords(officeExts);
		
		// Each archive format gets a child of its own so that each can carry its own hot marker
		// below.
		archive  = cache.root.addChildWithKeywords(archiveExts);
		tar      = archive.addChildWithKeywords(tarExts);
		zip      = archive.addChildWithKeywords(zipExts);
		rar      = archive.addChildWithKeywords(rarExts);
		gzip     = archive.addChildWithKeywords(gzipExts);
		sevenZip = archive.addChildWithKeywords(sevenZipExts);
		bzip2    = archive.addChildWithKeywords(bzip2Exts);
		diskImage= archive.addChildWithKeywords(diskImageExts);
		// app sits under empty2, and android, executable and java nest inside app, three levels
		// below the root.
		empty2   = cache.root.addChildWithKeywords(archiveEmptyExts);
		app      = empty2.addChildWithKeywords(appExts);
		android  = app.addChildWithKeywords(androidExts);
		executable=app.addChildWithKeywords(executableExts);
		java     = app.addChildWithKeywords(javaExts);
		library  = empty2.addChildWithKeywords(libraryExts);
		script   = empty2.addChildWithKeywords(scriptExts);
		empty3   = cache.root.addChildWithKeywords(checksumEmptyExts);
		crc      = empty3.addChildWithKeywords(crcExts);
		md5      = empty3.addChildWithKeywords(md5Exts);
		sha      = empty3.addChildWithKeywords(shaExts);
		// key is added under database rather than beside it, so it is a grandchild of empty4.
		empty4   = cache.root.addChildWithKeywords(fontEmptyExts);
		font     = empty4.addChildWithKeywords(fontExts);
		design   = empty4.addChildWithKeywords(designExts);
		database = empty4.addChildWithKeywords(databaseExts);
		key      = database.addChildWithKeywords(keyExts);
		other    = cache.root.insertChild();
		
		// Only these sixteen nodes carry a hot marker for matchesHotType and matchesAnyHotType to
		// look up; grouping nodes, text formats and the generic documents get none.
		contact.setHot(HotCategory.HOT_CONTACT);
		linkfile.setHot(HotCategory.HOT_LINKFILE);
		image.setHot(HotCategory.HOT_IMAGE);
		audio.setHot(HotCategory.HOT_AUDIO);
		video.setHot(HotCategory.HOT_VIDEO);
		tar.setHot(HotCategory.HOT_ARCHIVE_TAR);
		zip.setHot(HotCategory.HOT_ARCHIVE_ZIP);
		rar.setHot(HotCategory.HOT_ARCHIVE_RAR);
		gzip.setHot(HotCategory.HOT_ARCHIVE_GZIP);
		sevenZip.setHot(HotCategory.HOT_ARCHIVE_7ZIP);
		bzip2.setHot(HotCategory.HOT_ARCHIVE_BZIP2);
		diskImage.setHot(HotCategory.HOT_ARCHIVE_ISOIMAGE);
		android.setHot(HotCategory.HOT_ANDROID);
		crc.setHot(HotCategory.HOT_CHECKSUM_CRC);
		md5.setHot(HotCategory.HOT_CHECKSUM_MD5);
		sha.setHot(HotCategory.HOT_CHECKSUM_SHA);
		
		// Pre-incrementing and then negating gives the first node -1, which ResourceCache resolves
		// to slot 0 of its built-in arrays. The drawable call reuses idx without incrementing, so
		// a node's label and icon always share a slot. The 39 nodes take -1 through -39, exactly
		// the length of both resource arrays; a node added without lengthening those arrays would
		// make its setters return false, a result this method does not check.
		int idx = 0;
		
		// Example: contact gets string and drawable index -1, and linkfile then gets -2 for both.
		cache.setStringIndex(contact, -(++idx));
		cache.setDrawableIndex(contact, -(idx));
		
		cache.setStringIndex(linkfile, -(++idx));
		cache.setDrawableIndex(linkfile, -(idx));
		
		cache.setStringIndex(image, -(++idx));
		cache.setDrawableIndex(image, -(idx));
		
		cache.setStringIndex(audio, -(++idx));
		cache.setDrawableIndex(audio, -(idx));
		
		cache.setStringIndex(video, -(++idx));
		cache.setDrawableIndex(video, -(idx));
		
		// Grouping nodes are numbered too, in creation order, so generic takes -6 and text -7.
		cache.setStringIndex(generic, -(++idx));
		cache.setDrawableIndex(generic, -(idx));
		
		cache.setStringIndex(text, -(++idx));
		cache.setDrawableIndex(text, -(idx));
		
		cache.setStringIndex(markup, -(++idx));
		cache.setDrawableIndex(markup, -(idx));
		
		cache.setStringIndex(code, -(++idx));
		cache.setDrawableIndex(code, -(idx));
		
		cache.setStringIndex(config, -(++idx));
		cache.setDrawableIndex(config, -(idx));
		
		cache.setStringIndex(empty1, -(++idx));
		cache.setDrawableIndex(empty1, -(idx));
		
		cache.setStringIndex(ebook, -(++idx));
		cache.setDrawableIndex(ebook, -(idx));
		
		cache.setStringIndex(pdf, -(++idx));
		cache.setDrawableIndex(pdf, -(idx));
		
		cache.setStringIndex(office, -(++idx));
		cache.setDrawableIndex(office, -(idx));
		
		// archive is the fifteenth node and takes -15; its seven children follow as -16 to -22.
		cache.setStringIndex(archive, -(++idx));
		cache.setDrawableIndex(archive, -(idx));
		
		cache.setStringIndex(tar, -(++idx));
		cache.setDrawableIndex(tar, -(idx));
		
		cache.setStringIndex(zip, -(++idx));
		cache.setDrawableIndex(zip, -(idx));
		
		cache.setStringIndex(rar, -(++idx));
		cache.setDrawableIndex(rar, -(idx));
		
		cache.setStringIndex(gzip, -(++idx));
		cache.setDrawableIndex(gzip, -(idx));
		
		cache.setStringIndex(sevenZip, -(++idx));
		cache.setDrawableIndex(sevenZip, -(idx));
		
		cache.setStringIndex(bzip2, -(++idx));
		cache.setDrawableIndex(bzip2, -(idx));
		
		cache.setStringIndex(diskImage, -(++idx));
		cache.setDrawableIndex(diskImage, -(idx));
		
		// empty2 takes -23, app -24 and android -25, so a node's slot does not follow its depth in
		// the tree.
		cache.setStringIndex(empty2, -(++idx));
		cache.setDrawableIndex(empty2, -(idx));
		
		cache.setStringIndex(app, -(++idx));
		cache.setDrawableIndex(app, -(idx));
		
		cache.setStringIndex(android, -(++idx));
		cache.setDrawableIndex(android, -(idx));
		
		cache.setStringIndex(executable, -(++idx));
		cache.setDrawableIndex(executable, -(idx));
		
		cache.setStringIndex(java, -(++idx));
		cache.setDrawableIndex(java, -(idx));
		
		cache.setStringIndex(library, -(++idx));
		cache.setDrawableIndex(library, -(idx));
		
		cache.setStringIndex(script, -(++idx));
		cache.setDrawableIndex(script, -(idx));
		
		cache.setStringIndex(empty3, -(++idx));
		cache.setDrawableIndex(empty3, -(idx));
		
		cache.setStringIndex(crc, -(++idx));
		cache.setDrawableIndex(crc, -(idx));
		
		cache.setStringIndex(md5, -(++idx));
		cache.setDrawableIndex(md5, -(idx));
		
		cache.setStringIndex(sha, -(++idx));
		cache.setDrawableIndex(sha, -(idx));
		
		cache.setStringIndex(empty4, -(++idx));
		cache.setDrawableIndex(empty4, -(idx));
		
		cache.setStringIndex(font, -(++idx));
		cache.setDrawableIndex(font, -(idx));
		
		cache.setStringIndex(design, -(++idx));
		cache.setDrawableIndex(design, -(idx));
		
		cache.setStringIndex(database, -(++idx));
		cache.setDrawableIndex(database, -(idx));
		
		cache.setStringIndex(key, -(++idx));
		cache.setDrawableIndex(key, -(idx));
		
		// other is numbered last with -39, which points at the final entry of each resource array.
		cache.setStringIndex(other, -(++idx));
		cache.setDrawableIndex(other, -(idx));
		
		// Runs once, after every child has been added and numbered, just before the cache is
		// returned.
		cache.root.rebuildIndexes();
		
		return (cache);
	}
}
