/*
 * Maps a coordinate along one axis between local and screen space, using an offset, a pivot and an
 * optional fixed scale. toScreen and toLocal are inverse scalings by offset / Db, gated by
 * scaleEnabled. toScreenOffset and fromLocal are inverse moves toward the pivot, gated by
 * translateEnabled. A set fixedScale overrides both pairs, and a NaN offset makes each method an
 * identity.
 */
package rs.lib;

import rs.lib.event.Signal;

public class ViewTransform {
    public Signal changeListeners = new Signal();
    private float fixedScale = Float.NaN;
    private float offset = 0f;
    private float pivot = 0;
    private float scaleFactor = 0;
    private boolean scaleEnabled = true;
    private boolean translateEnabled = true;
    public void solveOffset (float p, float maxOffset, float x, float s) {
        float maxOffsetPart = p * maxOffset;
        // Solves for the offset from the pivot fraction p, the maximum offset, a position x and a
        // scale s, then derives the pivot from that result.
        float newOffset = maxOffset * s * (x - p) / (s * x - maxOffsetPart);
        ViewTransform dummy = new ViewTransform();
        pivot = maxOffsetPart / (maxOffset - newOffset);
        offset = newOffset;
    }

    public void setOffsetFromRatio (int page, int pageCount, float sBuffer) {
        // Float division: page 2 of 4 with sBuffer 100 gives 50, and a pageCount of 0 gives
        // infinity or NaN rather than an exception.
        float offset = (float)page * sBuffer / (float)pageCount;
        setOffset(offset);
    }


    public float toScreen (float x, float Db) {

        if (!scaleEnabled) {
            return x;
        }

        if (!Float.isNaN(fixedScale)) {
            return x * fixedScale;
        }
        if (Float.isNaN(offset)) {
            return x;
        }
        // With offset 50 and Db 100, x 10 maps to 5; toLocal maps 5 back to 10.
        float Da = offset;
        float X = x * Da / Db;
        return X;
    }

    public float toScreenOffset (float x_0, float Db) {

        if (!translateEnabled) {
            return x_0;
        }

        if (!Float.isNaN(fixedScale)) {
            return x_0 * fixedScale;
        }
        if (Db == 0) {
            return x_0;
        }
        if (Float.isNaN(offset)) {
            return x_0;
        }
        // Moves x_0 toward the pivot by the fraction (Db - offset) / Db: with pivot 100, offset 50
        // and Db 100, 0 maps to 50.
        float x_1 = x_0 + (pivot - x_0) * (Db - offset) / Db;
        return x_1;
    }

    public float toLocal (float X, float Db) {
        float x_local;

        if (!scaleEnabled) {
            return X;
        }

        if (!Float.isNaN(fixedScale)) {
            x_local = X / fixedScale;
            return x_local;
        }
        if (Float.isNaN(offset)) {
            return X;
        }
        X *= Db;
        float Da = offset;
        x_local = X / Da;
        return x_local;
    }

    public float fromLocal (float x_local, float Db) {

        if (!translateEnabled) {
            return x_local;
        }

        if (!Float.isNaN(fixedScale)) {
            float k = fixedScale;
            return x_local / k;
        }
        float x_0;
        if (Float.isNaN(offset)) {
            x_0 = x_local;
            return x_0;
        }
        // Undoes toScreenOffset: with k as above, x_1 = x_0 (1 - k) + pivot k, so x_0 = (x_1 -
        // pivot k) / (1 - k).
        float k = (Db - offset) / Db;
        x_local -= pivot * k;
        k = 1 - k;
        x_0 = x_local / k;

        return x_0;
    }


    public float fromScreen (float X) {
        float x_0 = offset / (1 - X / pivot);
        return x_0;
    }

    public float getZoom (float x_0) {
        if (!Float.isNaN(fixedScale)) {
            return fixedScale;
        }
        // Zero in either value gives zoom 1 instead of dividing.
        if (scaleFactor == 0 || x_0 == 0) {
            return 1;
        }
        return scaleFactor / x_0;
    }

    public void reset () {
    }

    public void setScaleEnabled (boolean value) {
        scaleEnabled = value;
    }

    public void setTranslateEnabled (boolean value) {
        translateEnabled = value;
    }

    public float getScaleFactor () {
        return scaleFactor;
    }

    public void setScaleFactor (float value) {
        this.scaleFactor = value;
    }

    public void setOffset (float value) {
        offset = value;
    }

}
