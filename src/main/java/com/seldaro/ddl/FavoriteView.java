/*
 * Inflates the favourite layout into this LinearLayout and attaches a FavoriteListAdapter to its
 * list. The adapter is created once and kept for the view's lifetime.
 */
package com.seldaro.ddl;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.seldaro.ddl.widget.FavoriteListAdapter;

public class FavoriteView extends LinearLayout {
    private final ListView lvFavorite;
    private final FavoriteListAdapter mAdapter;

    public FavoriteView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.favorite, this);
        // findViewById finds the list only because inflate attached the layout to this view.
        lvFavorite = (ListView) findViewById(R.id.lvFavorite);
        mAdapter = new FavoriteListAdapter(context);
        lvFavorite.setAdapter(mAdapter);
    }

}
