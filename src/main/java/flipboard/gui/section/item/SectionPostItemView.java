/*
 * Shows one feed item as a card with title, excerpt, byline, images, image attribution and a flip
 * button, all placed by hand. bind stores the item and fills the child views; onMeasure then picks
 * one of five LayoutMode values and sizes every child; onLayout places the children from that same
 * state. layoutMode, isLargeLayout, hasImageAttribution, canShareLink and isRightToLeft are set in
 * bind or onMeasure and read in onLayout. bind must run before the first measure, because
 * onMeasure and onLayout read item without a null check.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionItemView;
import flipboard.gui.section.LegalTextStyler;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.ToolboxUtils;
import flipboard.util.StringUtils;

import java.util.Collections;
import java.util.List;

/**
 * This view is also the click and long-click listener handed to the image group, so taps on the
 * images reach the listeners set on the card itself.
 */
public final class SectionPostItemView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionItem {
    FLStaticTextView titleView;
    FLStaticTextView excerptView;
    FLMediaViewGroup imageView;
    View gradientView;

    /** Top half-gradient on the image; only used in layout {@link LayoutMode#IMAGE_RIGHT}. */
    View gradientTopView;

    FLStaticTextView attributionTextView;
    AttributionItemView attributionItem;
    /**
     * Holds one LayoutMode constant. onMeasure sets it on every pass and onLayout branches on it,
     * so layout depends on a measure having run first.
     */
    int layoutMode;
    /**
     * Copied from the item in bindContent. It decides whether the flip button and its label are
     * shown, measured and placed.
     */
    boolean canShareLink;
    FLChameleonImageView flipButton;
    View flipLabel;

    /**
     * Set in bind from the item's language. In onLayout it moves the title to the right edge for
     * right-to-left text.
     */
    private boolean isRightToLeft = false;
    /**
     * Small gap in pixels, read from resources in the constructor. It separates stacked children
     * and is subtracted from heights and widths throughout measuring.
     */
    private int itemSpacingMini;

    /**
     * Set in bindContent when the item carries image attribution text. It decides whether
     * attributionTextView is measured, placed and subtracted from image heights.
     */
    private boolean hasImageAttribution;

    /** when true the image is laid out edge to edge ("full-bleed") */
    private boolean fullBleed;

    /**
     * Reset to false at the start of each onMeasure. It becomes true only in FULL_BLEED when the
     * item spec meets both large thresholds, and it then splits the text into a half-width column
     * below the image.
     */
    private boolean isLargeLayout = false;

    /**
     * Set by bind. onMeasure and onLayout read it directly.
     */
    FeedItem item;

    public SectionPostItemView(Context context) {
        super(context);

        // Inflating item_post with this view as parent makes its children direct children, so the
        // findViewById calls below resolve them.
        View.inflate(getContext(), R.layout.item_post, this);
        int space = getResources().getDimensionPixelSize(R.dimen.item_space);
        // The padding is the same item_space on all sides. Turning off clipToPadding lets
        // FULL_BLEED draw its image from (0,0), across the padding.
        setPadding(space, space, space, space);
        setClipToPadding(false);
        itemSpacingMini = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        titleView = (FLStaticTextView) findViewById(R.id.title);
        excerptView = (FLStaticTextView) findViewById(R.id.excerpt);
        imageView = (FLMediaViewGroup) findViewById(R.id.image);
        gradientView = findViewById(R.id.gradient);
        gradientTopView = findViewById(R.id.gradient_top_half);
        attributionTextView = (FLStaticTextView) findViewById(R.id.post_image_attribution);
        // The attribution row is inflated with no parent and then added by hand, so it is a child
        // of this view but not part of item_post.
        attributionItem = (AttributionItemView) View.inflate(getContext(), R.layout.attribution_item, null);
        addView(attributionItem);
        flipButton = (FLChameleonImageView) findViewById(R.id.flip_button);
        flipLabel = findViewById(R.id.flip_label);
    }

    @Override
    public final void onClick(View view) {
        performClick();
    }

    @Override
    public final boolean onLongClick(View view) {
        return performLongClick();
    }

    @Override
    public final void setActionClickListener(int id, OnClickListener listener) {
        View view = null;
        switch (id) {
            case 0:
                view = flipButton;
                break;
        }
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    public final FeedItem getItem() {
        return item;
    }

    public final void setIsFullBleed(boolean isFullBleed) {
        this.fullBleed = isFullBleed;
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final boolean isActionVisible(int id) {
        return false;
    }

    @Override
    public final boolean isCompact() {
        return false;
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        // Worked out once per bind so that onLayout need not look up the language direction again
        // for the title.
        isRightToLeft = StringUtils.getTextDirection(item.getLanguage()) == View.LAYOUT_DIRECTION_RTL;
        bindContent(section, item);
        attributionItem.setItem(section, item);
    }

    private void bindContent(Section section, FeedItem item) {
        // A null title only hides the view. Measuring and layout skip titleView unless it is
        // VISIBLE, so it then takes no space.
        String title = item.getStrippedTitle();
        if (title != null) {
            titleView.setText(title, item.getLanguage());
        } else {
            titleView.setVisibility(INVISIBLE);
        }

        canShareLink = item.getCanShareLink();

        // When there is no stripped excerpt, the primary item's plain text is used instead. If
        // both are null, the excerpt view is hidden.
        String excerpt = item.getStrippedExcerptText();
        if (excerpt == null) {
            excerpt = item.getPrimaryItem().getPlainText();
        }
        // The byline is the legal text (unless the section hides it) joined to the author with " /
        // ", then set before the excerpt with a bullet. For example, legal "L", author "A" and
        // excerpt "E" give "L / A • E"; with no legal text the result is "A • E".
        if (excerpt != null) {
            String byline = null;
            String legalText = LegalTextStyler.getLegalText(item);
            if (legalText != null && !section.hideLegalText) {
                byline = legalText;
            }
            String author = item.getAuthorDisplayName();
            if (author != null) {
                if (byline == null) {
                    byline = author;
                } else {
                    byline += " / " + author;
                }
            }
            if (byline != null) {
                excerpt = byline + " \u2022 " + excerpt;
            }
            excerptView.setText(excerpt, item.getLanguage());
        } else {
            excerptView.setVisibility(INVISIBLE);
        }


        if (item.hasImage()) {
            // Attribution text is shown in upper case, and the flag is set so that onMeasure
            // reserves room for it.
            if (item.getImageAttribution() != null) {
                hasImageAttribution = true;
                attributionTextView.setText(item.getImageAttribution().toUpperCase());
                attributionTextView.setVisibility(VISIBLE);
            }
            // Asks for croppable images with argument 4. If the list is empty, the single
            // available image is used instead.
            List<Image> images = item.getCroppableImages(4);
            if (images.size() > 0) {
                imageView.setImages(images, this, this);
            } else {
                imageView.setImages(Collections.singletonList(item.getAvailableImage()), this, this);
            }
        } else {
            // GONE here is what makes onMeasure pick TEXT_ONLY unless the card is full-bleed.
            imageView.setVisibility(GONE);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These dimensions are read again in the image branch below. In the FULL_BLEED and
        // TEXT_ONLY paths they keep these values and feed the width > 0 check further down.
        Image image = item.getAvailableImage();
        int width = (image != null ? image.getOriginal_width() : 0);
        int height = (image != null ? image.getOriginal_height() : 0);

        int itemWidth = MeasureSpec.getSize(widthMeasureSpec);
        int itemHeight = MeasureSpec.getSize(heightMeasureSpec);

        int contentWidth = itemWidth - getPaddingLeft() - getPaddingRight();
        int contentHeight = itemHeight - getPaddingTop() - getPaddingBottom();
        // Density turns pixel sizes into dp for the title-size thresholds. If density is not
        // positive, pixel values are used as they are.
        float scale = getResources().getDisplayMetrics().density;
        float contentWidthInDp;
        float contentHeightInDp;
        if (scale > 0) {
            contentWidthInDp = contentWidth / scale;
            contentHeightInDp = contentHeight / scale;
        } else {
            contentWidthInDp = contentWidth;
            contentHeightInDp = contentHeight;
        }

        // The full-bleed flag wins even when there is no image. After that, a hidden image, a zero
        // content size or zero image dimensions all fall back to TEXT_ONLY. IMAGE_LEFT is reached
        // only with non-zero width and height, which the divisions further down rely on.
        if (fullBleed) {
            layoutMode = LayoutMode.FULL_BLEED;
            // In full-bleed the text sits over the image, so the attribution row is inverted. The
            // large-layout check below sets it back.
            attributionItem.setInverted(true);
        } else if (imageView.getVisibility() != VISIBLE) {
            layoutMode = LayoutMode.TEXT_ONLY;
        } else if (contentWidth == 0 || contentHeight == 0) {
            layoutMode = LayoutMode.TEXT_ONLY;
        } else {
            float pageRatio = (float)contentWidth / (float)contentHeight;
            image = item.getAvailableImage();
            width = (image != null ? image.getOriginal_width() : 0);
            height = (image != null ? image.getOriginal_height() : 0);
            if (width == 0 || height == 0) {
                layoutMode = LayoutMode.TEXT_ONLY;
            } else {
                // Dp left over after the image is scaled to the full content width. For example,
                // content 600x800 px at density 2 with a 1200x600 image: the image takes 300 px,
                // 500 px remain, giving 250 dp. That is above 240, the image is landscape and
                // wider than 200 px, so the result is IMAGE_TOP.
                int titleHeight = (int) ((contentHeight - (float) height / width * contentWidth) / getResources().getDisplayMetrics().density);
                if (titleHeight > 240 && width > height && width > contentWidth/3) {
                    layoutMode = LayoutMode.IMAGE_TOP;
                } else {
                    // IMAGE_RIGHT is chosen when the content is more than twice as wide, relative
                    // to its height, as the image. For example, content 800x400 (ratio 2) with a
                    // 600x800 image (ratio 0.75) gives 2.67, so IMAGE_RIGHT.
                    float ratio = (float) width / (float) height;
                    if (ratio > 0 && pageRatio / ratio > 2) {
                        layoutMode = LayoutMode.IMAGE_RIGHT;
                    } else {
                        layoutMode = LayoutMode.IMAGE_LEFT;
                    }
                }
            }
        }

        // The top gradient shows only in IMAGE_RIGHT, and a remeasure starts from the small layout.
        gradientTopView.setVisibility(layoutMode == LayoutMode.IMAGE_RIGHT ? View.VISIBLE : View.GONE);
        // The large layout applies only to FULL_BLEED items at least as big as both ToolboxUtils
        // thresholds. It turns off inversion because the text then sits below the image.
        isLargeLayout = false;
        if (itemWidth >= ToolboxUtils.getLargeWidthThreshold() && itemHeight >= ToolboxUtils.getLargeHeightThreshold()) {
            if(layoutMode == LayoutMode.FULL_BLEED){
                isLargeLayout = true;
                attributionItem.setInverted(false);
            }

        }

        // The title size depends on the content size in dp and on the title length. Small is used
        // below 300 dp wide, below 271 dp tall or over 100 characters. Large needs more than 500
        // dp wide, more than 271 dp tall and fewer than 60 characters. Anything else is normal:
        // for example, 600x400 dp gives large for a 50-character title and normal for an
        // 80-character one.
        int titleLength = item.getTitle() != null ? item.getTitle().length() : 0;

        if (contentWidthInDp < 300 || contentHeightInDp < 271 || titleLength > 100) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.section_post_title_small_tablet));
        } else if (contentWidthInDp > 500 && contentHeightInDp > 271 && titleLength < 60){
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.section_post_title_large));
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.section_post_title_normal_tablet));
        }


        // height left for the title, attribution and excerpt
        int availableHeight;

        // IMAGE_TOP measures the image at full width, capped at 3/5 of the content height, with
        // the attribution below it. For example, content height 1000, image 600, attribution 40
        // and spacing 8 leave 352 for the text.
        if (width > 0 && layoutMode == LayoutMode.IMAGE_TOP) {
            int heightBelowAttribution;
            if (hasImageAttribution) {
                attributionTextView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight / 2, MeasureSpec.AT_MOST));
                heightBelowAttribution = Math.max(0, contentHeight - attributionTextView.getMeasuredHeight());
            } else {
                heightBelowAttribution = contentHeight;
            }

            imageView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight*3/5,MeasureSpec.AT_MOST));
            availableHeight = Math.max(0, heightBelowAttribution - imageView.getMeasuredHeight() - itemSpacingMini);
        } else {
            availableHeight = contentHeight;
        }

        int textWidth;
        // IMAGE_RIGHT measures the attribution first so its height can be taken off the image's
        // exact height. The image is capped at half the width, the top gradient copies the image
        // size, and the attribution is then remeasured to the image width. The text gets the width
        // that is left.
        if (layoutMode == LayoutMode.IMAGE_RIGHT) {
            if (hasImageAttribution) {
                attributionTextView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight / 2, MeasureSpec.AT_MOST));
            }
            imageView.measure(MeasureSpec.makeMeasureSpec(contentWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight-attributionTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            gradientTopView.measure(MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            if (hasImageAttribution) {
                attributionTextView.measure(MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(attributionTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            textWidth = contentWidth - (imageView.getMeasuredWidth() + itemSpacingMini);
        } else {
            textWidth = contentWidth;
        }

        // In the large layout the text column is half the content width, whatever the mode branch
        // above set.
        if (isLargeLayout) {
            textWidth = contentWidth / 2;
        }

        int attributionWidth = textWidth;
        // selected is true only for non-large FULL_BLEED or IMAGE_RIGHT, where the button sits
        // over the image.
        if (canShareLink) {
            flipButton.setVisibility(VISIBLE);
            flipLabel.setVisibility(VISIBLE);
            boolean selected = !isLargeLayout && (layoutMode == LayoutMode.FULL_BLEED || layoutMode == LayoutMode.IMAGE_RIGHT);
            flipButton.setImageResource(R.drawable.action_flip);
            StringUtils.setViewEnabled(flipButton, selected, false);

            if (flipButton != null) {
                // The label is measured to the button's exact size because onLayout places it on
                // the button's bounds. The title loses the button width plus a gap; in FULL_BLEED
                // the attribution row loses only the button width.
                flipButton.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                flipLabel.measure(MeasureSpec.makeMeasureSpec(flipButton.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(flipButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
                if (layoutMode == LayoutMode.FULL_BLEED) {
                    attributionWidth = textWidth - flipButton.getMeasuredWidth();
                }
                textWidth = textWidth - (flipButton.getMeasuredWidth() + itemSpacingMini);
            }

        }

        if (layoutMode == LayoutMode.FULL_BLEED) {
            // The cap uses the full height spec, not the content height, and the image width is
            // the full width spec, because full-bleed lays the image out from (0,0) across the
            // padding.
            int maxImageHeight = MeasureSpec.getSize(heightMeasureSpec) * 4 / 5;
            int imageAttributionHeight = 0;
            // In the large layout the attribution is capped to half the width and not reserved
            // from the image height, since onLayout puts it below the image on the right half.
            // Otherwise its height plus a gap is taken off the image height.
            if (hasImageAttribution) {
                if (isLargeLayout) {
                    int attributionMaxWidth = contentWidth / 2 - itemSpacingMini;
                    attributionTextView.measure(MeasureSpec.makeMeasureSpec(attributionMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxImageHeight, MeasureSpec.AT_MOST));
                } else {
                    attributionTextView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxImageHeight, MeasureSpec.AT_MOST));
                    imageAttributionHeight = attributionTextView.getMeasuredHeight() + itemSpacingMini;
                }
            }

            imageView.measure(MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxImageHeight - imageAttributionHeight, MeasureSpec.AT_MOST));
            int imageBlockHeight = imageView.getMeasuredHeight() + imageAttributionHeight;

            // In the large layout the text goes below the image block. Otherwise the overlaid text
            // must fit inside the image block, less the top padding and a gap.
            int textHeight;
            if (isLargeLayout) {
                textHeight = itemHeight - imageBlockHeight - itemSpacingMini;
            } else {
                textHeight = Math.max(0, imageBlockHeight - getPaddingTop() - itemSpacingMini);
            }

            if (attributionItem.getVisibility() == VISIBLE) {
                attributionItem.measure(MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
                textHeight = Math.max(0, textHeight - attributionItem.getMeasuredHeight());
            }

            if (titleView.getVisibility() == VISIBLE) {
                titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
            }

            if (!isLargeLayout) {
                // The gradient covers the attribution row, the title and six gaps. For example, 40
                // + 100 + 6*4 gives 164 px, at the image's width.
                int gradientHeight = attributionItem.getMeasuredHeight() + titleView.getMeasuredHeight() + itemSpacingMini * 6;
                gradientView.measure(MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gradientHeight, MeasureSpec.EXACTLY));
            }

            // From here on, availableHeight means the room under the image block, which the
            // excerpt uses.
            availableHeight = itemHeight - imageBlockHeight - itemSpacingMini;
        } else {
            // In the other modes the attribution row and then the title take their heights from
            // availableHeight in turn, each time clamped at 0.
            if (attributionItem != null && attributionItem.getVisibility() != GONE) {
                attributionItem.measure(MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                availableHeight = Math.max(0, availableHeight - attributionItem.getMeasuredHeight());
            }

            if (titleView.getVisibility() == VISIBLE) {
                titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                availableHeight = Math.max(0, availableHeight - titleView.getMeasuredHeight());
            }
        }

        int excerptHeight = Math.max(0, availableHeight - itemSpacingMini);


        if (layoutMode == LayoutMode.IMAGE_LEFT) {
            // The image is ideally half the content width, with its height set by the aspect
            // ratio. For example, content 600 and an 800x600 image give 300x225. If only 150 px
            // remain for the excerpt, the width is scaled to 150*800/600 = 200, which is over 120,
            // so the image becomes 200x150 less the attribution height. A scaled width of 120 or
            // less measures the image as 0x0.
            int imageWidth = contentWidth / 2;

            int idealImageHeight = imageWidth * height / width;

            if (idealImageHeight > excerptHeight) {
                int scaledImageWidth = excerptHeight * width / height;
                if (scaledImageWidth > 120) {
                    int imageTextHeight = 0;
                    if (hasImageAttribution) {
                        attributionTextView.measure(MeasureSpec.makeMeasureSpec(scaledImageWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(excerptHeight, MeasureSpec.AT_MOST));
                        imageTextHeight = attributionTextView.getMeasuredHeight();
                    }
                    imageView.measure(MeasureSpec.makeMeasureSpec(scaledImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(excerptHeight - imageTextHeight, MeasureSpec.EXACTLY));

                } else {
                    imageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
            } else {
                // The attribution is measured before the image so its height can come off the
                // ideal height, then measured again at the image's final width.
                if (hasImageAttribution) {
                    attributionTextView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(idealImageHeight, MeasureSpec.AT_MOST));
                }
                imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hasImageAttribution ? idealImageHeight - attributionTextView.getMeasuredHeight() : idealImageHeight, MeasureSpec.EXACTLY));
                if (hasImageAttribution) {
                    attributionTextView.measure(MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(idealImageHeight, MeasureSpec.AT_MOST));
                }
            }

            if (excerptView.getVisibility() == VISIBLE) {
                // The wrap area gets the width beside the image and the height of the image, gap
                // and attribution. This lets the excerpt span the full content width while leaving
                // the image corner clear.
                int textTopMargin = imageView.getMeasuredHeight() + itemSpacingMini;

                if (hasImageAttribution) {
                    textTopMargin += attributionTextView.getMeasuredHeight();
                }

                // keep the excerpt text clear of the image area
                excerptView.setWrapArea(FLStaticTextView.Alignment.LEFT, contentWidth - imageView.getMeasuredWidth() - itemSpacingMini, textTopMargin);
                excerptView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(excerptHeight, MeasureSpec.AT_MOST));
            }

        } else {
            // contentWidth is reduced here only for the excerpt. IMAGE_RIGHT drops the image
            // column; the large full-bleed layout drops half the image width plus a gap, and also
            // the attribution height.
            if (layoutMode == LayoutMode.IMAGE_RIGHT) {
                contentWidth -= (imageView.getMeasuredWidth() + itemSpacingMini);
            } else if (isLargeLayout) {
                excerptHeight = hasImageAttribution ? excerptHeight - attributionTextView.getMeasuredHeight() : excerptHeight;
                contentWidth -= (imageView.getMeasuredWidth()/2 + itemSpacingMini);
            }


            if (excerptView.getVisibility() == VISIBLE) {
                excerptView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(excerptHeight, MeasureSpec.AT_MOST));
            }

        }
        // The view always takes the full spec size, whatever the mode; children fit inside it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {

        // Unlike in onMeasure, contentWidth here is the full width including padding, which is why
        // the right-edge positions below subtract getPaddingRight().
        int contentWidth = r - l;

        int top = getPaddingTop();
        int left = getPaddingLeft();

        // IMAGE_TOP puts the image at the padded top-left and right-aligns the attribution under
        // it. top then moves past both and a gap, so the title follows below.
        if (layoutMode == LayoutMode.IMAGE_TOP) {
            imageView.layout(left, top, imageView.getMeasuredWidth() + left, top + imageView.getMeasuredHeight());

            top += imageView.getMeasuredHeight();
            int attrLeft = left + imageView.getMeasuredWidth() - attributionTextView.getMeasuredWidth();
            if (hasImageAttribution) {
                attributionTextView.layout(attrLeft, top, attrLeft + attributionTextView.getMeasuredWidth(), top + attributionTextView.getMeasuredHeight());
                top += attributionTextView.getMeasuredHeight();
            }
            top += itemSpacingMini;
        }

        if (layoutMode == LayoutMode.FULL_BLEED) {
            // The full-bleed image starts at (0,0), across the padding. textBottom is the bottom
            // edge the overlay text stacks up from.
            imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            int textBottom = imageView.getMeasuredHeight() + itemSpacingMini;

            textBottom += titleView.getMeasuredHeight() + attributionItem.getMeasuredHeight();

            // Without the large layout, the gradient sits along the bottom of the image and the
            // text stack ends just above the image's bottom edge.
            if (!isLargeLayout) {
                int height = imageView.getMeasuredHeight();
                int gradientHeight = gradientView.getMeasuredHeight();
                gradientView.setVisibility(View.VISIBLE);
                gradientView.layout(0, height - gradientHeight, imageView.getMeasuredWidth(), height);
                textBottom = height - itemSpacingMini;
            }

            if (canShareLink) {
                if (flipButton != null) {
                    int flipButtonWidth = flipButton.getMeasuredWidth();
                    // The flip button goes to the right edge. The large layout moves it left into
                    // the left text column: with width 1000, padding 16, button 48 and gap 8, x
                    // goes from 936 to 936 - (468 + 16 + 8) = 444.
                    int x = contentWidth - getPaddingRight() - flipButtonWidth;
                    int y = textBottom - titleView.getMeasuredHeight() + itemSpacingMini;
                    if (isLargeLayout) {
                        x = x - (x/2 + getPaddingRight() + itemSpacingMini);
                    }

                    flipButton.layout(x, y, x + flipButtonWidth, y + flipButton.getMeasuredHeight());
                }
            }

            // The attribution row's bottom is textBottom, and the title is stacked above it.
            int attributionTop = textBottom - attributionItem.getMeasuredHeight();
            attributionItem.layout(left, attributionTop, left + attributionItem.getMeasuredWidth(), attributionTop + attributionItem.getMeasuredHeight());

            // Without the large layout, the image attribution shares the row's top at the right.
            // attributionTop then moves up by its height so the title clears both. With the large
            // layout it goes below the image, no further left than the image's middle.
            if (hasImageAttribution) {
                int x = imageView.getMeasuredWidth() - attributionTextView.getMeasuredWidth() - itemSpacingMini;
                int y;

                if (isLargeLayout) {
                    x = Math.max(imageView.getMeasuredWidth()/2, x);
                    y = imageView.getMeasuredHeight() + itemSpacingMini;
                } else {
                    y = attributionTop;
                }
                attributionTextView.layout(x, y, x + attributionTextView.getMeasuredWidth(), y + attributionTextView.getMeasuredHeight());
                if (!isLargeLayout) {
                    attributionTop -= attributionTextView.getMeasuredHeight();
                }
            }

            if (titleView.getVisibility() == VISIBLE) {
                int x = left;
                if (isRightToLeft) {
                    x = contentWidth - getPaddingRight() - titleView.getMeasuredWidth();
                }

                int y = attributionTop - titleView.getMeasuredHeight();
                titleView.layout(x, y,
                        x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());

                // The large-layout title is on the plain background and is drawn black; otherwise
                // it lies over the image and gradient and is drawn white.
                if (isLargeLayout) {
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                }
            }

            // Resets top to the image bottom so the excerpt starts below the image after the gap
            // added next.
            top = imageView.getMeasuredHeight();
        } else {
            if (canShareLink) {
                if (flipButton != null) {
                    // In IMAGE_RIGHT the image runs to the right padding edge from the top
                    // padding, so the button sits inside the image's top-right corner, one gap in
                    // from each side. Otherwise it sits at the top right of the text.
                    if (layoutMode == LayoutMode.IMAGE_RIGHT) {
                        int right = contentWidth - getPaddingRight() - itemSpacingMini;
                        int y = top + itemSpacingMini;
                        flipButton.layout(right - flipButton.getMeasuredWidth(), y, right, y + flipButton.getMeasuredHeight());
                    } else {
                        int x = contentWidth - getPaddingRight() - flipButton.getMeasuredWidth();
                        flipButton.layout(x, top, x + flipButton.getMeasuredWidth(), top + flipButton.getMeasuredHeight());
                    }
                }
            }

            if (titleView.getVisibility() == VISIBLE) {
                int x = left;
                if (isRightToLeft) {
                    // Right-to-left titles end to the left of the flip button and a gap.
                    x = contentWidth - getPaddingRight() - flipButton.getMeasuredWidth() - itemSpacingMini - titleView.getMeasuredWidth();
                }

                titleView.layout(x, top, x + titleView.getMeasuredWidth(), top + titleView.getMeasuredHeight());

                top += titleView.getMeasuredHeight();
            }

            // The attribution row goes under the title. The gradient is only used for full-bleed
            // overlays, so it is hidden here.
            attributionItem.layout(left, top, left + attributionItem.getMeasuredWidth(), top + attributionItem.getMeasuredHeight());
            top += attributionItem.getMeasuredHeight();
            gradientView.setVisibility(INVISIBLE);
        }
        top += itemSpacingMini;

        // For left-to-right text the image goes against the right padding edge; for right-to-left
        // text it goes at the left padding. The attribution is right-aligned under it in both
        // cases.
        if (layoutMode == LayoutMode.IMAGE_LEFT) {
            int imageQuadrantLeft = contentWidth - getPaddingRight() - imageView.getMeasuredWidth();
            int textBottom = top + imageView.getMeasuredHeight();

            if (StringUtils.getTextDirection(item.getLanguage()) == View.LAYOUT_DIRECTION_RTL) {
                imageView.layout(left, top, imageView.getMeasuredWidth() + left, textBottom);
            } else {
                imageView.layout(imageQuadrantLeft, top, imageView.getMeasuredWidth() + imageQuadrantLeft, textBottom);
            }

            int attrLeft = imageView.getRight() - attributionTextView.getMeasuredWidth();
            attributionTextView.layout(attrLeft, top + imageView.getMeasuredHeight(), attrLeft + attributionTextView.getMeasuredWidth(), top + imageView.getMeasuredHeight() + attributionTextView.getMeasuredHeight());
        } else if (layoutMode == LayoutMode.IMAGE_RIGHT) {

            // IMAGE_RIGHT ignores the running top: the image, and the top gradient over the same
            // bounds, start at the top padding flush right. The attribution goes directly below
            // the image.
            int realTop = getPaddingTop();
            int realImageQuadrantLeft = contentWidth - getPaddingRight();
            int realImageQuadrantBottom = realTop + imageView.getMeasuredHeight();

            imageView.layout(realImageQuadrantLeft - imageView.getMeasuredWidth(), realTop, realImageQuadrantLeft, realImageQuadrantBottom);
            gradientTopView.layout(realImageQuadrantLeft - imageView.getMeasuredWidth(), realTop, realImageQuadrantLeft, realImageQuadrantBottom);
            attributionTextView.layout(realImageQuadrantLeft - attributionTextView.getMeasuredWidth(), realImageQuadrantBottom, r, realImageQuadrantBottom + attributionTextView.getMeasuredHeight());
        }

        if (excerptView.getVisibility() == VISIBLE) {
            int x = left;
            int y = top;

            // The large full-bleed excerpt goes in the right half and drops below the image
            // attribution placed there.
            if (isLargeLayout && layoutMode == LayoutMode.FULL_BLEED) {
                x = left + contentWidth/2;
                if (hasImageAttribution) {
                    y += attributionTextView.getMeasuredHeight() + itemSpacingMini;
                }
            }

            excerptView.layout(x, y, x + excerptView.getMeasuredWidth(), y + excerptView.getMeasuredHeight());
        }
        // The label always takes the flip button's current bounds, matching the exact size it was
        // measured to.
        flipLabel.layout(flipButton.getLeft(), flipButton.getTop(), flipButton.getRight(), flipButton.getBottom());
    }

    /**
     * int constants 1 to 5 held in layoutMode. onMeasure picks one and onLayout branches on it.
     */
    public static final class LayoutMode {
        public static final int TEXT_ONLY = 1;
        public static final int IMAGE_LEFT = 2;
        public static final int IMAGE_RIGHT = 3;
        public static final int IMAGE_TOP = 4;
        public static final int FULL_BLEED = 5;

        protected LayoutMode() {
        }
    }
}
