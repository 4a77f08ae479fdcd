/*
 * Holds direct references to the child views of one result row so they are looked up only once.
 * The constructor fetches each view by id from the row passed in, and the getters return those
 * same references for the life of the holder, since no setter replaces them. Most rows are a text
 * view plus a container view, so callers can fill the text and show or hide the whole line through
 * the container. The row must come from a layout that has these ids: findViewById returns null for
 * a missing id, and casting null succeeds, so the lack only shows later as a null from the getter.
 */
package com.zenlabex.neoface.watch.search.resuls;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.R;

public class ViewHolder {
    private TextView nameTxt;
    private TextView scoreTxt;
    private TextView watchlistTxt;
    private TextView dateTxt;
    private TextView securityLevelTxt;
    private TextView cameraTxt;
    private TextView securityLevelLabelTxt;
    private ImageView imageView;
    private View progressHolder;
    private TextView locationTxt;
    private View matchScoreContainer;
    private View watchlistContainer;
    private View dateContainer;
    private View cameraContainer;
    private View securityLevelContainer;
    private View locationContainer;
    private View emptyView;

    /**
     * Each field is assigned exactly once here. The casts fail with a ClassCastException if the
     * layout puts a different widget type under one of these ids.
     */
    public ViewHolder(View rowView) {
        nameTxt = (TextView) rowView.findViewById(R.id.nameTxt);
        scoreTxt = (TextView) rowView.findViewById(R.id.scoreTxt);
        watchlistTxt = (TextView) rowView.findViewById(R.id.watchlistTxt);
        dateTxt = (TextView) rowView.findViewById(R.id.dateTxt);
        securityLevelTxt = (TextView) rowView.findViewById(R.id.securityLevelTxt);
        cameraTxt = (TextView) rowView.findViewById(R.id.cameraTxt);
        securityLevelLabelTxt = (TextView) rowView.findViewById(R.id.securityLevelLabelTxt);
        imageView = (ImageView) rowView.findViewById(R.id.imageView);
        // The layout id is progressBarHolder, not progressHolder, so a rename has to keep the two
        // apart.
        progressHolder = rowView.findViewById(R.id.progressBarHolder);
        locationTxt = (TextView) rowView.findViewById(R.id.locationTxt);
        matchScoreContainer = rowView.findViewById(R.id.matchScoreContainer);
        watchlistContainer = rowView.findViewById(R.id.watchlistContainer);
        dateContainer = rowView.findViewById(R.id.dateContainer);
        cameraContainer = rowView.findViewById(R.id.cameraContainer);
        securityLevelContainer = rowView.findViewById(R.id.securityLevelContainer);
        locationContainer = rowView.findViewById(R.id.locationContainer);
        emptyView = rowView.findViewById(R.id.emptyView);
    }

    public TextView getLocationTxt() {
        return locationTxt;
    }

    public View getLocationContainer() {
        return locationContainer;
    }

    public TextView getSecurityLevelLabelTxt() {
        return securityLevelLabelTxt;
    }

    /**
     * Returned as a plain View, because callers only need to show or hide it.
     */
    public View getEmptyView() {
        return emptyView;
    }

    public View getProgressHolder() {
        return progressHolder;
    }

    public TextView getNameTxt() {
        return nameTxt;
    }

    public TextView getScoreTxt() {
        return scoreTxt;
    }

    public TextView getWatchlistTxt() {
        return watchlistTxt;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getDateTxt() {
        return dateTxt;
    }

    public TextView getSecurityLevelTxt() {
        return securityLevelTxt;
    }

    public TextView getCameraTxt() {
        return cameraTxt;
    }

    public View getMatchScoreContainer() {
        return matchScoreContainer;
    }

    public View getWatchlistContainer() {
        return watchlistContainer;
    }

    public View getDateContainer() {
        return dateContainer;
    }

    public View getCameraContainer() {
        return cameraContainer;
    }

    public View getSecurityLevelContainer() {
        return securityLevelContainer;
    }
}
