/*
 * Exposes the paired phone as a library and mirror target by translating each interface call into
 * a PhoneApiService request. Every request first resolves a fresh connection through
 * PhoneService.connection, which may pick up and store a new address. It also sends the library's
 * collection id as the kind. Copies turn NetworkException into LibraryDisconnectedException.
 * Deletes, cover deletion, empty-folder cleanup, the manifest and the media scan only log a
 * BusinessException. Listing, existence checks, folder creation and moves, and usable space let
 * errors propagate.
 */
package com.talnonex.app.services;

import com.talnonex.app.services.external.PhoneApiService;
import com.talnonex.domain.dtos.PhoneFileDto;
import com.talnonex.domain.interfaces.LibraryTargetInterface;
import com.talnonex.domain.interfaces.MirrorTargetInterface;
import com.talnonex.domain.models.LibraryFileModel;
import com.talnonex.domain.models.LibraryManifestFileModel;
import com.talnonex.domain.models.LibraryModel;
import com.talnonex.domain.models.MirrorFileModel;
import com.talnonex.domain.models.PhoneConnectionModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.LibraryDisconnectedException;
import com.talnonex.infra.exceptions.NetworkException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Destino de biblioteca y de espejo en el teléfono emparejado: sus archivos, portadas, espacio libre y escaneo multimedia
 * se gestionan a través de la API del teléfono.
 */
public class PhoneTargetService implements LibraryTargetInterface, MirrorTargetInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(PhoneTargetService.class);

	private final PhoneService phoneService;

	private final PhoneApiService phoneApiService;

	private final PhoneCatalogService phoneCatalogService;

	public PhoneTargetService(final PhoneService phoneService, final PhoneApiService phoneApiService,
			final PhoneCatalogService phoneCatalogService) {
		this.phoneService = phoneService;
		this.phoneApiService = phoneApiService;
		this.phoneCatalogService = phoneCatalogService;
	}

	/** Nombre del teléfono destino, null si ya no está emparejado. */
	public String phoneName(final LibraryModel library) {
		// Returns null rather than an empty Optional when the pairing no longer exists.
		return phoneService.name(library.phone()).orElse(null);
	}

	/** Ver {@link LibraryTargetInterface#unavailable}. */
	@Override
	public Optional<String> unavailable(final LibraryModel library) {
		// The reason covers a missing pairing, a phone not found on the network, a rejected token,
		// a missing files-access grant, or any other business error message.
		return phoneService.unavailable(library.phone());
	}

	/** Ver {@link LibraryTargetInterface#list}. */
	@Override
	public Map<String, LibraryFileModel> list(final LibraryModel library, final String folder) {
		// Keys are lowercased with Locale.ROOT while values keep the original path. For example,
		// "Rock/A.mp3" is stored under "rock/a.mp3". Two phone paths that differ only in case
		// collapse into the one listed last.
		final Map<String, LibraryFileModel> files = new HashMap<>();
		// Lists only the given folder, not its subfolders.
		for (final var file : files(library, folder, false)) {
			files.put(file.path().toLowerCase(Locale.ROOT), new LibraryFileModel(file.path(), file.size()));
		}
		return files;
	}

	@Override
	public Map<String, MirrorFileModel> list(final LibraryModel library) {
		final Map<String, MirrorFileModel> files = new HashMap<>();
		// A null folder with recursive listing covers the whole library tree for mirroring.
		for (final var file : files(library, null, true)) {
			files.put(file.path().toLowerCase(Locale.ROOT), new MirrorFileModel(file.path(), file.size()));
		}
		return files;
	}

	@Override
	public boolean exists(final LibraryModel library, final String folder) {
		// Uses only the exists flag of a non-recursive listing.
		return phoneApiService.list(connection(library), kind(library), folder, false).exists();
	}

	@Override
	public void createFolder(final LibraryModel library, final String folder) {
		// An empty folder name makes no call to the phone.
		if (folder.isEmpty()) {
			return;
		}

		phoneApiService.createFolder(connection(library), kind(library), folder);
	}

	@Override
	public void moveFolder(final LibraryModel library, final String from, final String to) {
		// Any failure propagates to the caller.
		phoneApiService.moveFolder(connection(library), kind(library), from, to);
	}

	/** Ver {@link LibraryTargetInterface#deleteFolder}. */
	@Override
	public void deleteFolder(final LibraryModel library, final String folder) {
		delete(library, folder);
	}

	/** Ver {@link LibraryTargetInterface#deleteFile}. */
	@Override
	public void deleteFile(final LibraryModel library, final String folder, final String name) {
		// Folder and name are joined with a slash; for example, "Rock" and "a.mp3" become
		// "Rock/a.mp3".
		delete(library, "%s/%s".formatted(folder, name));
	}

	@Override
	public void deleteFile(final LibraryModel library, final String path) {
		delete(library, path);
	}

	/** Ver {@link LibraryTargetInterface#deleteEmptyFolders}. */
	@Override
	public void deleteEmptyFolders(final LibraryModel library) {
		try {
			// A failure is only logged, so the caller carries on.
			phoneApiService.deleteEmptyFolders(connection(library), kind(library));
		} catch (final BusinessException e) {
			LOGGER.warn("No se pudieron borrar las carpetas vacías de la biblioteca <{}> en su teléfono", library.name(), e);
		}
	}

	/** Ver {@link LibraryTargetInterface#usableSpace}. */
	@Override
	public long usableSpace(final LibraryModel library) {
		// Each query costs a full status request to the phone.
		return phoneApiService.status(connection(library)).usableSpace();
	}

	/** Ver {@link LibraryTargetInterface#copy}. */
	@Override
	public void copy(final LibraryModel library, final Path source, final String folder, final String name) throws IOException {
		copy(library, source, "%s/%s".formatted(folder, name));
	}

	@Override
	public void copy(final LibraryModel library, final Path source, final String path) throws IOException {
		try {
			// Only NetworkException is translated; other failures from the write propagate
			// unchanged.
			phoneApiService.write(connection(library), kind(library), path, source);
		} catch (final NetworkException e) {
			LOGGER.warn("No se pudo copiar <{}> en el teléfono de la biblioteca <{}>", path, library.name(), e);
			// The network error is logged here with its stack trace. The new exception carries
			// only its message.
			throw new LibraryDisconnectedException("el teléfono de <%s> dejó de responder mientras se copiaba <%s>, la copia se reanuda cuando responda de nuevo: %s"
					.formatted(library.name(), path, e.getMessage()));
		}
	}

	/** Ver {@link LibraryTargetInterface#copyCover}. */
	@Override
	public void copyCover(final LibraryModel library, final String folder, final Path source) throws IOException {
		try {
			// Same translation as copy, but without logging the network error.
			phoneApiService.writeCover(connection(library), kind(library), folder, source);
		} catch (final NetworkException e) {
			throw new LibraryDisconnectedException("el teléfono de <%s> dejó de responder mientras se copiaba la portada de <%s>, la copia se reanuda cuando responda de nuevo: %s"
					.formatted(library.name(), folder, e.getMessage()));
		}
	}

	/** Ver {@link LibraryTargetInterface#deleteCover}. */
	@Override
	public void deleteCover(final LibraryModel library, final String folder) {
		try {
			phoneApiService.deleteCover(connection(library), kind(library), folder);
			// Logged only after the phone accepted the deletion.
			LOGGER.info("Borrada la portada de <{}> de la biblioteca <{}> en su teléfono", folder, library.name());
		} catch (final BusinessException e) {
			LOGGER.warn("No se pudo borrar la portada de <{}> de la biblioteca <{}> en su teléfono", folder, library.name(), e);
		}
	}

	/** Ver {@link LibraryTargetInterface#manifest}. */
	@Override
	public void manifest(final LibraryModel library, final List<LibraryManifestFileModel> files) {
		try {
			phoneApiService.manifest(connection(library), kind(library), files);
			// Logs the number of files actually sent.
			LOGGER.info("Manifiesto de la biblioteca <{}> enviado a su teléfono con <{}> archivos", library.name(), files.size());
		} catch (final BusinessException e) {
			LOGGER.warn("El teléfono de la biblioteca <{}> rechazó su manifiesto, sus listas aún no encuentran los archivos nuevos", library.name(), e);
		}

		/* El catálogo se comparte aunque el teléfono haya rechazado el manifiesto. */
		phoneCatalogService.share(library.phone());
	}

	/** Ver {@link LibraryTargetInterface#finish}. */
	@Override
	public void finish(final LibraryModel library) {
		try {
			// Asks the phone to scan the library's kind once the transfer ends.
			phoneApiService.scan(connection(library), kind(library));
			LOGGER.info("Escaneo multimedia de la biblioteca <{}> pedido a su teléfono", library.name());
		} catch (final BusinessException e) {
			/* Un escaneo rechazado solo se registra, no interrumpe el volcado. */
			LOGGER.warn("El teléfono de la biblioteca <{}> rechazó un escaneo multimedia, su reproductor lista los archivos nuevos en su siguiente escaneo", library.name(), e);
		}
	}

	private List<PhoneFileDto> files(final LibraryModel library, final String folder, final boolean recursive) {
		// Both list overloads use this; only the files of the listing are kept.
		return phoneApiService.list(connection(library), kind(library), folder, recursive).files();
	}

	/** Borra una ruta del teléfono; si falla, solo lo registra. */
	private void delete(final LibraryModel library, final String path) {
		try {
			// Shared by folder and file deletion, which the phone API treats the same way.
			phoneApiService.delete(connection(library), kind(library), path);
			LOGGER.info("Borrado <{}> de la biblioteca <{}> en su teléfono", path, library.name());
		} catch (final BusinessException e) {
			LOGGER.warn("No se pudo borrar <{}> de la biblioteca <{}> en su teléfono", path, library.name(), e);
		}
	}

	/** Conexión vigente con el teléfono de la biblioteca. */
	private PhoneConnectionModel connection(final LibraryModel library) {
		// Resolved again on every call, so a changed address is picked up between steps of one
		// transfer.
		return phoneService.connection(library.phone());
	}

	/** La colección de la biblioteca viaja como tipo al teléfono. */
	private String kind(final LibraryModel library) {
		// The collection id, not the library's own id, selects the storage area on the phone.
		return library.collection().id();
	}

}
