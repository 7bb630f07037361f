/*
 * Maps pack ids to extra layer data, and finds the data for a sticker by checking which registered
 * pack's id range contains it.
 */
package com.ixlevia.avatars.utils;

import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.StickerLayerData;

import java.util.HashMap;
import java.util.Map;

public class StickerLayerRegistry {

    private static final StickerLayerRegistry INSTANCE = new StickerLayerRegistry();

    private final Map<Integer, StickerLayerData> layersByPackId = new HashMap<Integer, StickerLayerData>();

    private StickerLayerRegistry () {
        initLayers();
    }

    public static StickerLayerRegistry getInstance() {
        return INSTANCE;
    }

    private void initLayers() {
        // The only entry: pack 116 gets a StickerLayerData built from a color string and
        // "multiply".
        layersByPackId.put(116, new StickerLayerData("#5e78c2", "multiply"));
    }

    public StickerLayerData getLayerForId(int stickerId) {

        // Each range from AvatarPackRegistry is inclusive at both ends. The first pack in map
        // order that contains stickerId wins, and null means no pack contains it.
        for (int packId: layersByPackId.keySet()) {
            int[] range = AvatarPackRegistry.getInstance().getRange(packId);
            for (int i = range[0]; i <= range[1]; i++) {
                if (stickerId == i) {
                    return layersByPackId.get(packId);
                }
            }
        }
        return null;
    }
}
