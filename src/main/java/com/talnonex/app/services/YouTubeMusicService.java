/*
 * Makes changes to YouTube Music playlists using a saved browser-session cookie, and checks each
 * change by reading the playlist data back through playlistService. Each method that changes
 * playlists locks on playlistService for its whole read, write and check sequence, so other code
 * holding that lock cannot interleave. The write goes through youTubeMusicApiService. A session
 * failure is rethrown unchanged. Any other BusinessException triggers a refresh and is wrapped in
 * a GoogleApiException. After a write, a fresh read is compared with the expected result. The
 * session methods store or remove the cookie in the repository and ask cloudService to sync.
 */
package com.talnonex.app.services;

import com.talnonex.app.repositories.YouTubeRepository;
import com.talnonex.app.services.external.YouTubeMusicApiService;
import com.talnonex.domain.dtos.SaveYouTubeMusicSessionDto;
import com.talnonex.domain.enums.ErrorCodeEnum;
import com.talnonex.domain.models.PlaylistItemModel;
import com.talnonex.domain.models.PlaylistModel;
import com.talnonex.domain.models.PlaylistWithListModel;
import com.talnonex.domain.models.YouTubeMusicAccountModel;
import com.talnonex.domain.models.YouTubeMusicPlaylistItemModel;
import com.talnonex.domain.models.YouTubeMusicSessionModel;
import com.talnonex.domain.models.YouTubeMusicSessionStatusModel;
import com.talnonex.infra.exceptions.BusinessException;
import com.talnonex.infra.exceptions.GoogleApiException;
import com.talnonex.infra.exceptions.InvalidRequestParameterException;
import com.talnonex.infra.exceptions.NotFoundException;
import com.talnonex.infra.exceptions.PlaylistMoveIncompleteException;
import com.talnonex.infra.exceptions.YouTubeMusicSessionException;
import com.talnonex.infra.exceptions.YouTubeMusicUnavailableException;
import com.talnonex.utils.YouTubeMusicUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state is the injected collaborators; the shared lock object is the playlistService
 * instance, not this service.
 */
public class YouTubeMusicService {
	private static final Logger LOGGER = LoggerFactory.getLogger(YouTubeMusicService.class);

	private final YouTubeRepository repository;
	private final YouTubeMusicApiService youTubeMusicApiService;
	private final PlaylistService playlistService;
	/**
	 * syncService, youTubeLibraryService and duplicatesService are used only by requireIdle, to
	 * block deletes and metadata updates while one of their jobs runs.
	 */
	private final SyncService syncService;
	private final YouTubeLibraryService youTubeLibraryService;
	private final DuplicatesService duplicatesService;
	private final CloudService cloudService;

	public YouTubeMusicService(YouTubeRepository repository,
			YouTubeMusicApiService youTubeMusicApiService,
			PlaylistService playlistService,
			SyncService syncService,
			YouTubeLibraryService youTubeLibraryService,
			DuplicatesService duplicatesService,
			CloudService cloudService) {
		this.repository = repository;
		this.youTubeMusicApiService = youTubeMusicApiService;
		this.playlistService = playlistService;
		this.syncService = syncService;
		this.youTubeLibraryService = youTubeLibraryService;
		this.duplicatesService = duplicatesService;
		this.cloudService = cloudService;
	}

	/**
	 * Acts as an optimistic check: the caller's title and itemCount must match the freshly
	 * refreshed playlist. For example, passing 10 items when YouTube now reports 11 fails with
	 * RESOURCE_UPDATE_CONFLICT before anything is deleted.
	 */
	public void deletePlaylist(String playlistId, String title, int itemCount) {
		synchronized (playlistService) {
			// Runs before the cookie is read, so a background job blocks the delete even when no
			// session is saved.
			requireIdle();
			String cookie = cookie();
			// Uses refreshPlaylists rather than a cached list, so the comparison below sees
			// current remote data; an unknown id gives NotFoundException.
			PlaylistModel playlist = playlistService.refreshPlaylists().stream()
					.filter(current -> current.id().equals(playlistId))
					.findFirst()
					.orElseThrow(NotFoundException::new);
			if (!playlist.title().equals(title) || playlist.itemCount() != itemCount) {
				throw new BusinessException(
						"La playlist cambió; revisa su nombre y su número de ítems antes de borrarla",
						ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
			}
			try {
				youTubeMusicApiService.deletePlaylist(cookie, playlist.id());
			} catch (YouTubeMusicSessionException ex) {
				throw ex;
			} catch (BusinessException ex) {
				// The outcome of the delete is unknown, so the local list is refreshed; a failed
				// refresh is attached as suppressed, keeping the API failure as the primary cause.
				try {
					playlistService.refreshPlaylists();
				} catch (BusinessException reconcileFailure) {
					ex.addSuppressed(reconcileFailure);
				}
				throw new GoogleApiException(
						"El borrado de la playlist no se confirmó; refresca la lista y revísala antes de intentarlo de nuevo",
						ex);
			}
			List<PlaylistModel> refreshed;
			// This is kept separate from the catch above because here the delete was already
			// accepted, and only the check failed.
			try {
				refreshed = playlistService.refreshPlaylists();
			} catch (BusinessException ex) {
				throw new GoogleApiException(
						"El borrado de la playlist se aceptó pero no se pudo verificar; refresca la lista y revísala antes de intentarlo de nuevo",
						ex);
			}
			// Matching by id, not title, ensures that a different playlist with the same name does
			// not count as a failed delete.
			if (refreshed.stream().anyMatch(current -> current.id().equals(playlistId))) {
				throw new GoogleApiException(
						"YouTube todavía reporta la playlist después del borrado; refresca y revísala antes de intentarlo de nuevo");
			}
			LOGGER.info("Playlist <{}> borrada a través de YouTube Music", playlist.title());
		}
	}

	public YouTubeMusicSessionStatusModel session() {
		// With no stored session, this reports an unsaved status with an empty cookie-name list
		// and no account or problem.
		return repository.readMusicSession()
				.map(this::status)
				.orElse(new YouTubeMusicSessionStatusModel(false, null, List.of(), null, null));
	}

	public YouTubeMusicSessionStatusModel saveSession(SaveYouTubeMusicSessionDto dto) {
		// The account lookup runs first and doubles as cookie validation; if it throws, nothing is
		// saved or synced.
		YouTubeMusicAccountModel account = youTubeMusicApiService.account(dto.cookie());
		YouTubeMusicSessionModel session = new YouTubeMusicSessionModel(dto.cookie(), System.currentTimeMillis());
		repository.saveMusicSession(session);
		// Each change to the stored session asks cloudService to sync, both here and in
		// deleteSession.
		cloudService.requestSync();
		LOGGER.info("Sesión de YouTube Music de <{}> guardada", account.name());
		return status(session, account, null);
	}

	public void deleteSession() {
		repository.removeMusicSession();
		cloudService.requestSync();
		LOGGER.info("Sesión de YouTube Music borrada");
	}

	public PlaylistWithListModel addItems(String playlistId, List<String> videoIds) {
		synchronized (playlistService) {
			// Items are added with no read-back check; the returned model is whatever the refresh
			// reports afterwards.
			PlaylistModel playlist = playlistService.genre(playlistId);
			youTubeMusicApiService.addPlaylistItems(cookie(), playlist.id(), videoIds);
			LOGGER.info("<{}> videos añadidos a la playlist <{}> a través de YouTube Music",
					videoIds.size(), playlist.title());
			return playlistService.refresh(playlist.id());
		}
	}

	/**
	 * The order is add to target, confirm, then remove from source. A failure before the add
	 * leaves both playlists unchanged. Any failure after it throws
	 * PlaylistMoveIncompleteException, because the video may now be in both playlists.
	 */
	public void moveItem(String sourceId, String itemId, String targetId) {
		synchronized (playlistService) {
			PlaylistModel source = playlistService.genre(sourceId);
			PlaylistModel target = playlistService.genre(targetId);
			// The check compares resolved ids, so two different request ids that lead to one
			// playlist are also rejected.
			if (source.id().equals(target.id())) {
				throw new InvalidRequestParameterException("targetPlaylistId");
			}
			String cookie = cookie();
			PlaylistWithListModel current = playlistService.refresh(source.id());
			// The item comes from the official listing of the refreshed source; its videoId is
			// what gets added to the target.
			PlaylistItemModel item = current.items().stream()
					.filter(candidate -> candidate.id().equals(itemId))
					.findFirst()
					.orElseThrow(NotFoundException::new);
			// Make sure the source entry can be matched before anything is written to the target
			YouTubeMusicUtils.matchPlaylistItem(
					current.items(),
					itemId,
					youTubeMusicApiService.listPlaylistItems(cookie, source.id())).orElseThrow(() -> new GoogleApiException(
							"El ítem de la playlist no se pudo emparejar con seguridad; refresca e inténtalo de nuevo"));

			try {
				youTubeMusicApiService.addPlaylistItems(cookie, target.id(), List.of(item.videoId()));
			} catch (YouTubeMusicSessionException ex) {
				throw ex;
			} catch (BusinessException ex) {
				// Only the target is refreshed here, since the source has not been touched yet.
				try {
					playlistService.refresh(target.id());
				} catch (BusinessException reconcileFailure) {
					ex.addSuppressed(reconcileFailure);
				}
				throw new GoogleApiException(
						"La adición no se confirmó; el origen no se cambió. Revisa el destino antes de intentarlo de nuevo",
						ex);
			}
			// From here on, the add has gone through, so every failure, even a session one,
			// becomes PlaylistMoveIncompleteException naming the item and both playlists.
			try {
				PlaylistWithListModel destination = playlistService.refresh(target.id());
				// Presence is checked by videoId because the target's entry gets its own item id.
				if (destination.items().stream().noneMatch(candidate -> item.videoId().equals(candidate.videoId()))) {
					throw new GoogleApiException("La playlist de destino no contiene el video");
				}
				// The private source listing is fetched again here, so the removal uses entries
				// read after the add rather than the earlier snapshot.
				YouTubeMusicPlaylistItemModel privateItem = YouTubeMusicUtils.matchPlaylistItem(
						current.items(),
						itemId,
						youTubeMusicApiService.listPlaylistItems(cookie, source.id())).orElseThrow(() -> new GoogleApiException(
								"La entrada de origen no se pudo emparejar con seguridad"));
				youTubeMusicApiService.removePlaylistItems(cookie, source.id(), List.of(privateItem));
				PlaylistWithListModel refreshed = playlistService.refresh(source.id());
				// Success requires the original item id to be gone from the refreshed source.
				if (refreshed.items().stream().anyMatch(candidate -> candidate.id().equals(itemId))) {
					throw new GoogleApiException("YouTube todavía reporta la entrada de origen");
				}
			} catch (YouTubeMusicSessionException ex) {
				throw new PlaylistMoveIncompleteException(item.title(), source.title(), target.title(), ex);
			} catch (BusinessException ex) {
				try {
					// Refreshes the source, the playlist whose state is uncertain after a failed
					// removal or check.
					playlistService.refresh(source.id());
				} catch (BusinessException reconcileFailure) {
					ex.addSuppressed(reconcileFailure);
				}
				throw new PlaylistMoveIncompleteException(item.title(), source.title(), target.title(), ex);
			}
			LOGGER.info("Video <{}> movido de <{}> a <{}> a través de YouTube Music",
					item.videoId(), source.title(), target.title());
		}
	}

	public PlaylistWithListModel removeItem(String playlistId, String itemId) {
		// This delegates to the batch path, so a single removal gets the same matching and checks.
		return removeItems(playlistId, List.of(itemId));
	}

	public PlaylistWithListModel removeItems(String playlistId, List<String> itemIds) {
		synchronized (playlistService) {
			PlaylistModel playlist = playlistService.genre(playlistId);
			String cookie = cookie();
			PlaylistWithListModel current = playlistService.refresh(playlist.id());
			List<YouTubeMusicPlaylistItemModel> musicItems = youTubeMusicApiService.listPlaylistItems(cookie, playlist.id());
			// Every id is matched before any removal is sent, so one unmatched id aborts with
			// GoogleApiException and nothing is removed.
			List<YouTubeMusicPlaylistItemModel> items = itemIds.stream()
					.map(itemId -> match(current, itemId, musicItems))
					.toList();
			try {
				youTubeMusicApiService.removePlaylistItems(cookie, playlist.id(), items);
			} catch (YouTubeMusicSessionException ex) {
				throw ex;
			} catch (BusinessException ex) {
				reconcile(playlist.id(), ex);
				throw new GoogleApiException(
						"La eliminación no se confirmó; refresca la playlist y revísala antes de intentarlo de nuevo",
						ex);
			}
			PlaylistWithListModel refreshed;
			try {
				refreshed = playlistService.refresh(playlist.id());
			} catch (BusinessException ex) {
				throw new GoogleApiException(
						"La eliminación se aceptó pero no se pudo verificar; refresca la playlist y revísala antes de intentarlo de nuevo",
						ex);
			}
			// Any requested id still listed fails the call, even if the others were removed.
			if (refreshed.items().stream().anyMatch(candidate -> itemIds.contains(candidate.id()))) {
				throw new GoogleApiException(
						"YouTube todavía reporta el ítem de la playlist después de quitarlo; refresca y revísala antes de intentarlo de nuevo");
			}
			return refreshed;
		}
	}

	public PlaylistWithListModel reorderItem(String playlistId, String itemId, String beforeItemId) {
		// This is rejected before taking the lock, since placing an item before itself has no
		// meaning.
		if (itemId.equals(beforeItemId)) {
			throw new InvalidRequestParameterException("beforeItemId");
		}
		synchronized (playlistService) {
			PlaylistModel playlist = playlistService.genre(playlistId);
			String cookie = cookie();
			PlaylistWithListModel current = playlistService.refresh(playlist.id());
			List<YouTubeMusicPlaylistItemModel> musicItems = youTubeMusicApiService.listPlaylistItems(cookie, playlist.id());
			YouTubeMusicPlaylistItemModel item = match(current, itemId, musicItems);
			// Without a target position the last entry is still matched so both lists are checked to the end
			YouTubeMusicPlaylistItemModel anchor = match(current,
					beforeItemId != null ? beforeItemId : current.items().getLast().id(),
					musicItems);
			// expected holds the full video-id order after the move, and it is compared with the
			// current order before writing and with the refreshed order after.
			List<String> expected = YouTubeMusicUtils.videoIdsAfterMove(current.items(), itemId, beforeItemId);
			// If the move would not change the order, the current playlist is returned with no API
			// call.
			if (expected.equals(current.items().stream().map(PlaylistItemModel::videoId).toList())) {
				return current;
			}
			try {
				youTubeMusicApiService.movePlaylistItem(cookie, playlist.id(), item, beforeItemId != null ? anchor : null);
			} catch (YouTubeMusicSessionException ex) {
				throw ex;
			} catch (BusinessException ex) {
				reconcile(playlist.id(), ex);
				throw new GoogleApiException(
						"La nueva posición no se confirmó; refresca la playlist y revísala antes de intentarlo de nuevo",
						ex);
			}
			PlaylistWithListModel refreshed;
			try {
				refreshed = playlistService.refresh(playlist.id());
			} catch (BusinessException ex) {
				throw new GoogleApiException(
						"La nueva posición se aceptó pero no se pudo verificar; refresca la playlist y revísala antes de intentarlo de nuevo",
						ex);
			}
			// The whole sequence must match, so a move to the wrong position is caught even when
			// the item itself is present.
			if (!expected.equals(refreshed.items().stream().map(PlaylistItemModel::videoId).toList())) {
				throw new GoogleApiException(
						"YouTube reporta otro orden después del movimiento; refresca y revisa la playlist antes de intentarlo de nuevo");
			}
			LOGGER.info("Ítem <{}> de la playlist <{}> movido a través de YouTube Music", itemId, playlist.title());
			return refreshed;
		}
	}

	/**
	 * currentTitle and currentDescription are the values the caller last saw; title and
	 * description are the new ones.
	 */
	public PlaylistModel updatePlaylist(String playlistId, String currentTitle, String currentDescription, String title,
			String description) {
		synchronized (playlistService) {
			requireIdle();
			String cookie = cookie();
			PlaylistModel playlist = playlistService.refreshPlaylists().stream()
					.filter(current -> current.id().equals(playlistId))
					.findFirst()
					.orElseThrow(NotFoundException::new);
			// sameText is used for every comparison, both the conflict check here and the
			// read-back check below.
			if (!YouTubeMusicUtils.sameText(playlist.title(), currentTitle)
					|| !YouTubeMusicUtils.sameText(playlist.description(), currentDescription)) {
				throw new BusinessException(
						"La playlist cambió; revisa su título y su descripción antes de guardar",
						ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
			}
			boolean titleChanged = !YouTubeMusicUtils.sameText(playlist.title(), title);
			boolean descriptionChanged = !YouTubeMusicUtils.sameText(playlist.description(), description);
			// Nothing is written when the new values equal the stored ones, and the playlist as
			// already read is returned.
			if (!titleChanged && !descriptionChanged) {
				return playlist;
			}
			try {
				// Only changed fields are sent; an unchanged field goes as null.
				youTubeMusicApiService.updatePlaylist(cookie, playlist.id(),
						titleChanged ? title : null,
						descriptionChanged ? description : null);
			} catch (YouTubeMusicSessionException ex) {
				throw ex;
			} catch (BusinessException ex) {
				reconcileList(ex);
				throw new GoogleApiException(
						"El cambio no se confirmó; refresca la lista y revisa la playlist antes de intentarlo de nuevo",
						ex);
			}
			PlaylistModel updated = readBack(playlist.id());
			// Both fields are checked against the requested values, including the one that was not
			// sent.
			if (!YouTubeMusicUtils.sameText(updated.title(), title)
					|| !YouTubeMusicUtils.sameText(updated.description(), description)) {
				throw new GoogleApiException(
						"YouTube reporta otros valores después del cambio; refresca y revisa la playlist antes de intentarlo de nuevo");
			}
			LOGGER.info("Playlist <{}> actualizada a través de YouTube Music como <{}>", playlist.title(), updated.title());
			return updated;
		}
	}

	/**
	 * Unlike delete and update, this does not call requireIdle.
	 */
	public PlaylistModel createPlaylist(String title, String description, String privacy) {
		synchronized (playlistService) {
			String cookie = cookie();
			String id;
			try {
				id = youTubeMusicApiService.createPlaylist(cookie, title, description, privacy);
			} catch (YouTubeMusicSessionException ex) {
				throw ex;
			} catch (BusinessException ex) {
				reconcileList(ex);
				throw new GoogleApiException(
						"La creación no se confirmó; refresca la lista y revísala antes de intentarlo de nuevo",
						ex);
			}
			// The id returned by the API must appear in a fresh list; otherwise the create is
			// reported as unverified.
			PlaylistModel created = readBack(id);
			LOGGER.info("Playlist <{}> creada a través de YouTube Music", created.title());
			return created;
		}
	}

	/**
	 * This throws a conflict if any of the three background jobs reports it is running.
	 */
	private void requireIdle() {
		if (syncService.running() || youTubeLibraryService.running() || duplicatesService.running()) {
			throw new BusinessException(
					"Hay una sincronización, una actualización de un espejo de las canciones o un análisis de duplicados en curso",
					ErrorCodeEnum.RESOURCE_UPDATE_CONFLICT);
		}
	}

	/**
	 * Failure here has two forms: the refresh itself fails, or it succeeds but the id is missing.
	 * Both throw GoogleApiException.
	 */
	private PlaylistModel readBack(String playlistId) {
		List<PlaylistModel> playlists;
		try {
			playlists = playlistService.refreshPlaylists();
		} catch (BusinessException ex) {
			throw new GoogleApiException(
					"La escritura se aceptó pero no se pudo verificar; refresca la lista y revísala antes de intentarlo de nuevo",
					ex);
		}
		return playlists.stream()
				.filter(current -> current.id().equals(playlistId))
				.findFirst()
				.orElseThrow(() -> new GoogleApiException(
						"YouTube aún no reporta la playlist después de la escritura; refresca la lista y revísala antes de intentarlo de nuevo"));
	}

	/**
	 * This is a best-effort list refresh after a failed write; its own failure is attached to the
	 * original exception, never thrown.
	 */
	private void reconcileList(BusinessException failure) {
		try {
			playlistService.refreshPlaylists();
		} catch (BusinessException reconcileFailure) {
			failure.addSuppressed(reconcileFailure);
		}
	}

	private YouTubeMusicPlaylistItemModel match(PlaylistWithListModel playlist, String itemId,
			List<YouTubeMusicPlaylistItemModel> musicItems) {
		// A non-negative result means the official and private listings differ from that index
		// onward. The difference is only logged, and matching is still attempted.
		int difference = YouTubeMusicUtils.firstDifference(playlist.items(), musicItems);
		if (difference >= 0) {
			LOGGER.warn(
					"Las listas oficial y privada de la playlist <{}>, de {} y {} entradas, difieren desde la posición {}: <{}> y <{}>",
					playlist.playlist().title(),
					playlist.items().size(),
					musicItems.size(),
					difference,
					difference < playlist.items().size() ? playlist.items().get(difference).videoId() : null,
					difference < musicItems.size() ? musicItems.get(difference).videoId() : null);
		}
		return YouTubeMusicUtils.matchPlaylistItem(playlist.items(), itemId, musicItems).orElseThrow(() -> new GoogleApiException(
				"El ítem de la playlist no se pudo emparejar con seguridad; refresca e inténtalo de nuevo"));
	}

	/**
	 * This is the single-playlist version of reconcileList, with the same suppressed-exception
	 * handling.
	 */
	private void reconcile(String playlistId, BusinessException failure) {
		try {
			playlistService.refresh(playlistId);
		} catch (BusinessException reconcileFailure) {
			failure.addSuppressed(reconcileFailure);
		}
	}

	private String cookie() {
		// A missing session throws YouTubeMusicUnavailableException, so every write fails before
		// reaching the API.
		return repository.readMusicSession().map(YouTubeMusicSessionModel::cookie)
				.orElseThrow(YouTubeMusicUnavailableException::new);
	}

	private YouTubeMusicSessionStatusModel status(YouTubeMusicSessionModel session) {
		// A failed account lookup becomes the problem text instead of an exception, so session()
		// still reports a saved session with an invalid cookie.
		try {
			return status(session, youTubeMusicApiService.account(session.cookie()), null);
		} catch (BusinessException ex) {
			return status(session, null, ex.getMessage());
		}
	}

	private YouTubeMusicSessionStatusModel status(YouTubeMusicSessionModel session, YouTubeMusicAccountModel account,
			String problem) {
		// Only the cookie names, the keys of the parsed cookie map, go into the status; their
		// values are not exposed.
		return new YouTubeMusicSessionStatusModel(true, session.savedAt(),
				List.copyOf(YouTubeMusicUtils.cookies(session.cookie()).keySet()), account, problem);
	}
}
