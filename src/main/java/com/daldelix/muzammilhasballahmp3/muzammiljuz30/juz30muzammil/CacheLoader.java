package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * The audio cache: one entry per uri with its state, local path, size and playback position.
 */
public interface CacheLoader
{
	String getCacheDirectory();

	boolean contains(String uri);

	CacheItem getItem(String uri);

	CacheItem.CacheState getStatus(String uri);

	String getPath(String uri);

	String getTempPath(String uri);

	boolean isLoaded(String uri);

	void setStatus(String uri, CacheItem.CacheState state);

	void setPath(String uri, String path);

	void setSize(String uri, int size);

	void setStatusWithSize(String uri, int size, CacheItem.CacheState state);

	void setFlag(String uri, boolean flag);

	void setListener(CacheListener listener);

	String getSize(String uri);

	void setPlaybackPosition(String uri, int position);
}
