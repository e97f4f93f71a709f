package tice.twitterwalk.UI;

/**
 * Supplies a title string for each pager position.
 */
public interface TitleProvider {
    /**
     * Returns the title of the item at {@code position}.
     *
     * @param position the position in the {@link android.support.v4.view.PagerAdapter}
     * @return the title to display for this page
     */
    String getTitle(int position);
}
