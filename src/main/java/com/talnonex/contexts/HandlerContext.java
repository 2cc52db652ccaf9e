/*
 * Builds every endpoint handler from the services exposed by a ServiceContext and keeps them as
 * one fixed set, which the server's router reads through the accessors. The ServiceContext must be
 * fully built before this constructor runs, because each handler takes its services as constructor
 * arguments right away. Handlers are created eagerly, one instance per handler type, and are never
 * replaced.
 */
package com.talnonex.contexts;

import com.talnonex.app.handlers.AppHandler;
import com.talnonex.app.handlers.AuthHandler;
import com.talnonex.app.handlers.CatalogHandler;
import com.talnonex.app.handlers.CloudHandler;
import com.talnonex.app.handlers.DuplicatesHandler;
import com.talnonex.app.handlers.LabelSuggestionHandler;
import com.talnonex.app.handlers.LibraryHandler;
import com.talnonex.app.handlers.LocalMusicHandler;
import com.talnonex.app.handlers.ManualListHandler;
import com.talnonex.app.handlers.MediaToolsHandler;
import com.talnonex.app.handlers.PhoneHandler;
import com.talnonex.app.handlers.PlayerHandler;
import com.talnonex.app.handlers.PlaylistHandler;
import com.talnonex.app.handlers.SettingsHandler;
import com.talnonex.app.handlers.SmartListHandler;
import com.talnonex.app.handlers.SyncHandler;
import com.talnonex.app.handlers.UpdatesHandler;
import com.talnonex.app.handlers.VideoHandler;
import com.talnonex.app.handlers.YouTubeMusicHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of all endpoint handlers of the application.
 */
public class HandlerContext {

	private final static Logger LOGGER = LoggerFactory.getLogger(HandlerContext.class);
	/**
	 * Each field holds the single instance of its handler for the life of this context; none is
	 * created lazily or swapped later.
	 */
	private final AppHandler app;
	private final AuthHandler auth;
	private final CatalogHandler catalog;
	private final CloudHandler cloud;
	private final DuplicatesHandler duplicates;
	private final LibraryHandler library;
	private final LocalMusicHandler localMusic;
	private final MediaToolsHandler mediaTools;
	private final PhoneHandler phone;
	private final PlayerHandler player;
	private final PlaylistHandler playlist;
	private final SettingsHandler settings;
	private final SmartListHandler smartList;
	private final ManualListHandler manualList;
	private final LabelSuggestionHandler labelSuggestion;
	private final SyncHandler sync;
	private final UpdatesHandler updates;
	private final VideoHandler video;
	private final YouTubeMusicHandler youtubeMusic;

	/**
	 * Each handler reads only from serviceContext and never from another handler, so the order of
	 * these assignments has no effect on the result.
	 */
	public HandlerContext(ServiceContext serviceContext) {
		this.app = new AppHandler(serviceContext.app());
		this.auth = new AuthHandler(serviceContext.auth());
		this.catalog = new CatalogHandler(serviceContext.catalog());
		this.cloud = new CloudHandler(serviceContext.cloud());
		this.duplicates = new DuplicatesHandler(serviceContext.duplicates());
		this.library = new LibraryHandler(serviceContext.library());
		// LocalMusicHandler is the one handler here that takes three services (local music, local
		// identity and local tag); the tag and identity services must therefore be reachable
		// through serviceContext as well.
		this.localMusic = new LocalMusicHandler(serviceContext.localMusic(), serviceContext.localIdentity(), serviceContext.localTag());
		this.mediaTools = new MediaToolsHandler(serviceContext.mediaTools());
		this.phone = new PhoneHandler(serviceContext.phone());
		this.player = new PlayerHandler(serviceContext.player());
		this.playlist = new PlaylistHandler(serviceContext.playlist());
		this.settings = new SettingsHandler(serviceContext.settings());
		// SmartListHandler needs both the smart list service and the draft service, so changes to
		// either service signature affect this line.
		this.smartList = new SmartListHandler(serviceContext.smartList(), serviceContext.smartListDraft());
		this.manualList = new ManualListHandler(serviceContext.manualList());
		this.labelSuggestion = new LabelSuggestionHandler(serviceContext.labelSuggestion());
		this.sync = new SyncHandler(serviceContext.sync());
		this.updates = new UpdatesHandler(serviceContext.updates());
		this.video = new VideoHandler(serviceContext.video());
		this.youtubeMusic = new YouTubeMusicHandler(serviceContext.youtubeMusic());
		// Logged only after every handler constructor has returned, so the message marks a fully
		// built context; an exception in any handler stops construction before this point.
		LOGGER.info("Contexto de handlers cargado");
	}

	/**
	 * Like every accessor below, this returns the instance built in the constructor, so repeated
	 * calls give the same object.
	 */
	public AppHandler app() {
		return app;
	}

	public AuthHandler auth() {
		return auth;
	}

	public CatalogHandler catalog() {
		return catalog;
	}

	public CloudHandler cloud() {
		return cloud;
	}

	public DuplicatesHandler duplicates() {
		return duplicates;
	}

	public LibraryHandler library() {
		return library;
	}

	public LocalMusicHandler localMusic() {
		return localMusic;
	}

	public MediaToolsHandler mediaTools() {
		return mediaTools;
	}

	public PhoneHandler phone() {
		return phone;
	}

	public PlayerHandler player() {
		return player;
	}

	public PlaylistHandler playlist() {
		return playlist;
	}

	public SettingsHandler settings() {
		return settings;
	}

	public LabelSuggestionHandler labelSuggestion() {
		return labelSuggestion;
	}

	public ManualListHandler manualList() {
		return manualList;
	}

	public SmartListHandler smartList() {
		return smartList;
	}

	public SyncHandler sync() {
		return sync;
	}

	public VideoHandler video() {
		return video;
	}

	public UpdatesHandler updates() {
		return updates;
	}

	public YouTubeMusicHandler youtubeMusic() {
		return youtubeMusic;
	}
}
