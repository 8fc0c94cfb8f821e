/*
 * Left menu with three entries. The first leaves search mode and resets the list, the second opens
 * the app's store page, and the third opens a mail chooser for feedback.
 */
package com.solrovia.vine.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvator.vineflow.R;

public class MenuFragment extends GenericFragment {

    MenuFragment instance;

    @Override
    public void initFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        mView = getActivity().getLayoutInflater().inflate(R.layout.menu_fragment, null);


        // Each row routes its clicks through GenericFragment.onClick to onClickFragment below.
        findViewByIdOnClick(R.id.menu_1);
        findViewByIdOnClick(R.id.menu_2);
        findViewByIdOnClick(R.id.menu_3);
    }

    @Override
    public void refresh() {


    }

    @Override
    public void onClickFragment(View v) {

        switch (v.getId()) {
            case R.id.menu_1:


                // isSearch is cleared before reset because VineReloadTask reads it when it runs,
                // to choose between the search request and the latest-vines request.
                baseActivity.isSearch = false;
                baseActivity.reset();

                break;
            case R.id.menu_2:

                // Opens this app's own store page, found by its package name. With no store app
                // nothing opens, as with the mail chooser below; the menu still closes.
                String url = "market://details?id="+ baseActivity.getPackageName();
                Uri marketUri = Uri.parse(url);
                try {
                    baseActivity.startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri));
                } catch (ActivityNotFoundException ex) {

                }
                baseActivity.toggle();
                break;
            case R.id.menu_3:
                // The message/rfc822 type limits the chooser to apps that handle mail. The
                // address, subject and body are filled in beforehand.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for - Vine Flow");
                i.putExtra(Intent.EXTRA_TEXT   , "Please write your feedback");
                try {
                    startActivity(Intent.createChooser(i, "Send Feedback"));
                } catch (ActivityNotFoundException ex) {

                }
                baseActivity.toggle();
                break;

        }


    }
}
