/*
 * Stand-in for the Android support library's palette, whose packages no registry serves: only the
 * members the app calls.
 */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/** A colour palette of a bitmap. */
public class Palette {

    private final Swatch dominant;

    private Palette(Swatch dominant) {
        this.dominant = dominant;
    }

    /** The swatch of the bitmap's most common colour, or null when it has no opaque pixel. */
    public Swatch getDominantSwatch() {
        return dominant;
    }

    /** A colour and how many pixels have it. */
    public static class Swatch {

        private final int rgb;

        Swatch(int rgb) {
            this.rgb = rgb;
        }

        /** The colour's RGB. */
        public int getRgb() {
            return rgb;
        }
    }

    /** Called back on the UI thread with the palette. */
    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    /** Builds a palette from a bitmap. */
    public static class Builder {

        private final Bitmap bitmap;

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** Computes the palette off the UI thread and hands it to the listener on it. */
        public void generate(final PaletteAsyncListener listener) {
            new AsyncTask<Void, Void, Palette>() {
                @Override
                protected Palette doInBackground(Void... params) {
                    return generate(bitmap);
                }

                @Override
                protected void onPostExecute(Palette palette) {
                    listener.onGenerated(palette);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /** Counts the opaque pixels' colours, grouped to 4 bits a channel, and keeps the most common. */
        static Palette generate(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<Integer, Integer> counts = new HashMap<>();
            Integer best = null;
            for (int pixel : pixels) {
                if ((pixel >>> 24) < 128) {
                    continue;
                }
                int key = pixel & 0xF0F0F0;
                int count = counts.merge(key, 1, Integer::sum);
                if (best == null || count > counts.get(best)) {
                    best = key;
                }
            }
            // The colour is the bucket's key with each high nibble copied into the low one, so
            // 0x30A0F0 gives 0xFF33AAFF; the library averages the pixels instead.
            return new Palette(best == null ? null : new Swatch(0xFF000000 | best | ((best >> 4) & 0x0F0F0F)));
        }
    }
}
