package com.soltabex.proto;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Keeps the files whose name ends with the given extension, such as ".proto" or ".desc".
 */
public class FileExtFilter implements FilenameFilter {

	private String ext;

	public FileExtFilter(String ext) {
		this.ext = ext;
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(ext);
	}
}
