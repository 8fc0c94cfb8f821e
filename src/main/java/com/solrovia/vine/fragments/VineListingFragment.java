/*
 * Shows the vine list held in application.vineEntries and fills it one page at a time with
 * VineReloadTask. VineReloadTask is an AsyncTask that fetches either a keyword search or the
 * latest entries in pages of 30. The list is shared state: resetContent clears it, onPostExecute
 * merges each page into it, and the adapter sorts it and draws straight from it. Start's isSearch,
 * pageNumber and lastPageSize decide which request is made and whether reaching the end of the
 * list asks for another page. isLoading blocks scroll-triggered loads while a reload runs. Tapping
 * a row opens Watch with the entry as JSON.
 */
package com.solrovia.vine.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrovia.vine.Languages;
import com.solrovia.vine.Start;
import com.solrovia.vine.Utils;
import com.solrovia.vine.Watch;
import com.solrovia.vine.asynctask.VineResponse;
import com.solrovia.vine.http.APIManager;
import com.solrovia.vine.model.TwitterKey;
import com.solrovia.vine.model.VineEntry;
import com.google.gson.Gson;
import com.melvator.vineflow.R;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class VineListingFragment extends GenericFragment implements
        AbsListView.OnScrollListener {

    /**
     * Rows use this as their click listener because, inside the inner adapter class, this would
     * refer to the adapter.
     */
    VineListingFragment instance;
    VideoListingAdaptor videoListingAdaptor;
    /**
     * Latest reload started by onResume, resetContent or onScroll. Each of them cancels it before
     * starting a new one.
     */
    VineReloadTask task;

    TextView header;

    /**
     * True from onPreExecute to onPostExecute of a reload. onScroll starts no page load while it
     * is set.
     */
    boolean isLoading = false;

    @Override
    public void initFragment(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        instance = this;

        mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_vinelisting, null);
        header = (TextView) findViewById(R.id.header_text);

        videoListingAdaptor = new VideoListingAdaptor();
        ListView list = (ListView) findViewById(R.id.vine_list);
        // The adapter must be in place before setupView, which calls notifyDataSetChanged on it.
        list.setAdapter(videoListingAdaptor);
        list.setOnScrollListener(this);

        setupView();


    }

    /**
     * Rereads the display size and then redraws, because getView computes row height from
     * displayHeight.
     */
    @Override
    public void refresh() {
        loadDisplay();
        setupView();

    }

    private void setupView() {

        videoListingAdaptor.notifyDataSetChanged();

        Utils.isLandScape(getActivity());
    }

    @Override
    public void onResume() {
        // The first page loads only when the shared list is empty, so coming back from Watch keeps
        // the entries already loaded.
        if (application.vineEntries.isEmpty()) {

            if (task != null) {
                task.cancel(true);
                task = null;
            }
            task = new VineReloadTask(true);
            Utils.execute(task);
        }
        super.onResume();
    }

    @Override
    public void onClickFragment(View v) {
        // The tag is the VineEntry that getView set on the row. It goes to Watch as Gson JSON
        // under the key CategoryPrefs, and Watch must read it back with the same key.
        VineEntry ve = (VineEntry) v.getTag();
        Bundle b = new Bundle();
        b.putString("CategoryPrefs", new Gson().toJson(ve));
        Intent intent = new Intent();
        intent.putExtras(b);
        intent.setClass(getActivity(), Watch.class);
        startActivity(intent);

    }

    /**
     * Starts over from page 0. Clearing the list first means the merge in onPostExecute starts
     * from an empty set, and cancelling the old task keeps its page out.
     */
    public void resetContent() {
        application.vineEntries.clear();
        baseActivity.pageNumber = 0;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        task = new VineReloadTask(true);

        Utils.execute(task);


    }

    public class VideoListingAdaptor extends BaseAdapter implements ListAdapter {

        /**
         * The inflater is taken when the adapter is built, which initFragment does while the
         * fragment has its activity.
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        /**
         * Every redraw through this method sorts the shared list in place by VineEntry's
         * compareTo, so callers need not keep the list ordered.
         */
        @Override
        public synchronized void notifyDataSetChanged() {
            Collections.sort(application.vineEntries);
            super.notifyDataSetChanged();
        }

        public boolean areAllItemsSelectable() {
            return true;
        }

        public boolean isSelectable(int arg0) {
            return true;
        }

        public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
            return false;
        }

        @Override
        public int getCount() {
            // Counts the shared list directly; the adapter holds no copy.
            return application.vineEntries.size();

        }

        @Override
        public Object getItem(int position) {
            // An index past the end yields null instead of an exception.
            Object o = null;
            try {
                o = application.vineEntries.get(position);
            } catch (Exception e) {

            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever sorting reorders the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            VineEntry t = (VineEntry) getItem(position);

            View cellLayout = inflater.inflate(
                    R.layout.list_item_search, null);
            RelativeLayout imageBox = (RelativeLayout) cellLayout
                    .findViewById(R.id.video_listing_main_box);

            // Rows take a seventh of the display height in portrait and a fifth in landscape, in
            // pixels. A height of 1280 gives rows 1280 / 7 = 182 pixels high with integer
            // division, and 720 in landscape gives 720 / 5 = 144.
            int height = (displayHeight / 7);
            if (Utils.isLandScape(getActivity())) {
                height = (displayHeight / 5);
            }

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, height);
            // Margins are 5 raw pixels on every side.
            p.setMargins(5, 5, 5, 5);
            p.addRule(RelativeLayout.CENTER_VERTICAL);
            imageBox.setLayoutParams(p);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) cellLayout
                    .findViewById(R.id.video_listing_item_title);
            holder.user_image = (ImageView) cellLayout.findViewById(R.id.video_listing_user_image);
            holder.updated = (TextView) cellLayout
                    .findViewById(R.id.video_listing_item_updated);
            holder.image = (ImageView) cellLayout
                    .findViewById(R.id.video_listing_item_image);
            holder.user_image = (ImageView) cellLayout
                    .findViewById(R.id.video_listing_user_image);

            holder.userName = (TextView) cellLayout.findViewById(R.id.user_name);


            DrawableManager.getInstance().fetchDrawableOnThread(t.getProfile_image_url(), holder.user_image);

            // A click on the row goes through GenericFragment.onClick to onClickFragment, which
            // reads this tag to find the entry.
            cellLayout.setTag(t);
            cellLayout.setOnClickListener(instance);

            // Shows how old the entry is compared with the current time.
            holder.updated.setText(Utils.getDatedifference(
                    t.getCreated_at(), new Date()));

            holder.userName.setText(t.getFrom_user());


            // The description is shown when present, otherwise the text. Either one is parsed as
            // HTML.
            if (t.getDescription() != null) {
                holder.title.setText(Html.fromHtml(t.getDescription()));
            } else {
                holder.title.setText(Html.fromHtml(t.getText()));
            }

            return cellLayout;
        }

        public class ViewHolder {
            public TextView title;
            public TextView userName;
            public TextView updated;
            public TextView duration;
            public ImageView image;
            public ImageView user_image;
        }

    }

    /**
     * Loads one page into the shared list. showDialog decides whether progress and error dialogs
     * appear; the paging loads from onScroll pass false.
     */
    public class VineReloadTask extends AsyncTask<Boolean, Void, VineResponse> {

        boolean showDialog;

        @Override
        protected void onPreExecute() {
            // Dialog id 3 is used for searches and id 1 for latest vines. onPostExecute picks the
            // id to dismiss by the same test.
            if (showDialog) {
                if (baseActivity.isSearch) {
                    showDialog(3);
                } else {
                    showDialog(1);
                }
            }
            ((Start) getActivity()).refreshStarted();
            if (baseActivity.isSearch) {
                header.setText("Search Results");
            } else {
                header.setText("Latest Vines");
            }

            // Set here on the UI thread before the background fetch starts, so onScroll sees it at
            // once.
            isLoading = true;
        }

        public VineReloadTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected VineResponse doInBackground(Boolean... params) {


            VineResponse responseVideo = null;

            try {
                // When offline, no request is made and the result carries NETWORK_FAIL.
                if (Utils.isOnline(getActivity())) {

                    if (baseActivity.isSearch) {

                        // While baseActivity.lang is still null, the search uses "en".
                        String lang = "en";

                        if (baseActivity.lang != null) {
                            lang = Languages.LANGUAGE_CODES.get(baseActivity.lang);

                            if (lang == null) {
                                lang = baseActivity.lang;
                            }

                        }
                        // The key comes from the application. key.getUserId() + "" turns the user
                        // id into a String.
                        TwitterKey key = application.twitterKey;
                        responseVideo = APIManager.searchVineEntries(key.getKey(), key.getSecret(),
                                key.getUserId() + "", baseActivity.searchKeyword, null, lang);

                    } else {
                        // Asks for page pageNumber with 30 entries. onScroll compares lastPageSize
                        // against the same 30, so both numbers must change together.
                        responseVideo = APIManager
                                .getVineEntries(
                                        "" + baseActivity.pageNumber,
                                        "" + 30,
                                        "recent");
                    }

                    // lastPageSize records how many entries this page returned; any count other
                    // than 30 stops further paging.
                    baseActivity.lastPageSize = responseVideo.getResult().size();


                } else {
                    // This path leaves lastPageSize unchanged, so a later scroll may still ask for
                    // another page.
                    responseVideo = new VineResponse();
                    responseVideo.setError(new com.solrovia.vine.asynctask.Error(com.solrovia.vine.asynctask.Error.ErrorType.NETWORK_FAIL));

                }


            } catch (Exception e) {
                // Any exception thrown while fetching becomes INFO_NOT_RECEIVED.
                responseVideo = new VineResponse();
                responseVideo.setError(new com.solrovia.vine.asynctask.Error(com.solrovia.vine.asynctask.Error.ErrorType.INFO_NOT_RECEIVED));
            }
            return responseVideo;
        }

        @Override
        protected void onPostExecute(VineResponse result) {

            try {

                ((Start) getActivity()).refreshCompleted();
                // isLoading is cleared before the branches below, so a failure while showing a
                // dialog does not block later page loads.
                isLoading = false;


                if (result.getError() == null) {

                    // The page is merged here, on the UI thread that draws and sorts the list, and
                    // only by a task that was not cancelled, so a reset list gets no stale page.
                    // The HashSet drops entries equal to ones already held, by VineEntry's equals
                    // and hashCode, so overlapping pages add no duplicates. The set loses order,
                    // which notifyDataSetChanged restores by sorting.
                    Set<VineEntry> setboth = new HashSet<VineEntry>(application.vineEntries);
                    setboth.addAll(result.getResult());
                    application.vineEntries.clear();
                    application.vineEntries.addAll(setboth);

                    if (!result.getResult().isEmpty()) {

                        videoListingAdaptor.notifyDataSetChanged();


                    }


                    if (result.getResult().isEmpty()) {

                        // Only reloads with showDialog report an empty page. An empty paging load
                        // ends quietly, and its lastPageSize of 0 stops further paging.
                        if (showDialog) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("No result Found")
                                    .setTitle(getString(R.string.app_name))
                                    .setCancelable(false)
                                    .setPositiveButton("Retry",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                    // The retry task is started with execute directly
                                                    // and is not stored in the task field.
                                                    new VineReloadTask(true)
                                                            .execute();


                                                }
                                            }
                                    )
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {

                                                    dialog.dismiss();
                                                }
                                            }
                                    )
                                    .show();
                        }
                    }

                } else if (result.getError().getErrorType() == com.solrovia.vine.asynctask.Error.ErrorType.NETWORK_FAIL) {
                    // Connection Error offers the same Retry and Cancel choice as an empty result.
                    if (showDialog) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Connection Error")
                                .setTitle(getString(R.string.app_name))
                                .setCancelable(false)
                                .setPositiveButton("Retry",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.dismiss();
                                                new VineReloadTask(true)
                                                        .execute();


                                            }
                                        }
                                )
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {

                                                dialog.dismiss();
                                            }
                                        }
                                )
                                .show();
                    }
                } else if (result.getError().getErrorType() == com.solrovia.vine.asynctask.Error.ErrorType.SERVER_FAIL) {

                    // On a server failure, Retry reuses this task's showDialog, which is true
                    // inside this branch.
                    if (showDialog) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Oops...There is something wrong at our servers, Please try after some time..")
                                .setTitle(getString(R.string.app_name))
                                .setCancelable(false)
                                .setPositiveButton("Retry",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                new VineReloadTask(showDialog).execute();
                                            }
                                        }
                                )
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {

                                                dialog.dismiss();
                                            }
                                        }
                                )
                                .show();
                    }
                } else if (result.getError().getErrorType() == com.solrovia.vine.asynctask.Error.ErrorType.INFO_NOT_RECEIVED) {

                    // Last handled error type. RATE_LIMIT and PARSING_FAIL have no branch, so they
                    // show no dialog and go on to the dismissal below.
                    if (showDialog) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Oops...There is something went wrong, Please try again")
                                .setTitle(getString(R.string.app_name))
                                .setCancelable(false)
                                .setPositiveButton("Retry",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                new VineReloadTask(showDialog).execute();
                                            }
                                        }
                                )
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {

                                                dialog.dismiss();
                                            }
                                        }
                                )
                                .show();
                    }
                }


            } catch (Exception e) {
                // If anything above threw, the progress dialog is closed by trying id 1 first.
                // Activity.dismissDialog throws for an id it never showed, and in that case id 3
                // is tried.
                try {
                    dismissDialog(1);
                } catch (Exception ex) {
                    try {
                        dismissDialog(3);
                    } catch (Exception xe) {

                    }
                }
                // Returning here skips the redraw at the end.
                return;
            }
            try {
                // The progress dialog is closed only when this task opened one, with the id chosen
                // by isSearch as in onPreExecute.
                if (showDialog) {
                    if (baseActivity.isSearch) {
                        dismissDialog(3);
                    } else {
                        dismissDialog(1);
                    }
                }


                // Sorts and redraws the merged list even when the page was empty. Any exception
                // here is swallowed.
                videoListingAdaptor.notifyDataSetChanged();

            } catch (Exception e) {

            }

        }

    }

    /**
     * Runs on every scroll event. The firstVisibleItem > 0 test ignores calls made while the top
     * row is showing, including those made before the user scrolls.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem > 0) {

            // Example: with 30 rows, the first visible at 24 and 6 visible, 24 + 6 = 30 >= 30, so
            // the end is in view.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

            // A new page is requested only when the last one returned exactly 30 entries. The &
            // evaluates both sides, which for booleans gives the same result as &&.
            if (baseActivity.lastPageSize == 30 & loadMore) {
                if (!isLoading) {
                    // pageNumber is advanced before the task starts so the request asks for the
                    // next page; paging reloads run without a dialog.
                    baseActivity.pageNumber++;
                    if (task != null) {
                        task.cancel(true);
                        task = null;
                    }
                    task = new VineReloadTask(false);

                    Utils.execute(task);


                }
                // loading_scroll is hidden on both branches.
                findViewById(R.id.loading_scroll).setVisibility(View.GONE);
            } else {

                findViewById(R.id.loading_scroll).setVisibility(View.GONE);

            }
        }


    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


}
