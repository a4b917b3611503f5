/*
 * Main screen: a breaking news bar, the content list of a section or a search, and an ad banner.
 * The menu hierarchy is loaded from the content API, and its sections other than breaking become
 * the options menu, so the ids there are indexes into menuList. Choosing a section or a search
 * sets contentFragmentDisplayBlock and then swaps in a new PatternNewsFragment, which reads its
 * block back from this activity. The menu list, the selected section and the content block are
 * kept across re-creation through the saved instance state, unless the content API has lost its
 * user preferences, in which case everything is loaded again.
 */
package com.alnovan.droid.timesfree.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vervewireless.advert.AdView;
import com.vervewireless.capi.ContentListener;
import com.vervewireless.capi.ContentResponse;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.HierarchyListener;
import com.vervewireless.capi.PartnerModules;
import com.vervewireless.capi.VerveError;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.BreakingNewsListAdapter;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternNewsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: the breaking news bar, the list of the selected section (or of the search) and the ad banner.
 */
public class NavigationActivity extends VerveFragmentActivity {

    private static final String STATE_MENU_LIST = "menuList";
    private static final String STATE_SELECTED_BLOCK = "selectedBlock";
    private static final String STATE_CONTENT_BLOCK = "contentBlock";

    private ArrayList<DisplayBlock> menuList = new ArrayList<DisplayBlock>();
    private DisplayBlock menuSelectedBlock;
    private DisplayBlock contentFragmentDisplayBlock;
    private RecyclerView breakingNewsBar;
    private BreakingNewsListAdapter breakingNewsAdapter;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In a new process the content API has no user preferences yet: the menu is loaded, nothing restored.
        if (VerveApplication.getInstance().getCAPI().getUserPreferences() == null) {
            // Cleared before super.onCreate, so the fragment manager restores no fragments either
            // and the screen is built fresh from the loaded menu.
            savedInstanceState = null;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_activity);

        breakingNewsBar = (RecyclerView) findViewById(R.id.breakingNewsBar);
        breakingNewsBar.setLayoutManager(new LinearLayoutManager(this));
        adView = new AdView(this);
        ((ViewGroup) findViewById(R.id.adContainer)).addView(adView);

        // A fresh start loads the menu, which builds the breaking news bar and the first section
        // once it arrives.
        if (savedInstanceState == null) {
            loadMenu();
        } else {
            // The fragment manager brings the content fragment back; it asks for its block in onVCreateView.
            menuList = (ArrayList<DisplayBlock>) savedInstanceState.getSerializable(STATE_MENU_LIST);
            menuSelectedBlock = (DisplayBlock) savedInstanceState.getSerializable(STATE_SELECTED_BLOCK);
            contentFragmentDisplayBlock = (DisplayBlock) savedInstanceState.getSerializable(STATE_CONTENT_BLOCK);
            initBreakingNewsBar();
            refreshBreakingNewsBar();
        }
        // The banner asks for an ad on both paths.
        refreshAd(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        // Reloads only when a hierarchy was loaded before and the content API marks it obsolete.
        if (capi.getMenuHierarchy() != null && capi.isHierarchyObsolete()) {
            loadMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three fields that onCreate reads back from the saved state.
        outState.putSerializable(STATE_MENU_LIST, menuList);
        outState.putSerializable(STATE_SELECTED_BLOCK, menuSelectedBlock);
        outState.putSerializable(STATE_CONTENT_BLOCK, contentFragmentDisplayBlock);
    }

    private void loadMenu() {
        VerveApplication.getInstance().getCAPI().loadMenuHierarchy(new HierarchyListener() {
            @Override
            public void onHierarchyRecieved(DisplayBlock root) {
                menuList = new ArrayList<DisplayBlock>();
                for (DisplayBlock block : root.getDisplayBlocks()) {
                    // Blocks of type breaking are left out of the sections list.
                    if (!"breaking".equals(block.getType())) {
                        menuList.add(block);
                    }
                }
                Logger.logDebug("Menu loaded: " + menuList.size() + " sections");
                // Rebuilds the options menu from the new sections list.
                invalidateOptionsMenu();

                // The adapter reads the breaking news style from the user preferences, known only now.
                initBreakingNewsBar();
                if (menuList.size() > 0) {
                    // The first section is shown by default; an empty list leaves the content
                    // frame as it is.
                    showMenuBlock(menuList.get(0));
                }
                refreshBreakingNewsBar();
            }

            @Override
            public void onHierarchyFailed(VerveError verveError) {
                VerveUtils.showDialogOK(getString(R.string.error_title),
                        VerveUtils.getErrorString(verveError, NavigationActivity.this), NavigationActivity.this);
            }
        });
    }

    private void initBreakingNewsBar() {
        breakingNewsAdapter = new BreakingNewsListAdapter(this);
        // Every change of the rows (new content, a closed item) shows or hides the bar.
        breakingNewsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The bar is hidden whenever the adapter has no rows and shown when it has at
                // least one.
                breakingNewsBar.setVisibility(breakingNewsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        breakingNewsBar.setAdapter(breakingNewsAdapter);
    }

    private void showMenuBlock(DisplayBlock block) {
        // Only sections set the selected block; a search leaves the last section selected.
        menuSelectedBlock = block;
        showContentFragment(block);
    }

    private void showContentFragment(DisplayBlock block) {
        // Set before the transaction, since the new fragment reads this block from the activity.
        contentFragmentDisplayBlock = block;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFrame, new PatternNewsFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids: the section's index in the menu list; the search item comes after them.
        for (int i = 0; i < menuList.size(); i++) {
            // Ids and order follow the index: with three sections they are 0, 1 and 2, and search
            // gets 3.
            menu.add(Menu.NONE, i, i, menuList.get(i).getName());
        }
        menu.add(Menu.NONE, menuList.size(), menuList.size(), R.string.navigation_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any id past the sections is the search item.
        if (id < menuList.size()) {
            showMenuBlock(menuList.get(id));
        } else {
            askSearchQuery();
        }
        return true;
    }

    private void askSearchQuery() {
        final EditText queryView = new EditText(this);
        queryView.setSingleLine();
        new AlertDialog.Builder(this)
                .setTitle(R.string.navigation_search)
                .setView(queryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        search(queryView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void search(String query) {
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        // The query is stored on the content API before the search block is fetched.
        capi.setSearchQuery(query);
        DisplayBlock searchBlock = capi.getSearchDisplayBlock();
        showContentFragment(searchBlock);
        // The search is reported as a custom page view of the search block.
        capi.reportCustomPageview(searchBlock.getXmlUrl(), searchBlock.getId(), PartnerModules.SEARCH);
    }

    public void doOnlineSearch() {
        VerveApplication.getInstance().getCAPI().searchOnline(new ContentListener() {
            @Override
            public void onContentRecieved(ContentResponse contentResponse) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
                // Results are passed on only while a PatternNewsFragment fills the content frame;
                // otherwise they are dropped.
                if (fragment instanceof PatternNewsFragment) {
                    // The fragment's list is the search list itself, which the CAPI has extended.
                    ((PatternNewsFragment) fragment).initOnlineSearchItems(contentResponse.getItems(), true);
                    ((PatternNewsFragment) fragment).refreshView();
                }
            }

            @Override
            public void onContentFailed(VerveError verveError) {
                VerveUtils.showDialogOK(getString(R.string.error_title),
                        VerveUtils.getErrorString(verveError, NavigationActivity.this), NavigationActivity.this);
            }
        });
    }

    public List<DisplayBlock> getMenuList() {
        return menuList;
    }

    public DisplayBlock getMenuSelectedBlock() {
        return menuSelectedBlock;
    }

    public DisplayBlock getContentFragmentDisplayBlock() {
        return contentFragmentDisplayBlock;
    }

    public void refreshBreakingNewsBar() {
        VerveApplication.getInstance().getCAPI().loadBreakingContent(new ContentApiManager.BreakingContentListener() {
            @Override
            public void onBreakingContentRecieved(List<ContentApiManager.BreakingContent> content) {
                // Setting the rows lets the adapter observer registered in initBreakingNewsBar
                // update the bar's visibility.
                breakingNewsAdapter.setItems(content);
            }
        });
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        // The block of the first row, or null while the bar is empty.
        return breakingNewsAdapter.getItemCount() == 0 ? null : breakingNewsAdapter.getDisplayBlock(0);
    }

    public void refreshAd(boolean force) {
        // Asks the banner for a new ad.
        adView.requestAd();
    }
}
