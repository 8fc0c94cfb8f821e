/*
 * Right-hand search menu with a search box, a language box with suggestions and eight fixed tag
 * buttons. Every click stores the language text on the Start activity. The button stores the typed
 * keyword and each tag stores its own fixed word. Then isSearch is set and reset is called, so the
 * next VineReloadTask runs a search.
 */
package com.solrovia.vine.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.solrovia.vine.Languages;
import com.melvator.vineflow.R;

public class MenuFragmentRight extends GenericFragment {

    private AutoCompleteTextView langEditText;
    private EditText searchEditText;
    Button searchButton;

    @Override
    public void initFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = getActivity().getLayoutInflater().inflate(R.layout.menu_fragment_right, null);
        // These lookups work only because mView was inflated on the line above.
        langEditText = (AutoCompleteTextView) findViewById(R.id.lang_edit_text);
        searchEditText = (EditText) findViewById(R.id.search_editbox);
        searchButton = (Button) findViewById(R.id.search_button);

        // Suggestions come from Languages.LANGUAGE_NAMES, but the user may still type
        // anything.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, Languages.LANGUAGE_NAMES);
        langEditText.setAdapter(adapter);

        // The button is registered again through findViewByIdOnClick so that its clicks reach
        // onClickFragment. The plain lookup above only keeps a reference.
        findViewByIdOnClick(R.id.search_button);

        findViewByIdOnClick(R.id.tag_1);
        findViewByIdOnClick(R.id.tag_2);
        findViewByIdOnClick(R.id.tag_3);
        findViewByIdOnClick(R.id.tag_4);
        findViewByIdOnClick(R.id.tag_5);
        findViewByIdOnClick(R.id.tag_6);
        findViewByIdOnClick(R.id.tag_7);
        findViewByIdOnClick(R.id.tag_8);
    }

    @Override
    public void refresh() {


    }

    @Override
    public void onClickFragment(View v) {
        // The language box is read on every click, before the switch, so each search uses its
        // current text. The reload looks that text up in Languages.LANGUAGE_CODES and falls
        // back to the raw text when there is no match.
        baseActivity.lang = langEditText.getText().toString();
        // An empty language box gives the empty string, not null. The reload's "en" default
        // therefore does not apply, and the lookup and its fallback run on "".
        switch (v.getId()) {
            case R.id.search_button:

                // The keyword is taken as typed. An empty box still starts a search, with an empty
                // keyword.
                baseActivity.searchKeyword = searchEditText.getText().toString();
                // isSearch must be true before reset because VineReloadTask picks the search
                // request from it.
                baseActivity.isSearch = true;
                baseActivity.reset();

                break;
            case R.id.tag_1:

                // Each tag case repeats the same three steps with a fixed keyword. A new tag needs
                // its view registered in initFragment and a case here.
                baseActivity.searchKeyword = "firstpost";
                baseActivity.isSearch = true;
                baseActivity.reset();

                break;
            case R.id.tag_2:

                baseActivity.searchKeyword = "sports";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;
            case R.id.tag_3:

                baseActivity.searchKeyword = "pets";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;
            case R.id.tag_4:

                baseActivity.searchKeyword = "travel";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;
            case R.id.tag_5:

                baseActivity.searchKeyword = "fashion";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;
            case R.id.tag_6:


                baseActivity.searchKeyword = "magic";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;
            case R.id.tag_7:


                baseActivity.searchKeyword = "nature";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;
            case R.id.tag_8:


                baseActivity.searchKeyword = "howto";
                baseActivity.isSearch = true;
                baseActivity.reset();
                break;


        }


    }
}
