/*
 * Maps every HTTP endpoint of the local server onto handler methods, grouped by URL prefix. Each
 * route's handler is a method reference on one of the handler objects exposed by the shared
 * HandlerContext, so the router itself holds no request logic. Console pages and static files sit
 * at the root, and the API lives under "v1" in nested path blocks. The full URL of a route is the
 * concatenation of its enclosing path segments, for example "v1" + "songs" + "youtube" +
 * "{id}/cover".
 */
package com.talnonex.infra.router;

import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;
import static io.javalin.apibuilder.ApiBuilder.sse;

import com.talnonex.contexts.HandlerContext;

/**
 * Has no state besides the handler context and does its work only when routes() is called.
 */
public class AppRouter {

    /**
     * Source of every handler object; each is fetched once, when routes() builds the table, not on
     * each request.
     */
    private final HandlerContext ctx;

    /**
     * Takes the already-built context; nothing is read from it until routes().
     */
    public AppRouter(HandlerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Has to run inside Javalin's ApiBuilder routing block, because the static get, post, path and
     * sse calls add to the builder that block sets up. Each expression like ctx.app()::status
     * calls ctx.app() right away, so a request is served by the handler instance returned at that
     * moment.
     */
    public void routes() {
        get("/", ctx.app()::console);
        get("/assets/*", ctx.app()::consoleFile);
        get("/js/*", ctx.app()::consoleFile);
        get("/styles/*", ctx.app()::consoleFile);

        // Everything below is versioned under /v1, while the console and its asset folders above
        // stay unversioned.
        path("v1", () -> {
            path("app", () -> {
                get("status", ctx.app()::status);
                // Registered with sse rather than get, so the client gets a server-sent event
                // stream that stays open instead of a single response.
                sse("logs", ctx.app()::logs);
                post("open", ctx.app()::open);
                post("close", ctx.app()::close);
                post("shutdown", ctx.app()::shutdown);
            });

            path("auth", () -> {
                get("login", ctx.auth()::login);
                get("callback", ctx.auth()::callback);
                get("session", ctx.auth()::session);
                post("logout", ctx.auth()::logout);
            });

            path("songs", () -> {
                // An empty path such as get("") answers at the group prefix itself, here
                // /v1/songs/youtube.
                path("youtube", () -> {
                    get("", ctx.playlist()::list);
                    get("search", ctx.playlist()::search);
                    get("quota", ctx.playlist()::quota);
                    // The literal paths refresh, search, quota and history share a prefix with
                    // {id}. They are written as fixed segments, so they do not depend on the value
                    // of the id parameter.
                    post("refresh", ctx.playlist()::refreshList);
                    get("history", ctx.playlist()::histories);
                    get("{id}", ctx.playlist()::read);
                    get("{id}/history", ctx.playlist()::history);
                    get("{id}/cover", ctx.playlist()::cover);
                    post("{id}/refresh", ctx.playlist()::refresh);
                    post("{id}/items", ctx.playlist()::addItem);
                    // Moving an item sits under the playlist routes but is served by the YouTube
                    // Music handler, the same one that owns the item routes under
                    // /v1/youtube-music.
                    post("{id}/items/{itemId}/move", ctx.youtubeMusic()::moveItem);
                });
                // Local library actions use POST, PUT or DELETE on one collection path such as
                // "songs" or "tags", with no id segment in the URL.
                path("local", () -> {
                    post("open", ctx.localMusic()::open);
                    get("songs", ctx.localMusic()::songs);
                    get("search", ctx.localMusic()::search);
                    delete("songs", ctx.localMusic()::deleteSongs);
                    post("songs/play", ctx.localMusic()::playSong);
                    get("tags", ctx.localMusic()::tags);
                    put("tags", ctx.localMusic()::saveTags);
                    post("tags/preview", ctx.localMusic()::previewTags);
                    get("ids", ctx.localMusic()::identityStatus);
                    post("ids", ctx.localMusic()::assignIds);
                });
            });

            // Song downloads and video downloads each have their own status route, registered as
            // GET on the group root, beside a POST on that root that starts the work.
            path("downloads", () -> {
                path("songs", () -> {
                    get("", ctx.sync()::status);
                    post("", ctx.sync()::start);
                    post("open", ctx.sync()::open);
                    post("check", ctx.sync()::check);
                    get("{id}", ctx.sync()::details);
                    post("{id}/open", ctx.sync()::openPlaylist);
                    post("{id}/songs/{videoId}/show", ctx.sync()::showSong);
                });
                path("videos", () -> {
                    get("", ctx.video()::status);
                    post("", ctx.video()::download);
                    post("analyze", ctx.video()::analyze);
                    post("{id}/show", ctx.video()::show);
                    get("files", ctx.video()::files);
                    // {name} is a single path segment, so a file name containing a slash cannot
                    // reach this route.
                    delete("files/{name}", ctx.video()::deleteFile);
                    get("files/{name}/stream", ctx.video()::stream);
                    post("files/{name}/show", ctx.video()::showFile);
                });
            });

            // One handler serves every collection. The {collection} segment is passed through as a
            // path parameter, and the handler has to tell the collections apart.
            path("mirrors", () -> {
                get("{collection}", ctx.library()::collection);
                post("{collection}", ctx.library()::create);
                put("{collection}/{id}", ctx.library()::update);
                delete("{collection}/{id}", ctx.library()::delete);
                post("{collection}/{id}/update", ctx.library()::sync);
                post("{collection}/{id}/open", ctx.library()::open);
            });

            path("player", () -> {
                get("audio", ctx.player()::audio);
                get("cover", ctx.player()::cover);
            });

            // Catalog, manual lists and smart lists are separate groups with their own handlers
            // under /v1/playlists.
            path("playlists", () -> {
                path("catalog", () -> {
                    get("", ctx.catalog()::read);
                    post("refresh", ctx.catalog()::refresh);
                    post("clean", ctx.catalog()::clean);
                    put("songs", ctx.catalog()::updateSongs);
                    delete("songs", ctx.catalog()::deleteSongs);
                    post("labels", ctx.catalog()::createLabel);
                    put("labels/{id}", ctx.catalog()::updateLabel);
                    delete("labels/{id}", ctx.catalog()::deleteLabel);
                });
                path("manual-lists", () -> {
                    get("", ctx.manualList()::list);
                    post("", ctx.manualList()::create);
                    get("{id}", ctx.manualList()::read);
                    put("{id}", ctx.manualList()::update);
                    post("{id}/songs", ctx.manualList()::addSongs);
                    delete("{id}", ctx.manualList()::delete);
                });
                path("smart-lists", () -> {
                    get("", ctx.smartList()::list);
                    post("", ctx.smartList()::create);
                    post("preview", ctx.smartList()::preview);
                    get("draft", ctx.smartList()::draftStatus);
                    // GET draft reads the progress of a draft and POST draft starts one. Both are
                    // literal segments at the same level as {id}.
                    post("draft", ctx.smartList()::draft);
                    get("{id}", ctx.smartList()::read);
                    put("{id}", ctx.smartList()::update);
                    delete("{id}", ctx.smartList()::delete);
                });
            });

            path("cloud", () -> {
                get("", ctx.cloud()::status);
                post("device", ctx.cloud()::link);
                post("passphrase", ctx.cloud()::passphrase);
                post("sync", ctx.cloud()::sync);
            });

            path("ai", () -> {
                path("labels", () -> {
                    get("", ctx.labelSuggestion()::status);
                    post("", ctx.labelSuggestion()::start);
                    post("apply", ctx.labelSuggestion()::apply);
                    post("dismiss", ctx.labelSuggestion()::dismiss);
                });
                path("duplicates", () -> {
                    get("", ctx.duplicates()::status);
                    post("", ctx.duplicates()::startAll);
                    get("exceptions", ctx.duplicates()::exceptions);
                    post("exceptions", ctx.duplicates()::addException);
                    // The pair is identified by two path segments, {first} and {second}, rather
                    // than by a request body.
                    delete("exceptions/{first}/{second}", ctx.duplicates()::removeException);
                    // "local" is added before "{id}", which would also match the path "local".
                    // Javalin tries endpoints in the order they were added, so this order sends
                    // that path to startLocalMusic instead of start.
                    post("local", ctx.duplicates()::startLocalMusic);
                    post("{id}", ctx.duplicates()::start);
                });
            });

            path("settings", () -> {
                path("application", () -> {
                    get("", ctx.settings()::read);
                    put("", ctx.settings()::save);
                    // {provider} picks which AI provider's key is tested, so one route serves all
                    // providers.
                    post("ai/{provider}/test", ctx.settings()::testApiKey);
                    get("system", ctx.settings()::systemInfo);
                    delete("cache", ctx.settings()::clearCache);
                });
                path("phones", () -> {
                    get("", ctx.phone()::list);
                    post("{name}/pair", ctx.phone()::pair);
                    delete("{id}", ctx.phone()::forget);
                });
                path("media-tools", () -> {
                    get("", ctx.mediaTools()::list);
                    post("update", ctx.mediaTools()::update);
                });
            });

            path("updates", () -> {
                get("", ctx.updates()::status);
                post("check", ctx.updates()::check);
                post("install", ctx.updates()::install);
            });

            path("youtube-music", () -> {
                get("session", ctx.youtubeMusic()::session);
                put("session", ctx.youtubeMusic()::saveSession);
                delete("session", ctx.youtubeMusic()::deleteSession);
                // Items can be added, removed in bulk or removed one at a time. The single removal
                // names the item in the path, and the bulk routes carry their targets in the
                // request.
                post("playlists/{id}/items", ctx.youtubeMusic()::addItems);
                delete("playlists/{id}/items", ctx.youtubeMusic()::removeItems);
                delete("playlists/{id}/items/{itemId}", ctx.youtubeMusic()::removeItem);
                // Reorder takes both the playlist id and the item id from the path, like the move
                // route under /v1/songs/youtube.
                post("playlists/{id}/items/{itemId}/reorder", ctx.youtubeMusic()::reorderItem);
                post("playlists", ctx.youtubeMusic()::createPlaylist);
                put("playlists/{id}", ctx.youtubeMusic()::updatePlaylist);
                delete("playlists/{id}", ctx.youtubeMusic()::deletePlaylist);
            });
        });
    }
}
