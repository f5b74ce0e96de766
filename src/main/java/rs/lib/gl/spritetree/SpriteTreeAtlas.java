/*
 * Holds one texture and a name-to-rectangle map, and hands out regions, images and sorted name
 * lists cut from them. getImage builds on getRegion, and getRegions walks the names that
 * getRegionNames returns, which are filtered by prefix and sorted ignoring case. After dispose
 * both fields are null, so the lookup methods can no longer be used.
 */
package rs.lib.gl.spritetree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.ClipRect;
import rs.lib.display.Image;
import rs.lib.display.TextureRegion;

public class SpriteTreeAtlas {
    private BaseTexture texture;
    private Map<String, ClipRect> regions;

    public SpriteTreeAtlas(BaseTexture texture, Map<String, ClipRect> regions) {
        this.texture = texture;
        this.regions = regions;
    }

    /**
     * Releases the texture and drops both references; the atlas cannot be used afterwards.
     */
    public void dispose() {
        this.texture.dispose();
        this.texture = null;
        this.regions = null;
    }

    public Image getImage(String name) {
        TextureRegion region = this.getRegion(name);
        if (region == null) {
            return null;
        } else {
            Image image = new Image(region);
            image.name = name;
            return image;
        }
    }

    /**
     * Each call builds a new TextureRegion. A missing name throws in beta mode and gives null
     * otherwise, and getImage and getRegions behave the same way.
     */
    public TextureRegion getRegion(String name) {
        ClipRect record = (ClipRect)this.regions.get(name);
        if (record == null) {
            if (Logger.betaMode) {
                throw new RuntimeException("BETA, region not found, name=" + name);
            }

            return null;
        } else {
            TextureRegion region = new TextureRegion(this.texture, record);
            return region;
        }
    }

    public TextureRegion[] getRegions(String name) {
        return this.getRegions(name, (ArrayList)null);
    }

    /**
     * When out is given it is appended to, so its earlier contents come first in the returned
     * array, which is a fresh copy of the list.
     */
    public TextureRegion[] getRegions(String prefix, ArrayList<TextureRegion> out) {
        if (out == null) {
            out = new ArrayList();
        }

        ArrayList<String> names = this.getRegionNames(prefix);
        for (String name : names) {
            out.add(this.getRegion(name));
        }

        return (TextureRegion[])out.toArray(new TextureRegion[0]);
    }

    public ArrayList<String> getRegionNames(String prefix) {
        ArrayList<String> names = new ArrayList();
        for (String name : this.regions.keySet()) {
            // indexOf(prefix) == 0 tests for a prefix; an empty prefix matches every name.
            if (name.indexOf(prefix) == 0) {
                names.add(name);
            }
        }

        Collections.sort(names,(a,b) -> compareNames(a, b));
        return names;
    }

    /**
     * Nulls sort first. Otherwise characters are compared ignoring case, not numbers, so "Tree10"
     * sorts before "tree2" because '1' < '2'.
     */
    private static int compareNames(String a, String b) {
        if (a == null && b == null) {
            return 0;
        } else if (a == null) {
            return -1;
        } else {
            return b == null ? 1 : a.compareToIgnoreCase(b);
        }
    }

    public BaseTexture getTexture() {
        return this.texture;
    }

    /**
     * Unlike getRegion, returns the raw rectangle, and null for an unknown name in every mode.
     */
    public ClipRect getRegionData(String name) {
        return (ClipRect)this.regions.get(name);
    }
}
