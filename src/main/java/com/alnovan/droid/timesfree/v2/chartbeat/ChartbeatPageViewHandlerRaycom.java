/*
 * Raycom variant of the Chartbeat page view reporting that replaces only reportPageview and reuses
 * the parent's lazy tracker start. A non-null categorylayout marks a category screen, which is
 * tracked by display block name. Otherwise an article is tracked by its link, with fixed section
 * and author lists. On both paths an empty suffix from VerveUtils falls back to the application's
 * label.
 */
package com.alnovan.droid.timesfree.v2.chartbeat;

import com.chartbeat.androidsdk.Tracker;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.VerveUtils;

import java.util.ArrayList;

public class ChartbeatPageViewHandlerRaycom extends ChartbeatPageViewHandler
{
    public ChartbeatPageViewHandlerRaycom() {}

    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean onSwipe, DisplayBlock visibleBrakingBlock, SettingsManager.CategoryLayoutMode categorylayout)
    {
        if (!this.ensureConfiguration()) {
            Logger.logWarning("Chartbeat not configured, page reporting disabled");
        } else if (displayBlock != null) {
            if (categorylayout != null) {
                String suffix = VerveUtils.getSuffix();
                if (suffix.isEmpty()) {
                    // Reads the label resource from the application info, so the title becomes the
                    // name or title followed by the app's label.
                    suffix = this.app.getResources().getString(this.app.getApplicationInfo().labelRes);
                }

                String name = displayBlock.getName();
                // A missing block name becomes the literal string "null" as the view ID rather
                // than a null argument.
                String viewId = "null";
                if (name != null) {
                    viewId = name;
                }

                Tracker.trackView(viewId, displayBlock.getName() + suffix);
                Tracker.setSections(VerveUtils.getSection());
            } else {
                // On the article path a null content item ends reporting silently; the category
                // path does not need one.
                if (contentItem == null) {
                    return;
                }

                String producer = VerveUtils.getProducer();
                String title = contentItem.getTitle();
                String suffix = VerveUtils.getSuffix();
                if (suffix.isEmpty()) {
                    suffix = this.app.getResources().getString(this.app.getApplicationInfo().labelRes);
                }

                String link = contentItem.getLink();
                // Same "null" fallback as above, but keyed on the article link rather than the
                // external ID the parent class uses.
                String viewId = "null";
                if (link != null) {
                    viewId = link;
                }

                Tracker.trackView(viewId, title + suffix);
                ArrayList<String> authors = new ArrayList<>();
                ArrayList<String> sections = new ArrayList<>();
                sections.add(VerveUtils.getSection());
                Tracker.setSections(sections);
                // Two author tags are sent: the producer with "-articles" appended and a shared
                // "all-articles" tag, so each article counts under both.
                authors.add(producer + "-articles");
                authors.add("all-articles");
                Tracker.setAuthors(authors);
            }

        }
    }
}
