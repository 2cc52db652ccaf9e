/*
 * Builds all repositories on top of two shared storage backends, a disk store set up from the
 * storage config section and an in-memory store, and closes both backends when the context closes.
 * Each repository gets the backend objects by reference, so repositories built with the same
 * backend work against the same store instance. The config context is read only during
 * construction.
 */
package com.talnonex.contexts;

import com.talnonex.app.repositories.AppRepository;
import com.talnonex.app.repositories.AuthRepository;
import com.talnonex.app.repositories.CloudRepository;
import com.talnonex.app.repositories.DiskStorageRepository;
import com.talnonex.app.repositories.DuplicatesRepository;
import com.talnonex.app.repositories.HistoryRepository;
import com.talnonex.app.repositories.LabelSuggestionRepository;
import com.talnonex.app.repositories.LibraryRepository;
import com.talnonex.app.repositories.LocalMusicRepository;
import com.talnonex.app.repositories.MediaToolsRepository;
import com.talnonex.app.repositories.MemoryStorageRepository;
import com.talnonex.app.repositories.PhoneRepository;
import com.talnonex.app.repositories.PlaylistRepository;
import com.talnonex.app.repositories.SettingsRepository;
import com.talnonex.app.repositories.SyncRepository;
import com.talnonex.app.repositories.YouTubeRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of all repositories.
 */
public final class RepositoryContext implements AutoCloseable {

	private final static Logger LOGGER = LoggerFactory.getLogger(RepositoryContext.class);
	private final AppRepository app;
	private final AuthRepository auth;
	private final CloudRepository cloud;
	private final DuplicatesRepository duplicates;
	private final LabelSuggestionRepository labelSuggestion;
	private final HistoryRepository history;
	private final LibraryRepository library;
	private final LocalMusicRepository localMusic;
	/**
	 * One disk store is shared by every repository below; closing it in close affects all of them
	 * at once.
	 */
	private final DiskStorageRepository disk;
	private final MediaToolsRepository mediaTools;
	/**
	 * The memory store is shared only by the repositories that take it: auth, playlist, settings
	 * and sync.
	 */
	private final MemoryStorageRepository memory;
	private final PhoneRepository phone;
	private final PlaylistRepository playlist;
	private final SettingsRepository settings;
	private final SyncRepository sync;
	private final YouTubeRepository youtube;

	public RepositoryContext(ConfigContext configContext) {
		// The two backends must be assigned before any repository, because each repository takes
		// them as constructor arguments; Java rejects reading a final field by simple name before
		// it is assigned, so moving these lines down would not compile.
		this.disk = new DiskStorageRepository(configContext.storage());
		this.memory = new MemoryStorageRepository();
		this.app = new AppRepository(disk);
		// AuthRepository is the first of the four repositories that also take the memory store;
		// the rest receive only disk.
		this.auth = new AuthRepository(disk, memory);
		this.cloud = new CloudRepository(disk);
		this.duplicates = new DuplicatesRepository(disk);
		this.labelSuggestion = new LabelSuggestionRepository(disk);
		this.history = new HistoryRepository(disk);
		this.library = new LibraryRepository(disk);
		this.localMusic = new LocalMusicRepository(disk);
		this.mediaTools = new MediaToolsRepository(disk);
		this.phone = new PhoneRepository(disk);
		this.playlist = new PlaylistRepository(disk, memory);
		this.settings = new SettingsRepository(disk, memory);
		this.sync = new SyncRepository(disk, memory);
		this.youtube = new YouTubeRepository(disk);
		LOGGER.info("Contexto de repositorios cargado");
	}

	public AppRepository app() {
		return app;
	}

	public AuthRepository auth() {
		return auth;
	}

	public CloudRepository cloud() {
		return cloud;
	}

	public LabelSuggestionRepository labelSuggestion() {
		return labelSuggestion;
	}

	public DuplicatesRepository duplicates() {
		return duplicates;
	}

	public HistoryRepository history() {
		return history;
	}

	public LibraryRepository library() {
		return library;
	}

	public LocalMusicRepository localMusic() {
		return localMusic;
	}

	public MediaToolsRepository mediaTools() {
		return mediaTools;
	}

	public PhoneRepository phone() {
		return phone;
	}

	public PlaylistRepository playlist() {
		return playlist;
	}

	public SettingsRepository settings() {
		return settings;
	}

	public SyncRepository sync() {
		return sync;
	}

	public YouTubeRepository youtube() {
		return youtube;
	}

	@Override
	public void close() {
		// Only the two backends are closed here; repositories are not closed one by one, so any
		// repository call made after close reaches stores that are already closed.
		this.disk.close();
		this.memory.close();
	}
}
