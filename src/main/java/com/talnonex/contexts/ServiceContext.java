/*
 * Creates the application services once per context, in dependency order, from the configuration,
 * infrastructure and repository contexts, and returns them through plain accessors. AI, app, auth
 * and cloud come first. Playlist and settings feed sync; sync and local music feed the player.
 * Catalog then gathers cloud, playlists, local music and player for the list, phone and library
 * services built on top of it. Helpers such as notifications, the phone API client and the YouTube
 * and mirror library services live only in constructor locals, so no accessor returns them. Cloud
 * reaches the phone catalog only through a callback registered after both exist.
 */
package com.talnonex.contexts;

import com.talnonex.app.services.AppService;
import com.talnonex.app.services.AuthService;
import com.talnonex.app.services.CatalogService;
import com.talnonex.app.services.CloudService;
import com.talnonex.app.services.DriveService;
import com.talnonex.app.services.DuplicatesService;
import com.talnonex.app.services.HistoryService;
import com.talnonex.app.services.LabelSuggestionService;
import com.talnonex.app.services.LibraryService;
import com.talnonex.app.services.LocalIdentityService;
import com.talnonex.app.services.LocalMusicService;
import com.talnonex.app.services.LocalTagService;
import com.talnonex.app.services.ManualListService;
import com.talnonex.app.services.MediaToolsService;
import com.talnonex.app.services.MirrorDriveService;
import com.talnonex.app.services.MirrorLibraryService;
import com.talnonex.app.services.NotificationService;
import com.talnonex.app.services.PhoneCatalogService;
import com.talnonex.app.services.PhoneService;
import com.talnonex.app.services.PhoneTargetService;
import com.talnonex.app.services.PlayerService;
import com.talnonex.app.services.PlaylistCoverService;
import com.talnonex.app.services.PlaylistService;
import com.talnonex.app.services.SettingsService;
import com.talnonex.app.services.SmartListDraftService;
import com.talnonex.app.services.SmartListService;
import com.talnonex.app.services.SyncService;
import com.talnonex.app.services.UpdatesService;
import com.talnonex.app.services.VideoService;
import com.talnonex.app.services.YouTubeLibraryService;
import com.talnonex.app.services.YouTubeMusicService;
import com.talnonex.app.services.external.AiService;
import com.talnonex.app.services.external.CloudApiService;
import com.talnonex.app.services.external.GitHubService;
import com.talnonex.app.services.external.GoogleService;
import com.talnonex.app.services.external.PhoneApiService;
import com.talnonex.app.services.external.R2Service;
import com.talnonex.app.services.external.YouTubeMusicApiService;
import com.talnonex.app.services.external.YouTubeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contenedor de los servicios de aplicación, compuestos sobre la infraestructura y los repositorios.
 */
public class ServiceContext {

    /**
     * Used once, to log at the end of the constructor that every service was built.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceContext.class);

    /**
     * Every field is final and set exactly once in the constructor, so each accessor returns the
     * same instance on every call for the life of this context.
     */
    private final AppService app;
    private final AuthService auth;
    private final YouTubeService youtube;
    private final MediaToolsService mediaTools;
    private final CloudService cloud;
    private final AiService ai;
    private final SettingsService settings;
    private final LocalMusicService localMusic;
    private final PlayerService player;
    private final HistoryService history;
    private final PlaylistService playlist;
    private final YouTubeMusicService youtubeMusic;
    private final SyncService sync;
    private final UpdatesService updates;
    private final DuplicatesService duplicates;
    private final LabelSuggestionService labelSuggestion;
    private final SmartListDraftService smartListDraft;
    private final ManualListService manualList;
    private final SmartListService smartList;
    private final CatalogService catalog;
    private final LocalTagService localTag;
    private final LocalIdentityService localIdentity;
    private final VideoService video;
    private final PhoneCatalogService phoneCatalog;
    private final LibraryService library;
    private final PhoneService phone;

    /**
     * Services are built in dependency order: each constructor receives only services created on
     * an earlier line. Fields are read by simple name, so moving a line above one it depends on
     * stops compiling, and a local such as notifications, youTubeMusicApi or phoneApi must also
     * stay above its first use.
     */
    public ServiceContext(ConfigContext configs, InfraContext infra, RepositoryContext repositories) {
        // AI has no service dependencies, so it goes first; settings, duplicates, label suggestion
        // and smart-list drafting all receive this same instance later.
        this.ai = new AiService(configs.ai());
        this.app = new AppService(configs.server(), repositories.app(), infra.logs(), infra.scheduler());
        // The Google client is created inline and handed only to auth, so no other service here
        // shares it.
        this.auth = new AuthService(configs.google(), repositories.auth(), new GoogleService(configs.google()));
        // Cloud is built before the catalog and phone catalog, which both depend on it, so it
        // cannot take the phone catalog as a constructor argument; the link back is closed later
        // by registering a catalog-change callback once the phone catalog exists.
        this.cloud = new CloudService(repositories.cloud(), repositories.settings(),
                repositories.youtube(), new CloudApiService(configs.cloud()), infra.async(), infra.scheduler());
        // Notifications is a local shared by eight services: media tools, sync, video, local
        // identity, both library services, duplicates and label suggestion. No accessor exposes
        // it.
        NotificationService notifications = new NotificationService(infra.logs());
        // Media tools must precede sync, video, local music, player, local identity and local
        // tags, which all take it.
        this.mediaTools = new MediaToolsService(repositories.mediaTools(), new GitHubService(),
                notifications, infra.async());

        // Built only from the YouTube repository; playlist receives it on the next lines.
        this.youtube = new YouTubeService(repositories.youtube());
        this.history = new HistoryService(repositories.history());
        // The same YouTubeMusicApiService instance feeds both playlistCover and youtubeMusic.
        YouTubeMusicApiService youTubeMusicApi = new YouTubeMusicApiService();
        // Playlist covers are shared by the playlist service and the YouTube library service, and
        // both reach the same YouTube Music API client that the YouTube Music service gets at the
        // end.
        PlaylistCoverService playlistCover = new PlaylistCoverService(youTubeMusicApi);
        // Needs auth, youtube, history and playlistCover, so it cannot move above any of them.
        this.playlist = new PlaylistService(repositories.playlist(), auth, youtube, history, playlistCover);
        // Settings takes the AI and cloud instances created above; sync, video, local music, the
        // library services, duplicates, label suggestion and smart-list drafting depend on it.
        this.settings = new SettingsService(repositories.settings(), ai, cloud, infra.async());
        // Updates needs app, which is why app is created near the top.
        this.updates = new UpdatesService(new R2Service(configs.r2()), app, infra.async());
        // Sync reads the same YouTube repository that cloud and the YouTube Music service receive,
        // and it takes the shared notifications and wake lock.
        this.sync = new SyncService(repositories.sync(), repositories.youtube(), settings,
                playlist, mediaTools, notifications, infra.async(), infra.wakeLock());
        this.video = new VideoService(settings, mediaTools, notifications, infra.async(), infra.wakeLock());
        this.localMusic = new LocalMusicService(repositories.localMusic(), settings, mediaTools);
        // The player combines sync and local music, so both must already exist; catalog takes the
        // player next.
        this.player = new PlayerService(sync, localMusic, mediaTools);
        // Catalog is the hub for the smart and manual lists, local identity, local tags, the phone
        // catalog, label suggestion and smart-list drafting, all of which are built after it.
        this.catalog = new CatalogService(cloud, playlist, localMusic, player, infra.async());
        this.smartList = new SmartListService(cloud, catalog);
        this.manualList = new ManualListService(cloud, catalog);
        this.localIdentity = new LocalIdentityService(repositories.localMusic(), localMusic, catalog,
                mediaTools, notifications, infra.async(), infra.wakeLock());
        this.localTag = new LocalTagService(localMusic, localIdentity, catalog, mediaTools);
        // One phone API client is shared by phone, phone catalog and phone target, so all three
        // reach the same instance.
        PhoneApiService phoneApi = new PhoneApiService();
        this.phone = new PhoneService(repositories.phone(), phoneApi, infra.phoneDiscovery());
        // The phone catalog needs the smart and manual list services, so it comes after both. Its
        // shareSoon method becomes cloud's catalog-change callback on the next statement.
        this.phoneCatalog = new PhoneCatalogService(phone, phoneApi, catalog, smartList, manualList,
                infra.async(), infra.scheduler());
        // Cuando cambia el catálogo, se vuelve a compartir con el móvil.
        cloud.onCatalogChange(phoneCatalog::shareSoon);
        // Phone target is a local passed to both the YouTube and the mirror library services.
        PhoneTargetService phoneTarget = new PhoneTargetService(phone, phoneApi, phoneCatalog);
        // Kept as a local because both the library service and the YouTube Music service need it,
        // and neither is exposed through an accessor.
        YouTubeLibraryService youtubeLibrary = new YouTubeLibraryService(repositories.library(),
                sync, playlist, playlistCover, new DriveService(), phoneTarget,
                notifications, infra.async(), infra.wakeLock());
        // The mirror library reads local identity and video, so it has to follow both.
        MirrorLibraryService mirrorLibrary = new MirrorLibraryService(repositories.library(),
                settings, localMusic, localIdentity, video, new MirrorDriveService(), phoneTarget,
                notifications, infra.async(), infra.wakeLock());
        // Library wraps the YouTube and mirror library services and the phone service, and adds
        // the scheduler.
        this.library = new LibraryService(repositories.library(), settings, youtubeLibrary,
                mirrorLibrary, phone, infra.scheduler());
        // Duplicates is built before the YouTube Music service, which takes it as an argument.
        this.duplicates = new DuplicatesService(repositories.duplicates(), playlist,
                settings, localMusic, ai, notifications, infra.async());
        this.labelSuggestion = new LabelSuggestionService(repositories.labelSuggestion(), catalog,
                settings, ai, notifications, infra.async());
        this.smartListDraft = new SmartListDraftService(catalog, playlist, settings, ai, infra.async());

        // Built last because it needs youtubeLibrary and duplicates. It reuses the YouTube Music
        // API client created for the playlist covers.
        this.youtubeMusic = new YouTubeMusicService(repositories.youtube(), youTubeMusicApi, playlist,
                sync, youtubeLibrary, duplicates, cloud);

        // Reached only if every constructor above returned; an exception in any of them skips this
        // log and aborts building the context.
        LOGGER.info("Contexto de servicios cargado");
    }

    /**
     * Accessors exist only for services stored in fields; notifications, playlist covers, phone
     * API, phone target and the two library builders stay private to the constructor.
     */
    public AiService ai() {
        return ai;
    }

    public AppService app() {
        return app;
    }

    public AuthService auth() {
        return auth;
    }

    public CatalogService catalog() {
        return catalog;
    }

    public CloudService cloud() {
        return cloud;
    }

    public DuplicatesService duplicates() {
        return duplicates;
    }

    public HistoryService history() {
        return history;
    }

    public LibraryService library() {
        return library;
    }

    public LocalIdentityService localIdentity() {
        return localIdentity;
    }

    public LocalMusicService localMusic() {
        return localMusic;
    }

    public MediaToolsService mediaTools() {
        return mediaTools;
    }

    public PlayerService player() {
        return player;
    }

    public PhoneCatalogService phoneCatalog() {
        return phoneCatalog;
    }

    public PhoneService phone() {
        return phone;
    }

    public SettingsService settings() {
        return settings;
    }

    public LocalTagService localTag() {
        return localTag;
    }

    public LabelSuggestionService labelSuggestion() {
        return labelSuggestion;
    }

    public ManualListService manualList() {
        return manualList;
    }

    public SmartListService smartList() {
        return smartList;
    }

    public SmartListDraftService smartListDraft() {
        return smartListDraft;
    }

    public SyncService sync() {
        return sync;
    }

    public UpdatesService updates() {
        return updates;
    }

    public VideoService video() {
        return video;
    }

    public PlaylistService playlist() {
        return playlist;
    }

    public YouTubeService youtube() {
        return youtube;
    }

    public YouTubeMusicService youtubeMusic() {
        return youtubeMusic;
    }
}
