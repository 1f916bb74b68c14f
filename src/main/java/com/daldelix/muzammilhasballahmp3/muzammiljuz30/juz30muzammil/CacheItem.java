package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();
	public CacheState state = CacheState.NONE;
	/**
	 * Set when a download completes, cleared when the file is deleted.
	 */
	public boolean keep;
	public String path = "";
	public int size;
	public int position;

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
