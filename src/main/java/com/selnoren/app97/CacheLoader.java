package com.selnoren.app97;

/** The type of the screens' cache-load field, which nothing in this app starts (it stays null). */
final class CacheLoader {

	private CacheLoader() {
	}
}
