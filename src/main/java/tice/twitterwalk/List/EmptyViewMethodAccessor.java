package tice.twitterwalk.List;

import android.view.View;

/**
 * Interface to communicate between the ListView and EmptyView
 */
public  interface EmptyViewMethodAccessor {

    /**
     * Sets the view to show if the adapter is empty
     */
    public void setEmptyView(View emptyView);

    /**
     * Sets the empty view without command the emptyview to update
     */
    public void setEmptyViewInternal(View emptyView);

}
