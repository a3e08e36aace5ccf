/*
 * Keeps at most capacity ids, each a key with a timestamp, in a TreeMap ordered by timestamp, and
 * converts them to and from one string. Entries enter only through addId, which evicts the oldest
 * entry when a new key arrives at capacity and replaces an entry that has the same key. load
 * clears the map and feeds each parsed entry through addId, and serialize writes the entries back
 * in map order. Public methods synchronize on the instance.
 */
package com.ss.union.util;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IdCache {

    /**
     * Non-static inner class, so it is created through an IdCache instance; equals and hashCode
     * use key only, so ids that differ only in timestamp are equal.
     */
    public class CacheId {
        public Long key;
        public long timestamp;

        /**
         * Reads "key|timestamp", e.g. "7|1500" gives key 7 and timestamp 1500; any other part
         * count leaves the fields unchanged, and non-numeric parts throw NumberFormatException.
         */
        public void parse(String id) {

            if (id != null) {
                String[] parts = id.split("\\|");
                if (parts != null && parts.length == 2) {
                    key = Long.valueOf(parts[0]);
                    timestamp = Long.valueOf(parts[1]);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof CacheId && o != null) ? this.key.equals(((CacheId) o).key) : super.equals(o);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        public String toString() {
            return key + "|" + timestamp;
        }
    }

    private final int capacity;
    /**
     * Orders by ascending timestamp, so firstKey is the oldest entry; ids with equal keys compare
     * as 0 and null sorts last.
     */
    private final TreeMap<CacheId, CacheId> ids = new TreeMap<>(new Comparator<CacheId>() {
        @Override
        public int compare(CacheId ida, CacheId idb) {
            return compareCacheIds(ida, idb);
        }

        public int compareCacheIds(CacheId ida, CacheId idb) {
            int result;
            if (ida == null) {
                result = 1;
            } else if (idb == null) {
                result = -1;
            } else if (ida.equals(idb)) {
                result = 0;
            } else {
                result = ida.timestamp <= idb.timestamp ? -1 : 1;
            }

            return result;
        }
    });

    public IdCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Writes entries as "key|timestamp" joined by '@' in map order with no trailing separator,
     * e.g. "7|100@3|200"; an empty cache gives "".
     */
    public synchronized String serialize() {
        String idsStr = "";

        try {
            StringBuilder stringBuilder = new StringBuilder();
            int cnt = 0;
            Set<Map.Entry<CacheId, CacheId>> entries = ids.entrySet();
            for (Map.Entry<CacheId, CacheId> cur : entries) {
                CacheId id = cur.getValue();
                if (id != null) {
                    if (cnt != entries.size() - 1) {
                        stringBuilder.append(id.toString()).append("@");
                    } else {
                        stringBuilder.append(id.toString());
                    }
                    cnt++;
                }
            }
            idsStr = stringBuilder.toString();

            if (Logger.isDebug()) {
                Logger.d("IdCache", "saveIds : " + idsStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idsStr;
    }

    /**
     * Empty input leaves the cache as it is; otherwise the cache is cleared and each '@' part goes
     * through addId, so capacity and replacement apply. A part that throws while parsing stops
     * loading there and keeps the parts added before it.
     */
    public synchronized void load(String idStr) {
        if (!StringUtils.isEmpty(idStr)) {
            if (Logger.isDebug()) {
                Logger.d("IdCache", "loadIds : " + idStr);
            }

            try {
                ids.clear();
                String[] parts = idStr.split("@");
                if (parts != null) {
                    for (String idData : parts) {
                        CacheId id = new CacheId();
                        id.parse(idData);
                        addId(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear scan using equals, so only keys are compared and timestamps are ignored.
     */
    public synchronized boolean containsId(CacheId id) {
        boolean exists = false;
        if (id != null) {
            exists = ids.containsValue(id);
            if (Logger.isDebug()) {
                Logger.d("IdCache", "isidExist : " + exists);
            }
        }

        return exists;
    }


    /**
     * Returns the stored entry whose key equals the given one, carrying the stored timestamp, or
     * null.
     */
    public synchronized CacheId getId(CacheId key) {
        if (key == null) {
            return null;
        } else {
            CacheId id = null;
            try {
                for (CacheId cur : ids.values()) {
                    if (cur.equals(key)) {
                        id = cur;
                    }
                }
                if (Logger.isDebug()) {
                    if (id != null) {
                        Logger.d("IdCache", "getId : " + id.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return id;
        }
    }

    public synchronized void addId(CacheId id) {
        try {
            if (id != null) {
                if (Logger.isDebug()) {
                    Logger.d("IdCache", "addId : " + id.toString());
                }

                if (Logger.isDebug()) {
                    Logger.d("IdCache", "before removeIds");
                    serialize();
                }

                // Evicts only when full and the key is new. With capacity 2 holding 1|100 and
                // 2|200, adding 3|300 drops 1|100; adding 2|400 instead evicts nothing, and the
                // step below swaps 2|200 for 2|400.
                if (ids.size() >= capacity) {
                    if (!containsId(id)) {
                        if (Logger.isDebug()) {
                            Logger.d("IdCache", "removeId : " + ids.get(ids.firstKey()).toString());
                        }

                        ids.remove(ids.firstKey());
                    }
                }

                // The old entry is removed before put because TreeMap.put on a key comparing as 0
                // keeps the old key, whose timestamp decides the entry's position.
                if (containsId(id)) {
                    if (Logger.isDebug()) {
                        Logger.d("IdCache", "removeId : " + getId(id).toString());
                    }
                    ids.remove(getId(id));
                }
                ids.put(id, id);

                if (Logger.isDebug()) {
                    Logger.d("IdCache", "after removeIds");
                    serialize();
                }

                if (Logger.isDebug()) {
                    Logger.d("IdCache", "Ids size : " + ids.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
