/*
 * Base RecyclerView holder for the list cells. The constructor finds the shared child views by id
 * and styles each one that is present through the flexible UI handler. Subclasses then call bind
 * to size the cell and image, load the image, toggle the badges and fill the texts. Each subclass
 * chooses which of title, body and date to pass, and any text that ends up null or empty is
 * hidden.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.data.ImageLoader;
import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.flexibleui.CSSElement;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewHolderHelper;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssLinearLayout;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssTextView;

import java.text.DateFormat;

/**
 * Base of the list cells. Views missing from a cell's layout stay null.
 */
public class VerveViewHolder extends RecyclerView.ViewHolder {

	protected final ImageView image;
	protected final View galleryOverlay;
	protected final View videoOverlay;
	protected final CssTextView title;
	protected final CssTextView date;
	protected final CssTextView body;
	protected final View divider;

	/**
	 * Runs once for each inflated cell; the root must be a CssLinearLayout, and any title, date or
	 * body view present must be a CssTextView, or the casts throw ClassCastException.
	 */
	public VerveViewHolder(View itemView) {
		super(itemView);
		image = (ImageView) itemView.findViewById(R.id.cellImage);
		galleryOverlay = itemView.findViewById(R.id.cellGallery);
		videoOverlay = itemView.findViewById(R.id.cellVideo);
		title = (CssTextView) itemView.findViewById(R.id.cellTitle);
		date = (CssTextView) itemView.findViewById(R.id.cellDate);
		body = (CssTextView) itemView.findViewById(R.id.cellBody);
		divider = itemView.findViewById(R.id.cellDivider);

		((CssLinearLayout) itemView).setElement(CSSElement.createWithClass("view", "cell"));
		if (image != null) {
			// ImageView has no setElement, so the image is styled by calling the handler directly
			// with the "image" class.
			VerveApplication.getInstance().getFlexibleUiHandler().applyStyle(image, CSSElement.createWithClass("view", "image"));
		}
		if (title != null) {
			title.setElement(CSSElement.createWithClass("view", "title"));
		}
		if (date != null) {
			date.setElement(CSSElement.createWithClass("view", "date"));
		}
		if (body != null) {
			body.setElement(CSSElement.createWithClass("view", "body"));
		}
	}

	/**
	 * Cells respond to clicks by default; a subclass returns false for rows such as the info row.
	 */
	public boolean isClickable() {
		return true;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		itemView.setOnClickListener(listener);
	}

	/**
	 * Caps the body length at the news_list_tablet_textviewBody_numMaxChars integer read from the
	 * cell's resources; PatternViewHolderHelper.getBodyText decides how the text is taken from
	 * item and cellSpecs.
	 */
	protected String bodyOf(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs) {
		return PatternViewHolderHelper.getBodyText(item, cellSpecs,
				itemView.getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars));
	}

	/**
	 * Fills the cell. A null title or body hides that text; the cell is fixed-height only when its row says so.
	 */
	protected void bind(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs, String titleText, String bodyText,
			boolean showGallery, boolean showVideo, boolean showPubDate) {
		ViewGroup.LayoutParams lp = itemView.getLayoutParams();
		// Example: isCellHeight true with height 300 fixes the cell at 300 px, while false lets it
		// wrap its content.
		lp.height = cellSpecs.isCellHeight ? cellSpecs.height : ViewGroup.LayoutParams.WRAP_CONTENT;
		// Setting the params back makes the view request a new layout, which changing the object's
		// fields alone would not do.
		itemView.setLayoutParams(lp);

		if (image != null) {
			lp = image.getLayoutParams();
			// A match_parent width is kept so full-width images stretch; any other width,
			// including wrap_content, is replaced by cellSpecs.imageWidth.
			if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
				lp.width = cellSpecs.imageWidth;
			}
			lp.height = cellSpecs.imageHeight;
			image.setLayoutParams(lp);
			// The shared ImageLoader loads cellSpecs.imageUrl into the view, and a recycled holder
			// gets the new URL on each bind.
			ImageLoader.getInstance(itemView.getContext()).displayImage(cellSpecs.imageUrl, image);
			// Both overlays are used without null checks, so any layout with cellImage must also
			// contain cellGallery and cellVideo.
			galleryOverlay.setVisibility(showGallery ? View.VISIBLE : View.GONE);
			videoOverlay.setVisibility(showVideo ? View.VISIBLE : View.GONE);
		}
		if (title != null) {
			setText(title, titleText);
		}
		if (date != null) {
			// The date shows only when showPubDate is true and the item has a pub date, formatted
			// with the medium date and short time styles of the default locale; otherwise null
			// hides the view.
			setText(date, showPubDate && item.getPubDate() != null
					? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.getPubDate()) : null);
		}
		if (body != null) {
			setText(body, bodyText);
		}
	}

	/**
	 * Hides the view for null or empty text and shows it otherwise, so a recycled cell's view
	 * reappears whenever its new text is present.
	 */
	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
