package it.chengdazhi.styleimageview;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Stand-in for the StyleImageView library (not served by a registry). updateStyle() shows the
 * view's bitmap through the mode's colour matrix, on a drawable of its own, so that a later
 * setImageBitmap shows the plain image again. No animation.
 */
public class Styler {
    private final ImageView imageView;
    private int mode;

    private Styler(ImageView imageView, int mode) {
        this.imageView = imageView;
        this.mode = mode;
    }

    public Styler setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public Styler updateStyle() {
        Drawable shown = imageView.getDrawable();
        float[] matrix = matrix(mode);
        if (shown instanceof BitmapDrawable && matrix != null) {
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            BitmapDrawable styled = new BitmapDrawable(imageView.getResources(), bitmap);
            styled.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
            imageView.setImageDrawable(styled);
        }
        return this;
    }

    /**
     * 1 grayscale, 2 invert, 3 RGB to BGR, 4 sepia, 5 black and white, 6 bright, 7 vintage,
     * 8 kodachrome, 9 technicolor; any other mode has none.
     */
    static float[] matrix(int mode) {
        switch (mode) {
            case 1:
                return new float[]{.299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0,
                        .299f, .587f, .114f, 0, 0, 0, 0, 0, 1, 0};
            case 2:
                return new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0};
            case 3:
                return new float[]{0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0};
            case 4:
                return new float[]{.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0,
                        .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0};
            case 5:
                // Grey pushed to full contrast: dark pixels go black, light ones white.
                return new float[]{1.5f, 1.5f, 1.5f, 0, -255, 1.5f, 1.5f, 1.5f, 0, -255,
                        1.5f, 1.5f, 1.5f, 0, -255, 0, 0, 0, 1, 0};
            case 6:
                return new float[]{1.2f, 0, 0, 0, 40, 0, 1.2f, 0, 0, 40, 0, 0, 1.2f, 0, 40, 0, 0, 0, 1, 0};
            case 7:
                return new float[]{.63f, .32f, .05f, 0, 20, .2f, .55f, .1f, 0, 15,
                        .15f, .2f, .4f, 0, 10, 0, 0, 0, 1, 0};
            case 8:
                return new float[]{1.13f, -.4f, .27f, 0, 15, -.02f, 1.06f, -.05f, 0, 0,
                        -.06f, -.1f, 1.16f, 0, 0, 0, 0, 0, 1, 0};
            case 9:
                return new float[]{1.9f, -.86f, -.05f, 0, 10, -.23f, 1.41f, -.09f, 0, 0,
                        -.37f, -.27f, 1.6f, 0, 0, 0, 0, 0, 1, 0};
            default:
                return null;
        }
    }

    public static class Builder {
        private final ImageView imageView;
        private final int mode;

        public Builder(ImageView imageView, int mode) {
            this.imageView = imageView;
            this.mode = mode;
        }

        public Builder enableAnimation(long duration) {
            return this;
        }

        public Styler build() {
            return new Styler(imageView, mode);
        }
    }
}
