/*
 * Hosts a set of tweet lists as pages of a ViewPager, each page a TweetsListView with its own
 * action bar tab, and gives index-based access to each page's tweet source, cursor adapter,
 * loading flag and header and footer state. The _Views list is the one store of pages: the pager
 * adapter holds the same list instance, so appending a page and calling notifyDataSetChanged makes
 * the pager show it. Methods with Current in their name find the page from the pager's current
 * item. Most index-taking variants first check the index with IsVaild and fall back to null, 0,
 * false or no action. Swipes between pages are pushed back to the action bar through the page
 * change listener.
 */
package tice.twitterwalk.List;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

import tice.twitterwalk.Activities.BaseActivity;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.UI.TitleProvider;
import tice.twitterwalk.Utils.TwitterItem;

public class ListViewManager {
    /**
     * Cast from the constructor's Context; the activity is needed for findViewById, for the
     * support action bar and as the listener of every tab.
     */
    private BaseActivity mContext;
    private ViewPagerListAdapter mViewPageristAdapter;
    private ViewPager mPager;

   /**
    * When a page is selected, the action bar's selected navigation item is set to the same index
    * and the tab spinner, if one exists, is moved as well, so the tabs, the spinner and the pager
    * show the same list. The scroll callbacks do nothing.
    */
   private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener(){

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            mContext.getSupportActionBar().setSelectedNavigationItem(position);
            selectInSpinnerIfPresent(position,true);
        }
        
    };

    /**
     * Ordered pages; a page's position in this list is the index used by every accessor and by the
     * pager adapter. It starts empty, so the Current methods need at least one page added first,
     * or get throws IndexOutOfBoundsException.
     */
    private ArrayList<TweetsListView> _Views = new ArrayList<TweetsListView>(0);

    /**
     * The context must be a BaseActivity whose layout contains R.id.pager. The adapter receives
     * the _Views instance itself, so pages added later reach the pager.
     */
    public ListViewManager(Context context) {
        mContext = (BaseActivity) context;
        mPager = (ViewPager) mContext.findViewById(R.id.pager);
        mViewPageristAdapter = new ViewPagerListAdapter(_Views);
        mPager.setAdapter(mViewPageristAdapter);
        mPager.setOnPageChangeListener(mPageChangeListener);
    }

    // Keeps the action bar's tab spinner (collapsed tabs) in sync with the pager via reflection
    private void selectInSpinnerIfPresent(int idx, boolean isSmoothScroll) {
        // Looks up the action bar view by the ActionBarSherlock id first and falls back to the
        // platform android:id/action_bar. It then reads the private mTabScrollView field and that
        // object's private mTabSpinner field, and invokes setSelection(int, boolean) on the
        // spinner. A null scroll view or spinner skips the call, and the reflection exceptions are
        // printed and swallowed, so only the spinner sync is lost.
        try {
            View actionbarview =
                    mContext.findViewById(R.id.abs__action_bar);
            if(actionbarview == null)
            {
                int actionBarid = mContext.getResources().getIdentifier("action_bar", "id", "android");
                actionbarview = mContext.findViewById(actionBarid);
            }
        
            // getDeclaredField searches only the runtime class itself, not its superclasses, so a
            // different action bar class ends in the NoSuchFieldException caught below.
            Field tabscrollview =
                    actionbarview.getClass()
                            .getDeclaredField("mTabScrollView");
            tabscrollview.setAccessible(true);
            Object scrollView = tabscrollview.get(actionbarview);
            if (scrollView != null) {
                Field tabspinner =
                        scrollView.getClass().getDeclaredField(
                                "mTabSpinner");
                tabspinner.setAccessible(true);
                Object spinner = tabspinner.get(scrollView);
                if (spinner != null) {
                    // The method lookup targets the superclass of the spinner's runtime class
                    // rather than the runtime class itself.
                    Method method =
                            spinner
                                    .getClass().getSuperclass()
                                    .getDeclaredMethod("setSelection",
                                            new Class[] {
                                                    int.class,
                                                    boolean.class
                                            });
                    method.invoke(spinner, new Object[] {
                            idx,
                            isSmoothScroll
                    });
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full-size page for the given tweet source, appends it and refreshes the pager. It
     * then adds an action bar tab titled with the source's mTypeName, with the activity as its
     * listener. The return value is the page's index in _Views: 0 on the first call, 1 on the
     * second.
     */
    public int AddNewList(AbstractTweet _TweetInfo, int header_layout_id,
            boolean AddFooter, boolean showColors) {
        TweetsListView view = new TweetsListView(mContext, _TweetInfo,
                header_layout_id, AddFooter, showColors);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        _Views.add(view);
        mViewPageristAdapter.notifyDataSetChanged();
        
        ActionBar.Tab tab = mContext.getSupportActionBar().newTab();
        tab.setText(_TweetInfo.mTypeName);
        tab.setTabListener(mContext);
        mContext.getSupportActionBar().addTab(tab);

        return _Views.size() - 1;
    }

    public ArrayList<TweetsListView> GetAllViews() {
        return _Views;
    }

    public int GetCurrentListViewIndex() {
        return mPager.getCurrentItem();
    }

    /**
     * Range check only: with 3 pages, indexes 0 to 2 pass while 3 and -1 fail.
     */
    private boolean IsVaild(int indexofList) {
        boolean succ = false;
        if (indexofList >= 0 && indexofList < _Views.size()) {
            succ = true;
        }
        return succ;
    }

    /**
     * Also checks a row position against the page's cursor adapter count; with 5 rows, positions 0
     * to 4 pass and 5 fails.
     */
    private boolean IsVaild(int indexofList, int indexofCursor) {
        boolean succ = false;
        if (indexofList >= 0 && indexofList < _Views.size()) {
            TweetsCursorAdapter adapter =
                    _Views.get(indexofList).mTweetsCursorAdapter;
            int count = adapter.getCount();
            if (indexofCursor >= 0 && indexofCursor < count) {
                succ = true;
            }
        }
        return succ;
    }

    /**
     * Yields 0 when the index is out of range.
     */
    public int GetListViewType(int index) {
        int type = 0;
        if (!IsVaild(index)) {
            return type;
        }
        type = _Views.get(index).mTweets.mType;
        return type;
    }

    public TweetsListView GetListViewListView(int index) {
        TweetsListView view = null;
        if (!IsVaild(index)) {
            return view;
        }
        view = _Views.get(index);
        return view;
    }

    public int GetCurrentListViewType() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweets.mType;
    }

    public String GetCurrentListViewName() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweets.mTypeName;
    }

    public int GetCurrentListViewCount() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweets.mTweetsCount;
    }

    public int GetListViewCount(int index) {
        int count = 0;
        if (!IsVaild(index)) {
            return count;
        }
        count = _Views.get(index).mTweets.mTweetsCount;
        return count;
    }

    public int GetListViewTotalCount() {
        return _Views.size();
    }

    public void SetCurrentListViewCount(int count) {
        int index = GetCurrentListViewIndex();
        _Views.get(index).mTweets.mTweetsCount = count;
    }

    public void SetListViewCount(int index, int count) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).mTweets.mTweetsCount = count;
    }

    /**
     * Reloads every page: each tweet source builds a fresh cursor with LoadFromDB and the page
     * takes it through its ReQuery.
     */
    public void ReQueryAll() {
        int count = _Views.size();
        for (int i = 0; i < count; i++) {
            TweetsListView list = _Views.get(i);
            AbstractTweet tweet = list.mTweets;
            Cursor cursor = tweet.LoadFromDB();
            list.ReQuery(cursor);

        }
    }

    /**
     * Closes each page's current adapter cursor and skips pages whose adapter has none; the
     * adapters still hold the closed cursors afterwards.
     */
    public void CloseAllCursor() {
        int count = _Views.size();
        int i = 0;
        while (i < count) {
            TweetsCursorAdapter adapter = _Views.get(i).mTweetsCursorAdapter;
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
            i++;
        }
    }

    /**
     * Cursor.deactivate frees a cursor's data until it is requeried; RequeryAllCursor is the
     * matching call that refills them.
     */
    public void DeactiveAllCursor() {
        int count = _Views.size();
        int i = 0;
        while (i < count) {
            TweetsCursorAdapter adapter = _Views.get(i).mTweetsCursorAdapter;
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.deactivate();
            }
            i++;
        }
    }

    /**
     * Re-runs each existing cursor's query in place, unlike ReQueryAll, which builds new cursors
     * through LoadFromDB.
     */
    public void RequeryAllCursor() {
        int count = _Views.size();
        int i = 0;
        while (i < count) {
            TweetsCursorAdapter adapter = _Views.get(i).mTweetsCursorAdapter;
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.requery();
            }
            i++;
        }
    }

    /**
     * Same reload as ReQueryAll, but only for the pager's current page.
     */
    public void ReQuery() {
        int index = GetCurrentListViewIndex();
        AbstractTweet tweet = _Views.get(index).mTweets;
        TweetsListView list = _Views.get(index);
        Cursor cursor = tweet.LoadFromDB();
        list.ReQuery(cursor);
    }

    /**
     * No range check, so an index outside _Views throws IndexOutOfBoundsException.
     */
    public void ReQuery(int index) {
        AbstractTweet tweet = _Views.get(index).mTweets;
        TweetsListView list = _Views.get(index);
        Cursor cursor = tweet.LoadFromDB();
        list.ReQuery(cursor);
    }

    /**
     * Returns the page's own ReQuery result, or false without touching anything when the index is
     * out of range.
     */
    public boolean ReQuery(int index, Cursor c) {
        boolean succ = false;
        if (!IsVaild(index)) {
            return succ;
        }
        TweetsListView list = _Views.get(index);
        succ = list.ReQuery(c);
        return succ;
    }

    public boolean HasTweets(int index) {
        boolean succ = false;
        if (!IsVaild(index)) {
            return succ;
        }
        TweetsListView list = _Views.get(index);
        succ = list.hasTweets;
        return succ;
    }

    /**
     * Ends the loading state on both the footer and the header of the page.
     */
    public void SetEndLoading(int index) {
        if (!IsVaild(index)) {
            return;
        }
        TweetsListView list = _Views.get(index);
        list.SetEndLoading();
        list.SetHeadViewEndoading();
    }

    public void SetCurrentEndLoading() {
        int index = GetCurrentListViewIndex();
        TweetsListView list = _Views.get(index);
        list.SetEndLoading();
        list.SetHeadViewEndoading();
    }

    public TweetsListView GetCurrentListView() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index);
    }

    public Handler GetCurrentListViewHandler() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweets.mHandler;
    }

    public Handler GetListViewHandler(int index) {
        Handler _h = null;
        if (!IsVaild(index)) {
            return _h;
        }
        _h = _Views.get(index).mTweets.mHandler;
        return _h;
    }

    public AbstractTweet GetListViewTweet(int index) {
        AbstractTweet _twe = null;
        if (!IsVaild(index)) {
            return _twe;
        }
        _twe = _Views.get(index).mTweets;
        return _twe;
    }

    public AbstractTweet GetCurrentListViewTweet() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweets;
    }

    public TweetsCursorAdapter GetCurrentListViewCursor() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweetsCursorAdapter;
    }

    public TweetsCursorAdapter GetListViewCursor(int index) {
        TweetsCursorAdapter adapter = null;
        if (!IsVaild(index)) {
            return adapter;
        }
        adapter = _Views.get(index).mTweetsCursorAdapter;
        return adapter;
    }

    public void SetCurrentListViewIndex(int index) {
    }

    public void SetCurrentScrollState(int scrollstate) {
        int index = GetCurrentListViewIndex();
        _Views.get(index).mTweetsCursorAdapter
                .SetScrollState(scrollstate);
    }

    /**
     * Ignored unless the position is a valid row of the current page's cursor.
     */
    public void SetCurrentSelection(int selection) {
        int index = GetCurrentListViewIndex();
        if (!IsVaild(index, selection)) {
            return;
        }
        _Views.get(index).setSelection(selection);
    }

    /**
     * Passes the list's own getCount as the position to select.
     */
    public void SetCurrentLastSelection() {
        int index = GetCurrentListViewIndex();
        int count = _Views.get(index).getCount();
        _Views.get(index).setSelection(count);
    }

    /**
     * Only the page index is checked here; the row position goes to setSelection unchecked, unlike
     * in SetCurrentSelection.
     */
    public void SetSelection(int index, int selection) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).setSelection(selection);
    }

    /**
     * Returns the mCurrentThread stored on the tweet source, not the ListView's own selection.
     */
    public int GetCurrentListViewSelection() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mTweets.mCurrentThread;
    }

    /**
     * Stores the position on the tweet source only when it is a valid cursor row;
     * GetCurrentTweetData reads it back later.
     */
    public void SetCurrentListViewSelection(int selection) {
        int index = GetCurrentListViewIndex();
        if (!IsVaild(index, selection)) {
            return;
        }
        _Views.get(index).mTweets.mCurrentThread = selection;
    }

    /**
     * Reads a row of the current page and returns null when the position is outside its cursor.
     */
    public TwitterItem GetTweetData(int postion) {
        TwitterItem item = null;
        int index = GetCurrentListViewIndex();
        if (!IsVaild(index, postion)) {
            return item;
        }
        item = _Views.get(index).mTweetsCursorAdapter.Get(postion);
        return item;
    }

    /**
     * Uses the stored mCurrentThread as the row with no range check, so it depends on
     * SetCurrentListViewSelection having accepted a valid position.
     */
    public TwitterItem GetCurrentTweetData() {
        int index = GetCurrentListViewIndex();
        int postion = _Views.get(index).mTweets.mCurrentThread;
        return _Views.get(index).mTweetsCursorAdapter.Get(postion);
    }

    public void ChangeListViewAccount(String account, String password,
            int tweetscount) {
        int count = _Views.size();
        int i = 0;
        while (i < count) {
            AbstractTweet _TweetData = _Views.get(i).mTweets;

            _TweetData.mAccount = account;
            _TweetData.mATAccount = "@" + account;
            _TweetData.mPassword = password;
            _TweetData.mTweetsCount = tweetscount;
            _TweetData.mSelfMentionPattern = Pattern.compile("[@\uff20]"
                    + account, Pattern.CASE_INSENSITIVE);

            i++;
        }
    }

    /**
     * Sets the new type and name on the current page's source, then reloads its cursor and swaps
     * it in. The action bar tab text is not changed here.
     */
    public void ChangeCurrentListViewType(int type, String typename) {
        int index = GetCurrentListViewIndex();

        AbstractTweet _TweetData = _Views.get(index).mTweets;
        TweetsListView list = _Views.get(index);

        _TweetData.mType = type;
        _TweetData.mTypeName = typename;
        Cursor cursor = _TweetData.LoadFromDB();

        list.ReQuery(cursor);
    }

    /**
     * Tells every page's cursor adapter to redraw from its current cursor, without requerying.
     */
    public void notifyDataSetChangedAll() {
        int count = _Views.size();
        int i = 0;
        while (i < count) {
            _Views.get(i).mTweetsCursorAdapter
                    .notifyDataSetChanged();
            i++;
        }
    }

    public void notifyDataSetChanged() {
        int index = GetCurrentListViewIndex();
        _Views.get(index).mTweetsCursorAdapter
                .notifyDataSetChanged();
    }

    public void notifyDataSetChangedSelected(int index) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).mTweetsCursorAdapter
                .notifyDataSetChanged();
    }

    /**
     * mLoading is read straight from the page. The index-taking variant below returns false for an
     * out-of-range index.
     */
    public boolean GetCurrentListViewLoadingStatus() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).mLoading;
    }

    public boolean GetListViewLoadingStatus(int index) {
        boolean status = false;
        if (!IsVaild(index)) {
            return status;
        }
        status = _Views.get(index).mLoading;
        return status;
    }

    public void SetCurrentListViewLoadingStatus(boolean status) {
        int index = GetCurrentListViewIndex();
        _Views.get(index).mLoading = status;
    }

    public void SetListViewLoadingStatus(int index, boolean status) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).mLoading = status;
    }

    // Header view or Footer View
    public int GetCurrentFooterViewVisibility() {
        int index = GetCurrentListViewIndex();
        return _Views.get(index).GetFooterViewVisibility();
    }

    /**
     * The value is passed straight to the current page's footer setter without any check.
     */
    public void SetCurrentFooterViewVisibility(int v) {
        int index = GetCurrentListViewIndex();
        _Views.get(index).SetFooterViewVisibility(v);
    }

    public void SetFooterViewVisibility(int index, int v) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).SetFooterViewVisibility(v);
    }

    public void SetCurrentHeaderViewVisibility(int v) {
        int index = GetCurrentListViewIndex();
        _Views.get(index).SetHeaderViewVisibility(v);
    }

    public void SetHeaderViewVisibility(int index, int v) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).SetHeaderViewVisibility(v);
    }

    /**
     * Forwards onRefreshComplete to the page; out-of-range indexes are ignored.
     */
    public void SetRefreshComplete(int index) {
        if (!IsVaild(index)) {
            return;
        }
        _Views.get(index).onRefreshComplete();
    }

    
    /**
     * Moving the pager fires onPageSelected when the page actually changes, which in turn selects
     * the matching tab and spinner entry.
     */
    public void setSelectedPagerItem(int index)
    {
        mPager.setCurrentItem(index);
    }
    
    /**
     * Serves pages straight from the shared _Views list; each view is also its own page key.
     */
    private class ViewPagerListAdapter extends PagerAdapter implements TitleProvider{
        
        private ArrayList<TweetsListView> views;
        public ViewPagerListAdapter(ArrayList<TweetsListView> views){
            this.views = views;
        }
        public int getCount() {
            return views.size();
        }

        /**
         * Title for a page indicator, taken from the page's tweet source name.
         */
        public String getTitle(int position) {
            return views.get(position).mTweets.mTypeName;
        }

        /**
         * Only detaches the view from the container. The view stays in _Views and is added again
         * by instantiateItem.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
            
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Adds the stored view as child 0 and returns the view itself as the key, which
         * isViewFromObject matches by identity.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position), 0);
            return views.get(position);
        }

    }
}
