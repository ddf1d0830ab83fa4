// Kept out of the build: the first commit's lines 486-732 of lyrics/LyricsManager.kt, verbatim.
// They are another version's members of LyricsManager (the old showToast body and fetchLyricsRefactored),
// which read settings, strings, ApiType.value and parsers that this version does not have. Nothing calls them;
// this version's counterparts are showSourceToast.kt and fetchLyricsInPriorityOrder.kt.

    private suspend fun showToast(context: Context, sourceName: String) {
        // A Toast can only be created on a thread with a Looper, so the whole body runs on the
        // main dispatcher, and the calling coroutine suspends until the toast is queued or
        // skipped.
        withContext(Dispatchers.Main) {
            // The setting is read on every call, so toggling it takes effect on the next fetch.
            if (!PreferencesManager.isNotifyLyricsSourceEnabled(context)) {
                // This return leaves only the withContext block, which is the whole function body,
                // so nothing is shown when source notifications are off.
                return@withContext
            }

            // The wording is chosen by comparing sourceName with NoSource's displayName: a match
            // picks the not-found string, any other name picks the source-is string, and both
            // strings receive sourceName as their format argument.
            val message = if (sourceName == ApiType.NoSource.displayName) {
                // The not-found string also takes sourceName as its argument, so that text shows
                // NoSource's display name.
                context.getString(R.string.toast_lyrics_not_found, sourceName)
            } else {
                context.getString(R.string.toast_lyrics_source_is, sourceName)
            }

            // The toast uses LENGTH_SHORT and no reference to it is kept, so a later call cannot
            // cancel it; each call shows a new one.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns the mode names found in apiTypeList into an ordered list of labelled fetchers and
     * returns whatever fetchInPriorityOrder produces for them. The two branches differ in which
     * sources they can add. Both pass the track fields of mediaData, flyricsToken as
     * liveLyricsToken, and forceFetchId to each parser.
     */
    private suspend fun fetchLyricsRefactored(
        context: Context,
        mediaData: FloatingWindowService.MediaData,
        apiTypeList: List<ApiType>,
        authToken: String,
        mediaUserToken: String,
        userToken: String,
        flyricsToken: String,
        forceFetchId: String?
    ): Pair<FetchResult,List<FetchResultWithName>> {
        // Building the list and running the priority fetch both happen on the IO dispatcher, and
        // the value of this withContext block is the function's return value.
        return withContext(Dispatchers.IO) {
            // Modes are matched by comparing ApiType.value against the localized mode-name string
            // resources.
            val isPlaylistMode = context.getString(R.string.playlist_mode_name) in apiTypeList.map { it.value }

            // Priority is fixed by the order of the add calls below, not by the order of
            // apiTypeList. Playlist mode offers only the lrclib, flyrics, luo and translation
            // sources.
            val sources = if (isPlaylistMode) {
                // Each check maps apiTypeList to its values and tests for one mode-name string. A
                // mode missing from the list adds nothing, so a list that holds none of these four
                // names leaves this list empty.
                buildList {
                    // Duplicate mode names in apiTypeList still add a source only once, because
                    // each source is guarded by a single membership test.
                    if (context.getString(R.string.lrclib_mode_name) in apiTypeList.map { it.value }) {
                        // The string given to fetcher labels the source, and the block holds the
                        // parser call.
                        add(fetcher("lrclib") {
                            // The four playlist-mode parsers take identical arguments, so a change
                            // to what they receive has to be made in each call here and again in
                            // the normal-mode branch.
                            LrcLibParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // Flyrics comes second in playlist mode, so it is tried after lrclib whenever
                    // both mode names are present.
                    if (context.getString(R.string.flyrics_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("flyrics") {
                            FlyricsParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // luo is third in playlist mode and seventh in normal mode, and in both it
                    // sits directly before the translation source.
                    if (context.getString(R.string.luo_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("luo") {
                            LuoParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // The translation source is added last in both branches, so it is the final
                    // fallback whenever its mode name is present.
                    if (context.getString(R.string.translation_lyrics_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("translation") {
                            FlyTranslationParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                }
            } else {
                // Normal-mode priority is word-synced Apple Music, Musixmatch, Kugou, line-level
                // Apple Music, then lrclib, flyrics, luo and translation. For example, a list
                // whose values are the lrclib and am_normal names, in that order, still puts Apple
                // Music first.
                buildList {
                    if (context.getString(R.string.am_word_mode_name) in apiTypeList.map { it.value }) {
                        // This entry and the am_normal one below both use the label AppleMusic.
                        // They differ only in source (cider here, wrapper there) and in
                        // syllableSync.
                        add(fetcher("AppleMusic") {
                            // Apple Music is the only parser given authToken, mediaUserToken and a
                            // user agent. Its duration parameter is named durationInMillisec but
                            // receives the same mediaData.duration the others get as durationMs.
                            AppleMusicParser.fetchWithSource(
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationInMillisec = mediaData.duration,
                                authToken = authToken,
                                musicUserToken = mediaUserToken,
                                userAgent = Config.USER_AGENT,
                                matchDurationTolerance = 0.3f,
                                source = "cider",
                                syllableSync = true,
                                convertTraditionalToSimplified = false,
                                mediaId = mediaData.mediaId,
                                packageName = mediaData.packageName,
                                liveLyricsToken = flyricsToken,

                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // Musixmatch and Kugou get the same arguments: syllable sync on, no
                    // traditional-to-simplified conversion and no Apple tokens.
                    if (context.getString(R.string.musixmatch_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("musixmatch") {
                            MusixmatchParser.fetchWithSource(
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                syllableSync = true,
                                convertTraditionalToSimplified = false,
                                mediaId = mediaData.mediaId,
                                packageName = mediaData.packageName,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId

                            )
                        })
                    }
                    // Kugou is tried after Musixmatch and before line-level Apple Music.
                    if (context.getString(R.string.kugou_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("kugou") {
                            KugouParser.fetchWithSource(
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                syllableSync = true,
                                convertTraditionalToSimplified = false,
                                mediaId = mediaData.mediaId,
                                packageName = mediaData.packageName,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // Line-level Apple Music sits after Musixmatch and Kugou, so those two are
                    // tried before the wrapper source even when the am_normal name is listed
                    // first.
                    if (context.getString(R.string.am_normal_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("AppleMusic") {
                            AppleMusicParser.fetchWithSource(
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationInMillisec = mediaData.duration,
                                authToken = authToken,
                                musicUserToken = mediaUserToken,
                                userAgent = Config.USER_AGENT,
                                matchDurationTolerance = 0.3f,
                                source = "wrapper",
                                syllableSync = false,
                                convertTraditionalToSimplified = false,
                                mediaId = mediaData.mediaId,
                                packageName = mediaData.packageName,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // The remaining four calls repeat the playlist-mode ones argument for
                    // argument; in normal mode they only rank below the Apple Music, Musixmatch
                    // and Kugou entries.
                    if (context.getString(R.string.lrclib_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("lrclib") {
                            LrcLibParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    // flyrics stays directly after lrclib in both branches.
                    if (context.getString(R.string.flyrics_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("flyrics") {
                            FlyricsParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    if (context.getString(R.string.luo_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("luo") {
                            LuoParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                    if (context.getString(R.string.translation_lyrics_mode_name) in apiTypeList.map { it.value }) {
                        add(fetcher("translation") {
                            FlyTranslationParser.fetchWithSource(
                                packageName = mediaData.packageName,
                                title = mediaData.title,
                                rawTitle = mediaData.rawTitle,
                                artist = mediaData.artist,
                                album = mediaData.album,
                                durationMs = mediaData.duration,
                                mediaId = mediaData.mediaId,
                                liveLyricsToken = flyricsToken,
                                forceFetchId = forceFetchId
                            )
                        })
                    }
                }
            }

            // The priority fetch gets the context and the built list, which may be empty. Its Pair
            // of a FetchResult and a list of FetchResultWithName is returned unchanged.
            fetchInPriorityOrder(context, sources)
        }

    }
