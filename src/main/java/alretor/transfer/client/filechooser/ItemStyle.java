/*
 * Holds the display settings for browser items and parses them from strings, such as colors, a
 * view mode and a percentage text scale. Sentinels mean unset: -1 for icon size, name indent and
 * icon resource, and null for colors, which leaves the layout's own values in place. copyFrom
 * copies every value setting from another style but not the icon or background drawables.
 */
package alretor.transfer.client.filechooser;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.Serializable;

import app.crypto.Logger;

public class ItemStyle implements Serializable {
    /**
     * Log tag for parse failures.
     */
    private static final String TAG = ItemStyle.class.getName();


    private float textScale = 1f;
    /**
     * 0 simple list, 1 list (default), 2 details, 3 grid.
     */
    private int viewMode = 1;
    private int columnCount = 1;
    private Integer backgroundColor = null;
    private Integer textColor = null;
    private Drawable icon = null;
    private Integer highlightColor = null;
    private Drawable background = null;
    private int iconResId = -1;
    private String label = null;
    private boolean singleLine = false;
    private boolean underline = false;
    private boolean bold = false;
    /**
     * -1 in either icon dimension keeps the layout's icon size; both must be set for the style
     * size to apply.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;
    private int nameIndent = -1;

    /**
     * A null source leaves this style unchanged; the icon and background drawables are not copied
     * and keep their current values.
     */
    public void copyFrom(ItemStyle s) {
        if (s != null) {
            this.viewMode = s.getViewMode();
            this.textScale = s.getTextScale();
            this.backgroundColor = s.getBackgroundColor();
            this.textColor = s.getTextColor();
            this.highlightColor = s.getHighlightColor();
            this.columnCount = s.getColumnCount();
            this.iconResId = s.getIconResId();
            this.label = s.getLabel();
            this.iconWidth = s.getIconWidth();
            this.iconHeight = s.getIconHeight();
            this.singleLine = s.isSingleLine();
            this.underline = s.isUnderline();
            this.bold = s.isBold();
            this.nameIndent = s.getNameIndent();
        }
    }

    /**
     * A missing leading '#' is added, so "ff8800" and "#ff8800" parse the same. Unparseable input
     * is logged and yields null, meaning no color override.
     */
    private Integer parseColor(String str) {
        Integer result = null;
        if (str != null) {
            try {
                String c = str;
                if (!c.startsWith("#")) c = "#" + c;
                result = Color.parseColor(c);
            } catch (Exception ex) {
                Logger.debug(TAG, ex.getMessage(), ex);
            }
        }
        return result;
    }

    // 0: simple list, 1: list, 3: grid, anything else: details (2)
    public void setViewMode(String viewMode) {
        // Only the first character of a numeric value is checked, so "10" gives mode 1 and "30"
        // gives mode 3. Names match ignoring case. Null, empty or any other text, such as
        // "details" or "2", gives details mode (2).
        boolean found = false;
        if (viewMode != null) {
            if (viewMode.toLowerCase().startsWith("0") || viewMode.equalsIgnoreCase("simplelist")) {
                this.viewMode = 0;
                found = true;
            } else if (viewMode.toLowerCase().startsWith("1") || viewMode.equalsIgnoreCase("list")) {
                this.viewMode = 1;
                found = true;
            } else if (viewMode.toLowerCase().startsWith("3") || viewMode.equalsIgnoreCase("grid")) {
                this.viewMode = 3;
                found = true;
            }
        }
        if (!found) {
            this.viewMode = 2;
        }
    }

    /**
     * Only values ending in '%' are parsed, so "80%" or "80 %" gives 0.8. Without a '%' or with a
     * bad number the scale is unchanged, and null resets it to 1.
     */
    public void setTextScale(String textScale) {
        if (textScale != null) {
            if (textScale.endsWith("%")) {
                try {
                    String f = textScale.substring(0, textScale.length() - 1).trim();
                    float s = Float.parseFloat(f);
                    this.textScale = (float) (s / 100f);
                } catch (NumberFormatException ex) {
                    Log.d(TAG, ex.getMessage(), ex);
                }
            }
        } else {
            this.textScale = 1;
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    public float getTextScale() {
        return textScale;
    }

    public void setBackgroundColor(String color) {
        // Null or unparseable input clears the color rather than keeping the previous one; the
        // same holds for the text and highlight colors.
        backgroundColor = parseColor(color);
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setTextColor(String color) {
        textColor = parseColor(color);
    }

    /**
     * Null means use the layout's original text color.
     */
    public Integer getTextColor() {
        return textColor;
    }


    public int getIconResId() {
        return iconResId;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setHighlightColor(String color) {
        highlightColor = parseColor(color);
    }

    public Integer getHighlightColor() {
        return highlightColor;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public int getNameIndent() {
        return nameIndent;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }
}
