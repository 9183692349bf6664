/*
 * Endless-scroll helper for AbsListView: ScrollListener asks its Endless.Adapter for the next page
 * when the last item becomes visible. The adapter reports back through a DataListener, which
 * clears the loading flag and either refreshes the list or stops further paging.
 */
package com.gallavik.utils;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class Endless {

    public static interface DataListener {
        public void dataIsReady();
        public void noMoreData();
    }

    public static abstract class Adapter extends BaseAdapter {
        protected abstract void refreshData(DataListener dataListener, int pageData);
        protected View getLoadingView() { return null; }
    }

    public static class ScrollListener implements AbsListView.OnScrollListener {

        private boolean isLoading = false;
        private boolean thereAreMoreData = true; // at first we assume there is more data
        private Adapter adapter;

        private DataListener dataListener = new LoadDataListener();

        private boolean notifyingDataSetChanged = false;
        private int pageData = 1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            if (!this.notifyingDataSetChanged) {
                // totalItemCount can be 0 when the last loading didn't return more data
                if (totalItemCount > 0 && !isLoading && thereAreMoreData) {
                    // Example: 20 items with last visible position 19 gives 19 + 1 >= 20, so page
                    // loading starts.
                    if (view.getLastVisiblePosition() + 1 >= totalItemCount) {
                        // The list's adapter must be an Endless.Adapter or this cast throws.
                        adapter = (Adapter) view.getAdapter();
                        loadMore();
                    }
                }
            }
        }

        private void loadMore() {
            // Until the adapter calls one of the DataListener methods, no further page is
            // requested.
            isLoading = true;
            // pageData starts at 1 and is pre-incremented, so the first request asks for page 2.
            adapter.refreshData(dataListener, ++pageData);
        }

        /**
         * Reloads the current page without advancing it; before the first load it does nothing.
         */
        public void forceRefresh() {
            if (adapter == null) return;
            isLoading = true;
            adapter.refreshData(dataListener, pageData);
        }

        public boolean isLoading() {
            return isLoading;
        }

        class LoadDataListener implements DataListener {

            @Override
            public void dataIsReady() {
                isLoading = false;
                // The flag makes onScroll ignore scroll events raised during notifyDataSetChanged.
                notifyingDataSetChanged = true;
                adapter.notifyDataSetChanged();
                notifyingDataSetChanged = false;
            }


            @Override
            public void noMoreData() {
                isLoading = false;
                // Never reset, so paging stops for good on this listener.
                thereAreMoreData = false;
            }

        }
    }

}
