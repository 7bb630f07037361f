/*
 * Picks the three base URLs that a download task prefixes to a pack's relative path, then chooses
 * one of them at random for each download. A non-empty CDN_BASE_URL setting overrides everything.
 * Otherwise the ALTERNATIVE_CDN_URLS_2 integer setting selects a fixed mirror set.
 */
package com.ixlevia.avatars.download;

import com.ixlevia.avatars.core.AvatarsApplication;

public class CdnUrls {

    public static String[] getBaseUrls() {

        String base = AvatarsApplication.getInstance().getSettings().getValue("CDN_BASE_URL");
        // Filling all three slots with the same value makes the random pick irrelevant, so the
        // override always wins. The setting must yield an empty string when unset, because a null
        // here throws on isEmpty.
        if (!base.isEmpty()) {
            return new String[]{base, base, base};
        }

        int mirrorSet = AvatarsApplication.getInstance().getSettings().getInt("ALTERNATIVE_CDN_URLS_2");

        if (mirrorSet == 4 ){
            return new String[]{
                    "http://mirror-a.example/packs/",
                    "http://mirror-a.example/packs/",
                    "http://mirror-a.example/packs/",
            };
        } else
        if (mirrorSet == 3 ) {
            return new String[]{
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/",
            };
        } else
        if (mirrorSet == 2) {
            return new String[]{
                    "http://mirror-c.example/",
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/"
            };
        } else
        if (mirrorSet == 1) {
            return new String[]{
                    "http://mirror-c.example/",
                    "http://mirror-c.example/",
                    "http://mirror-b.example/packs/"
            };
        } else {
            return new String[]{
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/"
            };
        }

    }
}
