package com.ixlevia.avatars.download;

import com.ixlevia.avatars.core.AvatarsApplication;

public class CdnUrls {

    public static String[] getBaseUrls() {

        String base = AvatarsApplication.getInstance().getSettings().getValue("CDN_BASE_URL");
        if (!base.isEmpty()) {
            return new String[]{base, base, base};
        }

        int enumdId = AvatarsApplication.getInstance().getSettings().getInt("ALTERNATIVE_CDN_URLS_2");

        if (enumdId == 4 ){
            return new String[]{
                    "http://mirror-a.example/packs/",
                    "http://mirror-a.example/packs/",
                    "http://mirror-a.example/packs/",
            };
        } else
        if (enumdId == 3 ) {
            return new String[]{
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/",
            };
        } else
        if (enumdId == 2) {
            return new String[]{
                    "http://mirror-c.example/",
                    "http://mirror-b.example/packs/",
                    "http://mirror-b.example/packs/"
            };
        } else
        if (enumdId == 1) {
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
