package com.ss.union.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCacheTest {

    @Test
    public void anIdAddedAgainReplacesItsOlderEntry() {
        IdCache cache = new IdCache(3);
        cache.load("2|200@1|100");
        IdCache.CacheId again = cache.new CacheId();
        again.parse("1|300");
        cache.addId(again);
        assertEquals("2|200@1|300", cache.serialize());
    }
}
