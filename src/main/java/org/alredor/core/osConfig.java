package org.alredor.core;

/** Settings shared by the updater and the game client. */
public class osConfig {
	public static boolean F_PLAY_STORE_BUILD = false;
	public static boolean F_REQUIRE_TLS = false;

	/** The game cache base; CacheUpdater pins its host and requires the trailing slash. */
	public static String CACHE_URL = "https://cache.example/game/cache/";
	/** Candidate cache bases, tried in order. */
	public static String[] CACHE_URLS = { CACHE_URL };
}
