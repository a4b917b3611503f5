/*
 * Shows the media of one content item one at a time, with a caption and previous and next buttons.
 * The intent carries the display block, the item, the media index to start at and whether the
 * media belong to a story; onCreate reads them into fields and calls showMedia. Each showMedia
 * call stops any playing video, shows the media either in the VideoView or through the image
 * loader in the ImageView, and reports a media view. The options menu saves the current media, as
 * a video or a photo depending on the block the item comes from.
 */
package com.alnovan.droid.timesfree.v2;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.data.ImageLoader;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.managers.PageviewHandler;

import java.util.List;

/**
 * The media of one item, one at a time with previous/next: photos with their captions, videos in a VideoView.
 */
public class MixedMediaActivity extends VerveFragmentActivity {

    private static final String EXTRA_BLOCK = "displayBlock";
    private static final String EXTRA_ITEM = "contentItem";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_STORY_MEDIA = "isStoryMedia";

    private DisplayBlock displayBlock;
    private ContentItem contentItem;
    private boolean isStoryMedia;
    private int position;
    private ImageView imageView;
    private VideoView videoView;
    private TextView captionView;
    private View previousButton;
    private View nextButton;

    /**
     * The item at position in a photo or video section, from its first media.
     */
    public static Intent createIntent(DisplayBlock block, List<ContentItem> items, int position, Context context) {
        // Photo and video lists open at the item's first media and are not story media.
        return createIntent(block, items.get(position), 0, false, context);
    }

    /**
     * The item's media, opened at the media position (saved photos: the one item holding them all).
     */
    public static Intent createIntent(DisplayBlock block, ContentItem item, int position, boolean isStoryMedia, Context context) {
        Intent intent = new Intent(context, MixedMediaActivity.class);
        intent.putExtra(EXTRA_BLOCK, block);
        intent.putExtra(EXTRA_ITEM, item);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_STORY_MEDIA, isStoryMedia);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mixed_media_activity);

        displayBlock = (DisplayBlock) getIntent().getSerializableExtra(EXTRA_BLOCK);
        contentItem = (ContentItem) getIntent().getSerializableExtra(EXTRA_ITEM);
        // Media index to open at; 0 when the extra is missing.
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        isStoryMedia = getIntent().getBooleanExtra(EXTRA_STORY_MEDIA, false);
        setTitle(contentItem.getTitle());

        imageView = (ImageView) findViewById(R.id.mediaImage);
        videoView = (VideoView) findViewById(R.id.mediaVideo);
        captionView = (TextView) findViewById(R.id.mediaCaption);
        previousButton = findViewById(R.id.mediaPrevious);
        nextButton = findViewById(R.id.mediaNext);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMedia(position - 1, true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMedia(position + 1, true);
            }
        });

        // The first media is reported with onSwipe false, and each later button step with true.
        showMedia(position, false);
    }

    private void showMedia(int newPosition, boolean onSwipe) {
        position = newPosition;
        // position must be a valid media index; the buttons are disabled at both ends so a step
        // never leaves the list.
        final MediaItem media = contentItem.getMediaItems().get(position);
        final ContentApiManager capi = VerveApplication.getInstance().getCAPI();

        captionView.setText(media.getCaption());
        previousButton.setEnabled(position > 0);
        nextButton.setEnabled(position < contentItem.getMediaItems().size() - 1);

        // Stops the last video before every switch, including to a photo, so its playback does not
        // continue off screen.
        videoView.stopPlayback();
        if (isVideo(media)) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Each video gets a new prepared listener that starts playback and reports the start
            // only once the media is ready.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    capi.reportVideoPlay(media.getUrl(), displayBlock, contentItem, media, isStoryMedia, position,
                            PageviewHandler.VideoAction.VIDEO_START);
                }
            });
            // Setting the URI starts preparing the video; the listener above fires when that
            // finishes.
            videoView.setVideoURI(Uri.parse(media.getUrl()));
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(this).displayImage(media.getUrl(), imageView);
        }

        // A view is reported for every shown media, photo or video; video starts are reported on
        // their own in the prepared listener.
        capi.reportMediaView(displayBlock, contentItem, media, isStoryMedia, position, onSwipe);
    }

    private static boolean isVideo(MediaItem media) {
        // Any MIME type not starting with image/ is treated as a video: video/mp4 gives true,
        // image/jpeg gives false.
        return !media.getMediaType().startsWith("image/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.details_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            ContentApiManager capi = VerveApplication.getInstance().getCAPI();
            // Items from a video block are saved as a video by index; others save the current
            // media item as a photo.
            if (VerveUtils.isItemFromVideoBlock(contentItem, displayBlock)) {
                capi.saveVideo(displayBlock, contentItem, position);
            } else {
                capi.savePhoto(displayBlock, contentItem, contentItem.getMediaItems().get(position), position);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
