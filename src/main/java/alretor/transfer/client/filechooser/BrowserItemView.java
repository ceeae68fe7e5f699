/*
 * Builds one horizontal row of a file browser for a single entry, showing its icon or thumbnail,
 * its name, its size and its modification date. The constructor inflates the row layout and
 * applies the style's icon size and name tweaks. It then reads the resulting text sizes, paddings,
 * heights, gravity and color into fields as baselines, builds the size formatter and calls bind.
 * bind fills the views from an entry and works from those baselines, so binding again does not
 * compound earlier scaling or padding. The style's view mode decides the columns: size is hidden
 * in simple-list mode, and the date shows only in details mode.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.crypto.AppUtils;
import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;

public class BrowserItemView extends LinearLayout {

    private FileSizeFormatter sizeFormatter = null;
    private ImageView iconView = null;
    private TextView nameView = null;
    private TextView sizeView = null;
    private TextView dateView = null;
    private FileSystem iconProvider = null;
    private ItemStyle style = null;
    /**
     * Baselines captured from the inflated views after the constructor's style tweaks; bind scales
     * and restores from these rather than from the views' current values.
     */
    private float nameTextSize = 0;
    private float sizeTextSize = 0;
    private float dateTextSize = 0;
    private int namePaddingRight = 0;
    private int namePaddingLeft = 0;
    private int nameHeight = 0;
    private int nameGravity = Gravity.TOP;
    private int nameTextColor = 0;
    private int sizeHeight = 0;
    /**
     * Fallback icon size in px; when an item is given it is overwritten by the inflated icon's
     * layout size.
     */
    private int iconWidth = 32;
    private int iconHeight = 32;
    /**
     * Month without leading zero, two-digit day and year, 24-hour time.
     */
    private SimpleDateFormat dateFormat = null;

    public BrowserItemView(Context context, FileSystem iconProvider, FileEntry item, ItemStyle style) {
        super(context);
        this.iconProvider = iconProvider;
        this.style = style;
        this.dateFormat = new SimpleDateFormat("M/dd/yy HH:mm");

        setOrientation(HORIZONTAL);

        // With a null item nothing is inflated, so the views and sizeFormatter stay null and the
        // row is empty; bind and formatSize need a row built with an item.
        if (item != null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is attached to this row by addView after bind has
            // filled it.
            View content = inflater.inflate(R.layout.browser_content, null, true);

            iconView = (ImageView) content.findViewById(R.id.browser_item_icon);
            // Style icon sizes are in dp and converted to px; -1 in either dimension keeps the
            // layout's own size.
            if (style != null && style.getIconWidth() != -1 && style.getIconHeight() != -1) {
                iconView.getLayoutParams().width = FileIconLoader.dpToPx(style.getIconWidth(), getContext());
                iconView.getLayoutParams().height = FileIconLoader.dpToPx(style.getIconHeight(), getContext());
            }

            if (iconView != null) iconWidth = iconView.getLayoutParams().width;
            if (iconView != null) iconHeight = iconView.getLayoutParams().height;

            nameView = (TextView) content.findViewById(R.id.browser_item_name);

            // A name indent replaces only the left padding and keeps the other three sides.
            if(style != null && style.getNameIndent() != -1) nameView.setPadding(FileIconLoader.dpToPx(style.getNameIndent(), getContext()), nameView.getPaddingTop(), nameView.getPaddingRight(), nameView.getPaddingBottom());
            if(style != null && style.isBold()) nameView.setTypeface(null, Typeface.BOLD);
            if(style != null && style.isUnderline()) nameView.setPaintFlags(nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            if (iconView != null) iconWidth = iconView.getLayoutParams().width;
            if (iconView != null) iconHeight = iconView.getLayoutParams().height;

            // Read after the indent is applied, so the indent becomes the baseline left padding
            // that bind restores when there is no thumbnail.
            namePaddingRight = nameView.getPaddingRight();
            namePaddingLeft = nameView.getPaddingLeft();
            nameTextSize = nameView.getTextSize();
            nameTextColor = nameView.getCurrentTextColor();
            nameHeight = nameView.getLayoutParams().height;
            nameGravity = nameView.getGravity();

            sizeView = (TextView) content.findViewById(R.id.browser_item_size);
            if (sizeView != null) {
                sizeTextSize = sizeView.getTextSize();
                sizeHeight = sizeView.getLayoutParams().height;
            }

            dateView = (TextView) content.findViewById(R.id.browser_item_date);
            if (dateView != null) {
                dateTextSize = dateView.getTextSize();
            }

            // Unit labels for bytes, KB, MB and GB plus the number pattern all come from string
            // resources.
            sizeFormatter = new FileSizeFormatter(
                    getResources().getString(R.string.browser_size_b_label),
                    getResources().getString(R.string.browser_size_kb_label),
                    getResources().getString(R.string.browser_size_mb_label),
                    getResources().getString(R.string.browser_size_gb_label),
                    new DecimalFormat(getResources().getString(R.string.browser_size_format)));

            // Filled before being added, so the row is attached already showing the entry.
            bind(item);
            addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public String formatSize(long size) {
        return sizeFormatter.formatSize(size);
    }

    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * A style text color overrides; without one the name view's original color is restored, which
     * also resets size and date views colored by an earlier bind. With no style the view is left
     * unchanged.
     */
    public void applyTextColor(TextView view) {
        if (style != null && view != null) {
            Integer c = style.getTextColor();
            if (c != null) view.setTextColor(c);
            else view.setTextColor(nameTextColor);
        }
    }

    public void bind(FileEntry item) {
        // Start from the icon size read at construction; a thumbnail replaces these with its own
        // size.
        int iconW = iconWidth;
        int iconH = iconHeight;

        // Get thumbnail image
        Bitmap img = iconProvider.loadThumbnail(item);
        // Thumbnail path: a selected entry gets the sync overlay when it has a sync type (not -1)
        // and then the check overlay; an unselected entry gets only the sync overlay, or the plain
        // bitmap when there is no sync type.
        if (img != null) {
            Bitmap b = img;
            if(item.isSelected()) {
                if(item.getSyncType() != -1) {
                    b = FileIconLoader.drawSyncModeOverlay(b, item.getSyncType(), iconView, getContext());
                }
                FileIconLoader.drawCheckOverlay(b, iconView, getContext());
            }else if(item.getSyncType() != -1) {
                FileIconLoader.drawSyncModeOverlay(b, item.getSyncType(), iconView, getContext());
            }else {
                iconView.setImageBitmap(b);
            }
            // The thumbnail's pixel dimensions are passed through dpToPx, the same conversion used
            // for the style sizes.
            iconW = FileIconLoader.dpToPx(img.getWidth(), getContext());
            iconH = FileIconLoader.dpToPx(img.getHeight(), getContext());
        }

        if (img == null) {
            // Load icon image
            int res = iconProvider.getSystemIcon(item);
            S3ProfileSettings settings = AppUtils.toS3Design(iconProvider);
            if (res != -1) {
                // A selected icon is decoded to a bitmap so that the unified-status copy, the sync
                // overlay and the check overlay can each be applied in turn.
                if(item.isSelected()) {
                    Bitmap b = BitmapFactory.decodeResource(getResources(), res);
                    if(item.getUnifiedStatus() != -1) {
                        // Set bitmap copy to view
                        b = FileIconLoader.setBitmapCopy(b, item, iconView, getContext(), settings);

                    }
                    if (item.getSyncType() != -1) {
                        b = FileIconLoader.drawSyncModeOverlay(b, item.getSyncType(), iconView, getContext());
                    }
                    FileIconLoader.drawCheckOverlay(b, iconView, getContext());
                }else if(iconView != null){
                    if(item.getSyncType() != -1) {
                        Bitmap b = BitmapFactory.decodeResource(getResources(), res);
                        if(item.getUnifiedStatus() != -1) {
                            // Set bitmap copy to view
                            b = FileIconLoader.setBitmapCopy(b, item, iconView, getContext(), settings);

                        }
                        if (item.getSyncType() != -1) {
                            b = FileIconLoader.drawSyncModeOverlay(b, item.getSyncType(), iconView, getContext());
                        }
                    }else if(item.getUnifiedStatus() != -1) {
                        Bitmap b = BitmapFactory.decodeResource(getResources(), res);
                        b = FileIconLoader.setBitmapCopy(b, item, iconView, getContext(), settings);
                    }else{
                        iconView.setImageResource(res);
                    }
                }
            }
        }

        // Applies either the thumbnail-derived size or the constructor's size, so a thumbnail size
        // from an earlier bind does not linger.
        if (iconView != null) iconView.getLayoutParams().width = iconW;
        if (iconView != null) iconView.getLayoutParams().height = iconH;

        // Set file or folder name; type 3 entries show their display name
        String name = item.getName();
        // Type 3 entries with a non-empty alternate name show it; when the name is still null, the
        // absolute path is shown.
        if(item.getType() == 3 && item.getAlternateName() != null && item.getAlternateName().length() > 0) {
            name = item.getAlternateName();
        }
        if (name == null) name = item.getAbsolutePath();
        nameView.setText(name);

        // Set metadata
        int type = item.getType();

        // Set when a thumbnail item's name is replaced by its display name; the date column then
        // shows getAlternateLastModified() instead of getModified().
        boolean nameAdjusted = false;
        int nameLPadding = namePaddingLeft;
        // Scales from the baseline, not the current size: a 40 px baseline at scale 0.8 gives 32
        // px on every bind. COMPLEX_UNIT_PX keeps it from being converted again.
        if (style != null) nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize * style.getTextScale());
        applyTextColor(nameView);
        if (style != null) {
            if (img != null) {

                // Left padding is 4 dp plus the thumbnail width, both converted to px, so the name
                // starts to the right of the thumbnail.
                nameLPadding = FileIconLoader.dpToPx(4, getContext()) + FileIconLoader.dpToPx(img.getWidth(), getContext());

                nameView.setGravity(Gravity.CENTER_VERTICAL);
                nameView.getLayoutParams().height = FileIconLoader.dpToPx(img.getHeight(), getContext());
                if (dateView != null)
                    dateView.getLayoutParams().height = FileIconLoader.dpToPx(img.getHeight(), getContext());

                // Any non-null alternate name, even an empty one, replaces the name here for
                // thumbnail rows of any type, and switches the date to the alternate timestamp.
                if (item.getAlternateName() != null) {
                    nameAdjusted = true;
                    String text = item.getAlternateName();

                    nameView.setText(text);
                }
            } else {
                // Without a thumbnail, restores the captured gravity and heights; the date view
                // takes the size view's baseline height.
                nameView.setGravity(nameGravity);
                nameView.getLayoutParams().height = nameHeight;
                if (dateView != null)
                    dateView.getLayoutParams().height = sizeHeight;
            }

            // view mode 0: simple list
            if (style != null && style.getViewMode() == 0) {
                // Simple-list mode trims the right padding to 1 px and follows the style's
                // single-line flag; every other mode forces one line and restores the baseline
                // right padding.
                nameView.setPadding(nameLPadding, nameView.getPaddingTop(), 1, nameView.getPaddingBottom());
                nameView.setSingleLine(style.isSingleLine());
            } else {
                nameView.setSingleLine(true);
                nameView.setPadding(nameLPadding, nameView.getPaddingTop(), namePaddingRight, nameView.getPaddingBottom());
            }
        }
        if (sizeView != null) {
            if (style != null && style.getViewMode() == 0) {
                sizeView.setVisibility(TextView.GONE);
            } else {
                sizeView.setVisibility(TextView.VISIBLE);
            }

            // Size and date text shrink only for scales below 1; a scale of 1 or more leaves them
            // unchanged, e.g. at 0.5 they are half their baseline size.
            if (style != null && style.getTextScale() < 1)
                sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTextSize * style.getTextScale());
            // type 0: regular file
            if (item.getType() == 0) {
                // Only type 0 entries show a size; other types get blank text, so a size from an
                // earlier bind is cleared.
                long sz = item.getSize();

                sizeView.setText(formatSize(sz));
            } else {
                sizeView.setText("");
            }
            applyTextColor(sizeView);
        }
        if (dateView != null) {
            if (style != null && style.getTextScale() < 1)
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize * style.getTextScale());
            // view mode 2: details
            if (style != null && style.getViewMode() == 2)
                dateView.setVisibility(TextView.VISIBLE);
            else
                dateView.setVisibility(TextView.GONE);
            // Outside details mode the date view is hidden and its text is not rewritten.
            if (style != null && style.getViewMode() == 2) {

                // type 0: file, type 1: directory
                if (item.getType() == 0 || item.getType() == 1) {
                    long dt = item.getModified();
                    // A timestamp of 0 or less shows as blank rather than as a date.
                    if (nameAdjusted) dt = item.getAlternateLastModified();
                    if (dt > 0) {
                        dateView.setText(formatDate(new Date(dt)));
                    } else {
                        dateView.setText("");
                    }
                } else {
                    dateView.setText("");
                }
            }
            applyTextColor(dateView);
        }
    }
}
