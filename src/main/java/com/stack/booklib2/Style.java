/*
 * Defines the reading styles as enums, plus a small holder that pairs a text size with a
 * background style. The settings screen stores background and font choices by enum ordinal, so the
 * order of the constants is part of the saved data. Inserting or reordering constants changes what
 * a stored number selects.
 */
package com.stack.booklib2;

import android.graphics.Color;

public class Style {
    private TextSize size;
    private BackgroundStyle bgStyle;

    public Style() {

    }

    public Style(TextSize size, BackgroundStyle bgStyle, Color textColor) {
        this.size = size;
        this.bgStyle = bgStyle;
    }

    public BackgroundStyle getBgStyle() {
        return bgStyle;
    }

    public TextSize getSize() {
        return size;
    }


    public void setBgStyle(BackgroundStyle bgStyle) {
        this.bgStyle = bgStyle;
    }

    public void setSize(TextSize size) {
        this.size = size;
    }

    public enum TextSize {
        SMALL(14), MEDIUM(16), LARGE(18), USER_DEFINED(12);
        private int textSize;

        TextSize(int textSize) {
            this.textSize = textSize;
        }

        public int getTextSize() {
            return this.textSize;
        }

        /**
         * Enum constants are single shared instances, so this changes the size of that constant
         * for the whole process, not for one Style.
         */
        public void setTextSize(Integer newSize) {
            this.textSize = newSize;
        }
    }

    public enum BackgroundStyle {
        /**
         * Each constant holds a background resource, a preview resource (the same one as the
         * background in every constant here) and a text color as a hex string. Black uses the
         * platform's own color resource.
         */
        Beige(R.drawable.inner_bg, R.drawable.inner_bg, "#380700"), Light(R.drawable.bg1, R.drawable.bg1, "#222222"),
        Dark(R.drawable.bg_2, R.drawable.bg_2, "#aaaaaa"),
        Black(android.R.color.black, android.R.color.black, "#aaaaaa"), DarkGrey(R.color.dark_grey, R.color.dark_grey, "#aaaaaa"),
        LightGrey(R.color.light_grey, R.color.light_grey, "#aaaaaa"),
        LightBlack(R.color.light_black, R.color.light_black, "#aaaaaa"),
        LightBlue(R.color.light_blue, R.color.light_blue, "#212121");

        private int bgRes;
        private int bgPreviewRes;
        private String textColor;

        BackgroundStyle(int bgRes, int bgPreviewRes, String textColor) {
            this.bgRes = bgRes;
            this.bgPreviewRes = bgPreviewRes;
            this.textColor = textColor;
        }

        public int getBgPreviewRes() {
            return bgPreviewRes;
        }

        public int getBgRes() {
            return bgRes;
        }

        public String getTextColor() {
            return textColor;
        }
    }

    public enum FontType {
        /**
         * Each path is an asset font file name. Default names the same file OptionsMenu loads for
         * its items.
         */
        Default("Parangon 330C.otf"), Arial("ARIA.TTF"), TimesNewRoman("TIMES.TTF"),
        Gothic("GOTHIC.TTF"),
        Verdana("verdana.ttf");
        private String path;

        FontType(String resName) {
            this.path = resName;
        }

        public String getPath() {
            return path;
        }
    }

}
