package com.calravia.rap.xxxtentacion;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: a CacheItem for each source URI. It travels in the AUDIO_CACHE extra, and its
 * Parcel form is what AudioCacheSaver writes to a file.
 */
public class AudioCacheMap 
	implements AudioCacheStore, Parcelable
{
	/**
	 * A map with no entries; the service swaps it for a new map before setting its listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	/**
	 * The entry for k, created when the map has none.
	 */
	private CacheItem item(String k) {
		CacheItem c = this.items.get(k);
		if(c == null) {
			c = new CacheItem();
			this.items.put(k, c);
		}
		return c;
	}

	private void statusChanged(String k, DownloadStatus ds) {
		if(this.listener != null) {
			this.listener.onStatusChange(k, ds);
		}
	}

	/**
	 * The app's folder under external storage; the map has no Context to ask for one.
	 */
	@Override
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calravia.rap.xxxtentacion/files").getAbsolutePath();
	}

	@Override
	public CacheItem getItem(String k) {
		CacheItem c = this.items.get(k);
		if(c == null) {
			return CacheItem.empty();
		}
		return c;
	}

	@Override
	public void setListener(AudioCacheListener l) {
		this.listener = l;
	}

	@Override
	public void setLastPosition(String k, int lastPosition) {
		this.item(k).lastPosition = lastPosition;
	}

	@Override
	public void setLastPositionAndStatus(String k, int lastPosition, DownloadStatus ds) {
		CacheItem c = this.item(k);
		c.lastPosition = lastPosition;
		c.status = ds;
		this.statusChanged(k, ds);
	}

	@Override
	public void setStatus(String k, DownloadStatus ds) {
		this.item(k).status = ds;
		this.statusChanged(k, ds);
	}

	@Override
	public void setLocalPath(String k, String v) {
		this.item(k).localPath = v;
	}

	@Override
	public void setDownloaded(String k, boolean v) {
		this.item(k).downloaded = v;
	}

	@Override
	public String getLocalPath(String k) {
		return this.getItem(k).localPath;
	}

	@Override
	public DownloadStatus getStatus(String k) {
		return this.getItem(k).status;
	}

	@Override
	public boolean isDownloaded(String k) {
		return this.getItem(k).downloaded;
	}

	@Override
	public boolean hasItem(String k) {
		return this.items.containsKey(k);
	}

	/**
	 * The last segment of the URI's path, or "" when it has none.
	 */
	@Override
	public String getFileName(String k) {
		String name = Uri.parse(k).getLastPathSegment();
		if(name == null) {
			return "";
		}
		return name;
	}

	@Override
	public String makeLocalPath(String k) {
		return new File(this.getDirectory(), this.getFileName(k)).getAbsolutePath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(this.items.size());
		for(Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			CacheItem c = e.getValue();
			p.writeString(e.getKey());
			p.writeString(c.localPath);
			p.writeString(c.status.name());
			p.writeInt(c.downloaded ? 1 : 0);
			p.writeInt(c.lastPosition);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel p) {
			AudioCacheMap m = new AudioCacheMap();
			for(int n = p.readInt(); n > 0; n--) {
				CacheItem c = m.item(p.readString());
				c.localPath = p.readString();
				c.status = DownloadStatus.valueOf(p.readString());
				c.downloaded = p.readInt() != 0;
				c.lastPosition = p.readInt();
			}
			return m;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
