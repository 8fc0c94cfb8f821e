/*
 * Base for the app's fragments. onCreateView caches the display size, the host Start activity, the
 * VineApplication and the UserPrefs preferences, then calls initFragment. initFragment must
 * inflate and assign mView, because that is the view returned. Views registered through
 * findViewByIdOnClick send their clicks to onClick, which hands them to the subclass's
 * onClickFragment. Dialogs are shown and dismissed through the host activity by numeric id.
 */
package com.solrovia.vine.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.vine.Start;
import com.solrovia.vine.VineApplication;

public abstract class GenericFragment extends Fragment implements
        View.OnClickListener {

    protected View mView;

    protected SharedPreferences prefs = null;
    protected Start baseActivity;
    protected VineApplication application;

    protected int displayWidth = 0;
    public int displayHeight = 0;
    protected int displayOrientation = 0;

    /**
     * Sizes are in pixels. VineListingFragment.refresh calls this again so that rows built later
     * use the current height.
     */
    protected void loadDisplay() {

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        displayOrientation = display.getOrientation();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        loadDisplay();
        // These casts throw ClassCastException unless the host is Start and the application is
        // VineApplication.
        baseActivity = (Start) getActivity();
        application = (VineApplication) getActivity().getApplication();
        prefs = getActivity().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        initFragment(inflater, container, savedInstanceState);

        return mView;
    }

    public View findViewById(int id) {
        return mView.findViewById(id);
    }

    /**
     * Throws NullPointerException when the id is not in mView, so call it only after initFragment
     * has set mView.
     */
    public View findViewByIdOnClick(int id) {
        View v = mView.findViewById(id);
        v.setOnClickListener(this);
        return v;
    }

    /**
     * Returns "none" when no id has been stored.
     */
    protected String getID() {
        return prefs.getString("id", "none");
    }

    protected void showDialog(int id) {
        getActivity().showDialog(id);
    }

    protected void dismissDialog(int id) {
        getActivity().dismissDialog(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }

        onClickFragment(v);
    }

    public abstract void initFragment(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState);

    public abstract void onClickFragment(View v);

    public abstract void refresh();

}
