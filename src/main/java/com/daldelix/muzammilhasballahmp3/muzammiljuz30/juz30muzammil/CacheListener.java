package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Told by the cache map whenever the state of an entry changes.
 */
public interface CacheListener
{
	void onStatusChange(String uri, CacheItem.CacheState state);
}
