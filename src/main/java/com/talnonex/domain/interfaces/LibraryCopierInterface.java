package com.talnonex.domain.interfaces;

import com.talnonex.domain.enums.LibraryCollectionEnum;
import com.talnonex.domain.models.LibraryCollectionModel;
import com.talnonex.domain.models.LibraryModel;

import java.util.List;
import java.util.Optional;

/**
 * Copier for libraries; it declares no checked exceptions.
 */
public interface LibraryCopierInterface {
	LibraryCollectionModel collection(LibraryCollectionEnum collection, List<LibraryModel> libraries);
	/**
	 * A present value gives a reason the library cannot be used; empty means usable.
	 */
	Optional<String> unavailable(LibraryModel library);
	/**
	 * Takes the library id, unlike start, which takes the full model.
	 */
	boolean busy(String libraryId);
	boolean start(LibraryModel library);
}
