/*
 * Shows the rows of the alerts content provider as horizontally swipeable list items, each with a
 * match's name, capture date, camera, watchlist or security level, and a photo. newView inflates a
 * row, caches its child views in a ViewHolder stored as the root view's tag, and widens the
 * content container to the screen width; it also trims the alerts table once it holds more than 99
 * rows. bindView scrolls the row back to the left and refreshes the "new" marker. It refills the
 * other fields and handlers only when the holder's cached match id differs from the cursor's.
 * Tapping a row opens the alert details, and the delete button removes the alert once a slide-out
 * animation ends.
 */
package com.zenlabex.neoface.watch.notification;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.ActivityStartOnClickListener;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.search.resuls.ResultViewHelper;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.DownloadImageTask;

import java.text.DateFormat;
import java.util.Date;

public class AlertsAdapter extends CursorAdapter {
	
    /**
     * Fixed at construction and applied on every full bind to decide whether each row shows its
     * delete button.
     */
    private final boolean deleteAlertsEnabled;
	/**
	 * Screen width in pixels, read once in the constructor and given to every row's container, so
	 * the container fills the screen and anything else in the scroll view lies beyond its edge.
	 */
	private int width;
	
	public AlertsAdapter(Context context, Cursor cursor, boolean deleteAlertsEnabled) {
		// The third argument is CursorAdapter's autoRequery flag, so the adapter requeries its
		// cursor when the underlying data reports a change.
		super(context, cursor, true);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Read only here, so a later change in display width does not reach an existing adapter.
        width = display.getWidth();
		
		this.deleteAlertsEnabled = deleteAlertsEnabled;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		AlertsSQLHelper.cursorToMatch(cursor);
		
        // Only the _id column is requested because this query serves just to count the stored
        // alerts.
        Cursor cursorFifo = context.getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI,
                                                           new String[]{"_id"},
                                                           null, null, null);
        
        // With 100 or more rows, one deleteMatchFromID call removes the rows for a single match
        // id. This runs only when a new row view is inflated, not when a recycled one is rebound,
        // so the table can stay above 99 rows.
        if(cursorFifo.getCount() > 99) {
        	AlertsSQLHelper sqlHelper = new AlertsSQLHelper(context);
        	sqlHelper.deleteMatchFromID();
        }
        cursorFifo.close();
        
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.view_alert_item, parent, false);
		// The holder saves bindView from repeating findViewById on recycled rows; it reaches
		// bindView through the tag set below.
		ViewHolder viewHolder = new ViewHolder(rootView);
        viewHolder.imageView = (ImageView) rootView.findViewById(R.id.imageView);
        viewHolder.cameraTxt = (TextView) rootView.findViewById(R.id.cameraTxt);
        viewHolder.dateTxt = (TextView) rootView.findViewById(R.id.dateTxt);
        viewHolder.nameTxt = (TextView) rootView.findViewById(R.id.nameTxt);
        viewHolder.securityAlertTxt = (TextView) rootView.findViewById(R.id.securityAlertTxt);
        viewHolder.watchlistTxt = (TextView) rootView.findViewById(R.id.watchlistTxt);
        viewHolder.watchlistContainer = rootView.findViewById(R.id.watchlistContainer);
        viewHolder.deleteBtn = rootView.findViewById(R.id.deleteBtn);
        viewHolder.container = rootView.findViewById(R.id.container);
        viewHolder.securityLevelContainer = rootView.findViewById(R.id.securityLevelContainer);
        viewHolder.securityLevelTxt = (TextView) rootView.findViewById(R.id.securityLevelTxt);
        
        rootView.setTag(viewHolder);
        
        // The cast requires the root of view_alert_item to be a HorizontalScrollView; bindView
        // makes the same cast.
        initScroll((HorizontalScrollView)rootView);
        viewHolder.container.getLayoutParams().width = width;
        ControlUtils.setFont(rootView, "fonts/Exo/Exo-Medium.ttf");
        ControlUtils.setFont(viewHolder.nameTxt, "fonts/Exo/Exo-SemiBold.ttf");
        return rootView;
	}
	
	/**
	 * Per-row cache of child views. matchId records which match the views currently show, and
	 * bindView compares it against the cursor to skip rebuilding the row.
	 */
	class ViewHolder {
		View rootView;
		ImageView imageView;
        TextView cameraTxt;
        TextView dateTxt;
        TextView nameTxt;
        TextView securityAlertTxt;
        TextView watchlistTxt;
        View watchlistContainer;
        View deleteBtn;
        String matchId;
        TextView securityLevelTxt;
        View securityLevelContainer;
        View container;
        
        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        public String getMatchId() {
            return matchId;
        }

        public void setMatchId(String matchId) {
            this.matchId = matchId;
        }
	}
	
	// Snaps the row fully to one side after a horizontal swipe
	private void initScroll(final HorizontalScrollView horizontalScrollView) {
		// x holds the X position of the previous event and starts at -1. Every branch returns
		// false, so the scroll view still handles the drag itself.
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            float x = -1;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Down, up and other non-move events, and the very first event, only record the
				// position.
				if(event.getAction() != MotionEvent.ACTION_MOVE || x < 0) {
                    x = event.getX();
					return false;
				}
						
				
				// Deltas are measured between consecutive move events, not from the start of the
				// drag. From x=50, a move to 65 (delta 15) schedules a snap to the left edge 100
				// ms later, while a slow drag of 5 px per event never snaps.
				if(event.getX() - x > 10) { //LEFT
					horizontalScrollView.postDelayed(new Runnable() {
	                     public void run() {
	                    	 horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
	                     }
	                 }, 100L);
                    x = event.getX();
					return false;
				}
				
				// A move of more than 10 px to the left snaps to the right edge, bringing the
				// content beyond the screen width into view.
				if(event.getX() - x < -10) { //RIGHT
					horizontalScrollView.postDelayed(new Runnable() {
	                     public void run() {
	                    	 horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	                     }
	                 }, 100L);
                    x = event.getX();
					return false;
				}
                // Moves within ±10 px only update the reference position.
                x = event.getX();
				return false;
			}
		});
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
        // Queued rather than called directly, so a recycled row that was left scrolled right is
        // reset after the current bind work finishes.
        view.postDelayed(new Runnable() {
            public void run() {
                ((HorizontalScrollView)view).fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        }, 0L);
        
		// Rebuilds the Match from the row's stored JSON on every bind.
		final Match match = AlertsSQLHelper.cursorToMatch(cursor);
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		// Kept outside the match id check because the shown flag can change (for example through
		// readAll) while the row keeps the same match id.
		viewHolder.nameTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				match.isAlreadyShown() ? 0 : R.drawable.new_marker, 0);
		
		// For the same match, the image, texts and click handlers from the earlier bind stay in
		// place, and no new download is started.
		if(match.getMatchId().equals(viewHolder.getMatchId())) {
			//do nothing
		} else {
			viewHolder.setMatchId(match.getMatchId());
			
			// Clears the previous match's bitmap so a recycled row does not show the wrong photo
			// while the new one loads.
			viewHolder.imageView.setImageBitmap(null);
			viewHolder.nameTxt.setText(match.getSubjectInfo().getFirstName()+" "+match.getSubjectInfo().getLastName());
            // Each branch sets all three visibilities because a recycled row may last have shown
            // the other kind of alert.
            if(match.isSecurityAlert()) {
                viewHolder.securityAlertTxt.setVisibility(View.VISIBLE);
                viewHolder.watchlistContainer.setVisibility(View.GONE);
                
                viewHolder.securityLevelContainer.setVisibility(View.VISIBLE);
                viewHolder.securityLevelTxt.setText(String.valueOf(ResultViewHelper.getSecurityLevel(match, ResultViewHelper.InitType.ALERT_MATCH)));
            } else {
                viewHolder.securityAlertTxt.setVisibility(View.GONE);
                viewHolder.watchlistContainer.setVisibility(View.VISIBLE);
                viewHolder.watchlistTxt.setText(match.getSubjectInfo().getWatchList().getName());
                
                viewHolder.securityLevelContainer.setVisibility(View.GONE);
            }
			// Short date and time in the device's default locale.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            viewHolder.dateTxt.setText(df.format(new Date(match.getCaptureTimestamp())));
			
			String cameraName = null;
			// With no camera, cameraName stays null, and TextView shows null text as empty.
			if(match.getCamera() != null) {
				cameraName = match.getCamera().getName();
			}
			viewHolder.cameraTxt.setText(cameraName);
			
	        final String matchId = match.getMatchId();
	        // Tag the view so a late download does not land on a recycled row
	        viewHolder.imageView.setTag(matchId);
	        // Match ids starting with "MATCH" get a bundled drawable and make no network request.
	        if(matchId.startsWith("MATCH")) {
                viewHolder.imageView.setImageResource(R.drawable.eleanor);
            } else {
            	ImageUtils.getImage(context,
                						  "/NEC.Identity.NeoFace.Mobile.Service/Photo",
                						  match.getSubjectPhotoId(),
                						  new DownloadImageTask.ResultHandler() {
                                			public void processResult(Bitmap result)
                                					throws Exception {
                                				try {
                                					// A null bitmap leaves the image cleared.
                                					if (result != null) {
	                                					if (matchId
	                                							.equals(viewHolder.imageView.getTag())) {
	                                							viewHolder.imageView
	                                									.setImageBitmap(result);
	                                						}
                                					}
                                				} catch (Exception e) {
                                					// An exception raised while applying the bitmap
                                					// opens a connection-problem dialog on the adapter's
                                					// context.
                                					NotificationUtils.createConnectionProblemDialog(mContext);
                                				}
                                			}
                                		}, null);
            }
	        
	        // The adapter's context must be an Activity for this cast. The extras carry the match
	        // JSON, its row id and its save time to AlertDetailsActivity.
	        ActivityStartOnClickListener startOnClickListener = new ActivityStartOnClickListener(
					(Activity) mContext, AlertDetailsActivity.class);
			startOnClickListener.getIntent().putExtra("RESULT", match.toString());
			startOnClickListener.getIntent().putExtra("ID", match.getId());
			startOnClickListener.getIntent().putExtra("DATE", match.getSaveTime());
	        viewHolder.container.setOnClickListener(startOnClickListener);
	        
	        viewHolder.deleteBtn.setVisibility(deleteAlertsEnabled ? View.VISIBLE : View.GONE);
	        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The row is deleted only after the slide-out animation finishes. The
							// delete is by match_id, so every stored row with that id goes, and
							// the listener itself does not change the adapter.
							AlertsSQLHelper sqlHelper = new AlertsSQLHelper(mContext);
			            	sqlHelper.deleteMatch(match.getMatchId());
						}
					});
					viewHolder.rootView.startAnimation(animation);
				}
			});
		}
		
	}

}
