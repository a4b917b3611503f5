/*
 * Builds the rows of a breaking-news RecyclerView from grouped content blocks and opens the story
 * that was tapped. setItems flattens the BreakingContent list into block/item pairs: every unseen
 * titled item in stacked mode, or just the single newest titled item in ticker mode. Adapter
 * positions index that flattened list. The display type, orientation and close-button flag are
 * read from VerveUtils when the adapter is built, and they decide the layout inflated, the view
 * wiring in the holder and the colouring at bind time. Every holder sends its clicks to one shared
 * listener, which opens a details or browser screen, or marks an item as seen and drops its row.
 */
package com.alnovan.droid.timesfree.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.ads.VerveAdUtils;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.BrowserActivity;
import com.alnovan.droid.timesfree.v2.DetailsActivity;
import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.VerveUtils;
import com.alnovan.droid.timesfree.v2.flexibleui.CSSElement;
import com.alnovan.droid.timesfree.v2.flexibleui.ColorHelper;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssLinearLayout;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssRelativeLayout;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssTextView;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;

import java.util.ArrayList;
import java.util.List;

public class BreakingNewsListAdapter extends RecyclerView.Adapter<BreakingNewsListAdapter.BreakingNewsViewHolder>{

    private final String DEFAULT_BLOCK_TEXT = "BREAKING NEWS";
    private final int MAX_BLOCK_LENGTH = 40;

    /**
     * Read once when the adapter is created, so later changes to the VerveUtils setting do not
     * reach view creation, binding or the holder; setItems, however, reads the display type again
     * each time it runs.
     */
    private final VerveUtils.BreakingNewsDisplayOrientation DISPLAY_ORIENTATION = VerveUtils.getBreakingNewsDisplayStyle();
    private final VerveUtils.BreakingNewsDisplayType DISPLAY_TYPE = VerveUtils.getBreakingNewsDisplayType();
    private final boolean showXButton = VerveUtils.breakingNewsAllowClose();

    /**
     * One listener is shared by every holder, and the ids it receives are positions in dataList.
     */
    private IViewHolderClick onItemClickListener;

    private Context context;
    /**
     * Raw blocks as last passed to setItems; onClick scans them to collect further stories for the
     * details screen.
     */
    private List<ContentApiManager.BreakingContent> content;
    /**
     * Flattened block/item rows actually shown; RecyclerView positions index this list, not
     * content.
     */
    private ArrayList<DataHolder> dataList;


    public interface IViewHolderClick {
        public void onClick(int id);
        public void onCloseClick(int id);
    }

    public BreakingNewsListAdapter(Context context) {
        onItemClickListener = new IViewHolderClick() {
            @Override
            public void onClick(int id) {
                // getAdapterPosition returns NO_POSITION when the holder has no current position,
                // for example during a layout pass.
                if (id == RecyclerView.NO_POSITION) {
                    Logger.logDebug("Clicked on LayoutPass!");
                } else {
                    DisplayBlock d = dataList.get(id).getDisplayBlock();
                    ContentItem c = dataList.get(id).getContentItem();
                    // A row missing its block or item is ignored here, as onBindViewHolder also
                    // skips it.
                    if (d == null || c == null) {
                        return;
                    }

                    // A story with a body opens in DetailsActivity with the tapped item first,
                    // matching start index 0, followed by every other item from all blocks that
                    // has a body and is not marked seen in the list. Example: tapping B in blocks
                    // [A, B] and [C], where C has no body, gives [B, A].
                    if (hasContentItemBody(c)) {
                        List<ContentItem> list = new ArrayList<ContentItem>();
                        list.add(c);
                        for (ContentApiManager.BreakingContent cont : content) {
                            for (ContentItem otherItem : cont.getContentItems()) {
                                if (otherItem.equals(c) != true && hasContentItemBody(otherItem) && SettingsManager.getInstance().isContentItemMarkedAsSeenInList(otherItem) == false) {
                                    list.add(otherItem);
                                }
                            }
                        }
                        Intent i = DetailsActivity.createIntent(d, list, 0, BreakingNewsListAdapter.this.context);
                        BreakingNewsListAdapter.this.context.startActivity(i);
                        VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(d, c);
                    } else if (hasContentItemLink(c)) {
                        Intent i = BrowserActivity.createIntent(d.getName(), c.getLink(), BreakingNewsListAdapter.this.context);
                        BreakingNewsListAdapter.this.context.startActivity(i);
                        VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(d, c);
                    }
                }
            }

            @Override
            public void onCloseClick(int id) {
                if (id == RecyclerView.NO_POSITION) {
                    Logger.logDebug("Clicked on LayoutPass!");
                } else {
                    // Stacked rows are hidden through the in-list seen flag and the ticker through
                    // the general seen flag, the same flags setItems tests, so a closed story
                    // stays out when setItems runs again.
                    switch (DISPLAY_TYPE) {
                        case STACKED:
                            SettingsManager.getInstance().markContentItemAsSeenInList(dataList.get(id).getContentItem());
                            break;
                        case TICKER:
                            SettingsManager.getInstance().markContentItemAsSeen(dataList.get(id).getContentItem());
                            break;
                    }
                    // The row is removed from dataList only; content still holds the item.
                    dataList.remove(id);
                    notifyDataSetChanged();
                }
            }
        };
        this.context = context;
        this.content = new ArrayList<>();
        this.dataList = new ArrayList<>();
    }

    @Override
    public BreakingNewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View adapterLayout = null;
        // The ticker type takes precedence over orientation; only stacked mode looks at the
        // orientation to choose between the horizontal and vertical layouts.
        if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) {
            adapterLayout = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.breaking_news_ticker, viewGroup, false);
        } else if (DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)) {
            adapterLayout = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.breaking_news_horizontal, viewGroup, false);

        } else if (DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.VERTICAL)) {
            adapterLayout = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.breaking_news_vertical, viewGroup, false);
        }

        return new BreakingNewsViewHolder(adapterLayout, onItemClickListener );
    }

    @Override
    public void onBindViewHolder(BreakingNewsViewHolder breakingNewsViewHolder, int i) {
        DataHolder dataHolder = dataList.get(i);
        if (dataHolder.getDisplayBlock() != null && dataHolder.getContentItem() != null) {
            // Both the colour and the category label come from the item's annotate object, not
            // from the display block.
            String colorString = VerveAdUtils.extractColorValue(dataHolder.getContentItem().getAdCelAnnotateObject());
            String blockName = VerveAdUtils.extractCategoryValue(dataHolder.getContentItem().getAdCelAnnotateObject());

            if (blockName != null) {
                // The label may carry HTML, so it is turned into plain text before its length is
                // measured.
                Spanned span = Html.fromHtml(blockName);
                blockName = span.toString();
                // A 45-character label is cut to its first 39 characters plus "...", 42 characters
                // in all.
                if (blockName.length() > MAX_BLOCK_LENGTH) {
                    blockName = blockName.substring(0, MAX_BLOCK_LENGTH - 1);
                    blockName = blockName + "...";
                }
            }

            // Red is the default when no colour is given and is also passed to ColorHelper as its
            // fallback; a value such as "ff0000" first gains a leading #.
            int backgroundColor = Color.RED;
            if (!TextUtils.isEmpty(colorString)) {
                if (!colorString.startsWith("#")) {
                    colorString = "#" + colorString;
                }

                backgroundColor = ColorHelper.getColor(colorString, Color.RED);
                if (colorString.length() == 6) {
                    backgroundColor = Color.RED;
                }
            }

            // The label is shown upper-cased, or the default text is used when no label came
            // through.
            if (!TextUtils.isEmpty(blockName)) {
                breakingNewsViewHolder.blockName.setText(blockName.toUpperCase());
            } else {
                breakingNewsViewHolder.blockName.setText(DEFAULT_BLOCK_TEXT);
            }

            // The arrow is shown only when a tap in onClick would open something.
            if (hasContentItemBody(dataHolder.getContentItem())
                    || hasContentItemLink(dataHolder.getContentItem())) {
                breakingNewsViewHolder.arrowImage.setVisibility(View.VISIBLE);
            } else {
                breakingNewsViewHolder.arrowImage.setVisibility(View.GONE);
            }

            String newsTitle = dataHolder.getContentItem().getTitle();
            if (!TextUtils.isEmpty(newsTitle)) {
                breakingNewsViewHolder.newsTitle.setText(newsTitle);
            }

            // Horizontal stacked rows fill the block background with the colour and choose white
            // or black label text by its darkness; vertical stacked rows colour the label text
            // itself; the ticker uses no colour.
            if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED) && DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)) {
                breakingNewsViewHolder.backgroundView.setBackgroundColor(backgroundColor);

                boolean isColorDark = VerveUtils.isColorDark(backgroundColor);
                if (isColorDark) {
                    breakingNewsViewHolder.blockName.setTextColor(Color.WHITE);
                } else {
                    breakingNewsViewHolder.blockName.setTextColor(Color.BLACK);
                }
            } else if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED) && DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.VERTICAL)) {
                breakingNewsViewHolder.blockName.setTextColor(backgroundColor);
            } else if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) {
                if (!TextUtils.isEmpty(blockName)) {
                    // Ticker labels put each word on its own line, e.g. "BREAKING NEWS" becomes
                    // "BREAKING" above "NEWS"; this replaces the text set above.
                    breakingNewsViewHolder.blockName.setText(blockName.replace(" ", "\n").toUpperCase());
                } else {
                    breakingNewsViewHolder.blockName.setText(DEFAULT_BLOCK_TEXT.replace(" ", "\n").toUpperCase());
                }
            }
            // Flexible UI styling is applied last, after the texts and colours above have been set
            // on the holder.
            VerveApplication.getInstance().getFlexibleUiHandler().applyBreakingNews(breakingNewsViewHolder);
        } else {
            Logger.logWarning("Breaking news item error. Problematic item will not be shown!");
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the views of whichever layout onCreateViewHolder inflated, so which fields are
     * filled depends on the mode: layoutDivider only in ticker mode and backgroundView only for
     * horizontal stacked rows; otherwise they stay null.
     */
    public class BreakingNewsViewHolder extends RecyclerView.ViewHolder {
        protected CssRelativeLayout rootView;
        protected CssLinearLayout layoutDivider;
        protected CssRelativeLayout backgroundView;
        protected CssTextView blockName;
        protected CssTextView newsTitle;
        protected ImageView closeImage;
        protected ImageView arrowImage;

        protected IViewHolderClick listener;

        public CssRelativeLayout getRootView() {
            return rootView;
        }

        public CssLinearLayout getLayoutDivider() {
            return layoutDivider;
        }

        public CssTextView getBlockName() {
            return blockName;
        }

        public CssTextView getNewsTitle() {
            return newsTitle;
        }

        public BreakingNewsViewHolder(View v, final IViewHolderClick listener) {
            super(v);
            layoutDivider = null;
            backgroundView = null;

            this.listener = listener;

            rootView = (CssRelativeLayout) v.findViewById(R.id.rootView);
            if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.STACKED) && DISPLAY_ORIENTATION.equals(VerveUtils.BreakingNewsDisplayOrientation.HORIZONTAL)) {
                DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
                // The block background is a quarter of the screen width and the full row height,
                // e.g. 270 px on a 1080 px wide screen.
                int maxBlockBackgroundWidth = displaymetrics.widthPixels / 4;

                backgroundView = (CssRelativeLayout) v.findViewById(R.id.backgroundLayout);
                backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(maxBlockBackgroundWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            blockName = (CssTextView) v.findViewById(R.id.textViewBlockName);
            newsTitle = (CssTextView) v.findViewById(R.id.textViewNewsTitle);
            closeImage = (ImageView) v.findViewById(R.id.buttonClose);
            arrowImage = (ImageView) v.findViewById(R.id.imageArrow);

            if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.TICKER)) {
                layoutDivider = (CssLinearLayout) v.findViewById(R.id.layoutDevider);
                layoutDivider.setElement(CSSElement.createWithClass("view", "separator"));
                // A TextView runs a marquee only while it is selected, so the ticker title is
                // selected up front.
                newsTitle.setSelected(true);
            } else {
                // Stacked rows get a white normal drawable, a grey pressed drawable and a grey
                // ripple on the whole row.
                RoundRectangleDrawable drawableNormal = new RoundRectangleDrawable(Color.WHITE, 0, 0, 0);
                RoundRectangleDrawable drawablePressed = new RoundRectangleDrawable(Color.argb(255,125,125,125), 0, 0, 0);
                RippleHelper.applyRipple(drawableNormal, drawablePressed, null, Color.argb(255,125,125,125), rootView);
            }

            rootView.setElement(CSSElement.createWithClass("view", "breaking-news"));
            blockName.setElement(CSSElement.createWithClass("view", "section-title"));
            newsTitle.setElement(CSSElement.createWithClass("view", "title"));

            // The close button stays in the layout but is hidden when closing is not allowed.
            if (!showXButton) {
                closeImage.setVisibility(View.GONE);
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition can return NO_POSITION during a layout pass; the
                        // adapter's listener checks for that value before using it.
                        listener.onClick(getAdapterPosition());
                    }
                }
            });

            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCloseClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public DisplayBlock getDisplayBlock(int position) {
        return dataList.get(position).getDisplayBlock();
    }

    public List<ContentApiManager.BreakingContent> getItems() {
        return content;
    }

    /**
     * Replaces both lists and redraws all rows; items with an empty title are never shown in
     * either mode.
     */
    public void setItems(List<ContentApiManager.BreakingContent> content) {
        this.content = content;
        this.dataList = new ArrayList<DataHolder>();

        // Reads the display type afresh rather than using the DISPLAY_TYPE value cached at
        // construction.
        switch (VerveUtils.getBreakingNewsDisplayType()) {
            case STACKED:
                DisplayBlock d;
                // Stacked mode keeps every titled item not marked seen in the list, in block order
                // and then item order, each paired with its own block.
                for (ContentApiManager.BreakingContent c : this.content) {
                    for (ContentItem contentElement : c.getContentItems()) {
                        d = c.getDisplayBlock();
                        if (d != null && c != null && contentElement != null &&
                                SettingsManager.getInstance().isContentItemMarkedAsSeenInList(contentElement) == false &&
                                TextUtils.isEmpty(contentElement.getTitle()) == false) {
                            dataList.add(new DataHolder(d, contentElement));
                        }
                    }
                }
                break;

            case TICKER:
                // Only the most recently published item is shown in ticker mode
                int blockIndex = -1;
                int itemIndex = -1;
                // newest starts at 0 and the comparison is strict, so only items dated after the
                // epoch count, and on equal dates the first one found wins. Example: items at 5000
                // and 9000 ms in block 0 and at 9000 ms in block 1 select block 0, item 1.
                long newest = 0;

                for (int i = 0, blockCount = this.content.size(); i < blockCount; i++) {
                    ContentApiManager.BreakingContent cont = this.content.get(i);
                    if (cont != null && cont.getDisplayBlock() != null && cont.getContentItems() != null) {
                        for (int j = 0, itemCount = cont.getContentItems().size(); j < itemCount; j++) {
                            ContentItem item = cont.getContentItems().get(j);
                            if (item != null && newest < item.getPubDate().getTime() && TextUtils.isEmpty(item.getTitle()) == false) {
                                newest = item.getPubDate().getTime();
                                blockIndex = i;
                                itemIndex = j;
                            }
                        }
                    }
                }

                if (blockIndex != -1 && itemIndex != -1) {
                    ContentItem item = this.content.get(blockIndex).getContentItems().get(itemIndex);
                    // The newest item is chosen before the seen check, so once it is marked seen
                    // the ticker stays empty rather than falling back to an older item.
                    if (SettingsManager.getInstance().isContentItemMarkedAsSeen(item) == false) {
                        dataList.add(new DataHolder(this.content.get(blockIndex).getDisplayBlock(), item));
                    }
                }
                break;
        }


        notifyDataSetChanged();
    }

    /**
     * Pairs one item with the block it came from, so a row can open and report the story together
     * with its block.
     */
    private class DataHolder {
        private DisplayBlock displayBlock;
        private ContentItem contentItem;

        public DataHolder(DisplayBlock displayBlock, ContentItem contentItem) {
            this.contentItem = contentItem;
            this.displayBlock = displayBlock;
        }

        public DisplayBlock getDisplayBlock() {
            return displayBlock;
        }

        public ContentItem getContentItem() {
            return contentItem;
        }
    }

    /**
     * Null and empty bodies both count as no body; the same rule applies to links below.
     */
    public static boolean hasContentItemBody(ContentItem item) {
        return item.getBody() != null && item.getBody().length() > 0;
    }

    public static boolean hasContentItemLink(ContentItem item) {
        return item.getLink() != null && item.getLink().length() > 0;
    }

}
