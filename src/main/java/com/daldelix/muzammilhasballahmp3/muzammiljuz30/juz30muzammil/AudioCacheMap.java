/*
 * A Parcelable map from uri to CacheItem that backs the CacheLoader calls. Setters create entries
 * on demand. Reads of an unknown uri get CacheItem.empty() and add nothing. AudioCacheSaver and
 * AudioCacheLoader move the map through writeToParcel and CREATOR, which must keep the same field
 * order.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries keyed by uri. Every entry is parcelled; the listener is not.
 */
public class AudioCacheMap implements CacheLoader, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(final Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			// A count comes first, then per entry: uri, state name, keep as 0 or 1, path, size,
			// position. This is the order writeToParcel uses.
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item = new CacheItem();
				final String uri = in.readString();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.keep = in.readInt() != 0;
				item.path = in.readString();
				item.size = in.readInt();
				item.position = in.readInt();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * The listener is not parcelled, so a map rebuilt by CREATOR has none until setListener is
	 * called.
	 */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Every setter goes through here, so setting any field on an unknown uri adds it and contains
	 * then returns true.
	 */
	private CacheItem entry(final String uri)
	{
		CacheItem item = this.items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	/**
	 * The app's own folder on external storage, so no Context is needed.
	 */
	@Override
	public String getCacheDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil/cache";
	}

	@Override
	public boolean contains(final String uri)
	{
		return this.items.containsKey(uri);
	}

	@Override
	public CacheItem getItem(final String uri)
	{
		final CacheItem item = this.items.get(uri);
		// Never returns null, so getStatus and getPath can read fields directly.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheItem.CacheState getStatus(final String uri)
	{
		return getItem(uri).state;
	}

	@Override
	public String getPath(final String uri)
	{
		return getItem(uri).path;
	}

	/**
	 * The same uri always gets the same file: its hash and its last path segment.
	 */
	@Override
	public String getTempPath(final String uri)
	{
		final String name = Uri.parse(uri).getLastPathSegment();
		return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
	}

	@Override
	public boolean isLoaded(final String uri)
	{
		return contains(uri);
	}

	@Override
	public void setStatus(final String uri, final CacheItem.CacheState state)
	{
		entry(uri).state = state;
		// Only status changes reach the listener; the path, size, flag and position setters do not
		// notify.
		if (this.listener != null)
		{
			this.listener.onStatusChange(uri, state);
		}
	}

	@Override
	public void setPath(final String uri, final String path)
	{
		entry(uri).path = path;
	}

	@Override
	public void setSize(final String uri, final int size)
	{
		entry(uri).size = size;
	}

	@Override
	public void setStatusWithSize(final String uri, final int size, final CacheItem.CacheState state)
	{
		// Size is stored before setStatus, so the listener already sees the new size.
		entry(uri).size = size;
		setStatus(uri, state);
	}

	@Override
	public void setFlag(final String uri, final boolean flag)
	{
		entry(uri).keep = flag;
	}

	@Override
	public void setListener(final CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public String getSize(final String uri)
	{
		// An unknown uri gives "" rather than "0".
		return contains(uri) ? String.valueOf(getItem(uri).size) : "";
	}

	@Override
	public void setPlaybackPosition(final String uri, final int position)
	{
		entry(uri).position = position;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeInt(this.items.size());
		// Entries are written in HashMap iteration order, so the file's order is not fixed, but
		// CREATOR keys them by uri.
		for (final Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.keep ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.size);
			out.writeInt(item.position);
		}
	}
}
