/*
 * Destination operations for mirroring, each taking the target LibraryModel: listing files as a
 * map of MirrorFileModel, creating folders, copying and deleting files by path, pruning empty
 * folders, checking space, writing a manifest and finishing.
 */
package com.talnonex.domain.interfaces;

import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.MirrorFileModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface MirrorTargetInterface {
	Optional<String> unavailable(LibraryModel target);
	Map<String, MirrorFileModel> list(LibraryModel target) throws IOException;
	void createFolder(LibraryModel target, String folder) throws IOException;
	/**
	 * Files are named here by a single path string, unlike LibraryTargetInterface, which takes
	 * folder and file separately.
	 */
	void deleteFile(LibraryModel target, String path);
	void deleteEmptyFolders(LibraryModel target);
	long usableSpace(LibraryModel target) throws IOException;
	void copy(LibraryModel target, Path source, String path) throws IOException;
	void manifest(LibraryModel target, List<LibraryManifestFileModel> songs);
	void finish(LibraryModel target);

}
