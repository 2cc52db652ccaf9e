/*
 * Operations that a library copy performs against one destination, each taking the LibraryModel
 * that names it: checking availability, listing, creating, moving and deleting folders, copying
 * song files and covers, writing a manifest, and finishing. Folders and files are named by
 * strings, while copy sources are local Paths.
 */
package com.talnonex.domain.interfaces;

import com.talnonex.domain.models.LibraryFileModel;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface LibraryTargetInterface {
	Optional<String> unavailable(LibraryModel library);
	/**
	 * Returns one folder's files as a map keyed by string, with each value holding a name and a
	 * size.
	 */
	Map<String, LibraryFileModel> list(LibraryModel library, String folder) throws IOException;
	boolean exists(LibraryModel library, String folder);
	void createFolder(LibraryModel library, String folder) throws IOException;
	/**
	 * The existing folder comes first and the new one second.
	 */
	void moveFolder(LibraryModel library, String from, String to) throws IOException;
	/**
	 * Neither delete method declares IOException, unlike listing, folder creation, moving and
	 * copying.
	 */
	void deleteFolder(LibraryModel library, String folder);
	void deleteFile(LibraryModel library, String folder, String file);
	/**
	 * Declared to throw IOException, so callers must handle a failed space query themselves.
	 */
	long usableSpace(LibraryModel library) throws IOException;
	void copy(LibraryModel library, Path source, String folder, String file) throws IOException;
	void copyCover(LibraryModel library, String folder, Path thumbnail) throws IOException;
	void deleteCover(LibraryModel library, String folder);
	void manifest(LibraryModel library, List<LibraryManifestFileModel> songs);
	void finish(LibraryModel library);
}
