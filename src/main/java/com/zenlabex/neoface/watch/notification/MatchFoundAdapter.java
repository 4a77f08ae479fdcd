/*
 * Builds each alert-list row from two side-by-side detail views inside a freshly inflated
 * container. The left view is filled from the match by ResultViewHelper. The right view shows the
 * capture date and time, and gets the captured-face image downloaded by match id. Column width and
 * the gap between the two views are worked out once in the constructor from screen orientation and
 * resources. Those values are then reused for every row.
 */
package com.zenlabex.neoface.watch.notification;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout.LayoutParams;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.search.resuls.ResultViewHelper;
import com.zenlabex.neoface.watch.search.resuls.ResultViewHelper.InitType;
import com.zenlabex.neoface.watch.search.resuls.ViewHolder;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.DownloadImageTask.ResultHandler;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask.ErrorHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MatchFoundAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Width in pixels given to each detail view, e.g. a 1080 px wide portrait screen gives 1080 /
	 * 2 = 540.
	 */
	private int imageWidth;
	/**
	 * Half of default_padding, so the right margin of one view plus the left margin of the other
	 * makes one full padding between them.
	 */
	private int space;
	private int color;

	public MatchFoundAdapter(Activity context, List<JSONObject> objects) {
		super(context, R.layout.view_match_found, objects);
		// Portrait uses 2 columns and any other orientation uses 3, so the same row is narrower in
		// landscape.
		int columns = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
		imageWidth = context.getWindow().getWindowManager().getDefaultDisplay().getWidth() / columns;
		space = context.getResources().getDimensionPixelSize(R.dimen.default_padding) / 2;
		color = context.getResources().getColor(R.color.text_color2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each row wraps its JSON item in a new Match and inflates a new container, so convertView
		// plays no part in the result.
		Match match = new Match(getItem(position));
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.view_match_found, parent, false);
		View foundDetails = ResultViewHelper.createView(viewGroup, imageWidth);
		View searchedDetails = ResultViewHelper.createView(viewGroup, imageWidth);
		ViewHolder holder = (ViewHolder) foundDetails.getTag();
		ResultViewHelper.initView(holder, match, InitType.ALERT_MATCH);

		// The cast needs the views from createView to carry LinearLayout params, otherwise a
		// ClassCastException is thrown here.
		LayoutParams params = (LayoutParams) foundDetails.getLayoutParams();
		params.width = imageWidth;
		params.height = LayoutParams.WRAP_CONTENT;
		params.setMargins(0, 0, space, 0);

		params = (LayoutParams) searchedDetails.getLayoutParams();
		params.width = imageWidth;
		params.height = LayoutParams.WRAP_CONTENT;
		params.setMargins(space, 0, 0, 0);

		// Final so the anonymous image handler below can set the bitmap on this holder once the
		// download finishes.
		final ViewHolder viewHolder = (ViewHolder) searchedDetails.getTag();
		String matchDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(
				new Date(match.getCaptureTimestamp()));
		viewHolder.getNameTxt().setText(matchDate);
		viewHolder.getNameTxt().setTextColor(color);
		// INVISIBLE rather than GONE keeps the labels' space, so both halves of the row stay
		// aligned.
		searchedDetails.findViewById(R.id.scoreLabelTxt).setVisibility(View.INVISIBLE);
		searchedDetails.findViewById(R.id.watchlistLabelTxt).setVisibility(View.INVISIBLE);

		ImageUtils.getImage(getContext(), "/NEC.Identity.NeoFace.Mobile.Service/CapturedFace", match.getMatchId(),
				new ResultHandler() {

					@Override
					public void processResult(Bitmap result) throws Exception {
						viewHolder.getImageView().setImageBitmap(result);
					}
				}, new ErrorHandler(getContext()));

		// The views are added only after their params were set, so both appear with the widths and
		// margins computed above.
		viewGroup.addView(foundDetails);
		viewGroup.addView(searchedDetails);

		return viewGroup;
	}
}
