/*
 * Wraps the alerts content provider, turning Match objects into rows and back. Each row has
 * match_id, shown, time, save_time and the full match JSON in content. All reads and writes go
 * through the ContentResolver on AlertsProvider.ALERTS.CONTENT_URI, so getFirstMatch and
 * getLastMatch depend on the provider's default row order. saveMatch updates by _id, while
 * getMatch and the deleteMatch(String) overload select by match_id, which several rows can share.
 * The unread count runs on an AsyncTask and reports back through a callback.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlabex.neoface.watch.dto.Match;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertsSQLHelper {
	private Context context;

	public AlertsSQLHelper(Context context) {
		this.context = context;
	}

	/**
	 * No _id is put, so inserts get a provider-assigned id. getSaveTime() must be non-null.
	 * content stores match.toString(), which the cursor readers pass back to new Match(String).
	 */
	public static ContentValues imageInfoToValues(Match match) {
		ContentValues values = new ContentValues();
		values.put("match_id", match.getMatchId());
		values.put("shown", match.isAlreadyShown() ? 1 : 0);
		values.put("time", match.getCaptureTimestamp());
		values.put("save_time", match.getSaveTime().getTime());
		values.put("content", match.toString());
		return values;
	}
   
    /**
     * Unlike cursorToMatch, this does not read the shown column, so alreadyShown keeps whatever
     * new Match(String) sets.
     */
    public static Match cursorToMatchNew( Cursor cursor ){
        Match match = new Match( cursor.getString(cursor.getColumnIndex("content")) );
        match.setId( cursor.getInt(cursor.getColumnIndex("_id")) );
        match.setSaveTime( new Date(cursor.getLong(cursor.getColumnIndex("save_time"))) );
        return match;
    }
	
	/**
	 * The cursor must be positioned on a row that has the content, _id, shown and save_time
	 * columns. A missing column gives getColumnIndex -1, which then fails in the getter.
	 */
	public static Match cursorToMatch(Cursor cursor) {
		Match match = new Match(
				cursor.getString(cursor.getColumnIndex("content")));
        match.setId( cursor.getInt(cursor.getColumnIndex("_id")) );
		// shown is stored as 1 or 0, and any value other than 1 reads as not shown.
		match.setAlreadyShown(cursor.getInt(cursor.getColumnIndex("shown")) == 1);
		match.setSaveTime(new Date(cursor.getLong(cursor.getColumnIndex("save_time"))));
		return match;
	}
	
    /**
     * Removes every row sharing the match_id of getLastMatch. On an empty table oldestMatch is
     * null, so callers must check the count first.
     */
    public void deleteMatchFromID(){
    	Match oldestMatch = getLastMatch();
    	
    	String selection = "match_id = ?";
    	context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI,
            selection,
            new String[]{oldestMatch.getMatchId()});
    }
	
	/**
	 * Returns the row at the last cursor position in provider order, or null on an empty table.
	 */
	public Match getFirstMatch() {
        Match match = null;
		
		Cursor cursor = context.getContentResolver().query(
				AlertsProvider.ALERTS.CONTENT_URI, AlertsProvider.ALERTS.ALL_COLUMNS,
				null,
				null,
				null);
		
		if(cursor.getCount() == 0){
			cursor.close();
		}
		else{
			
			cursor.moveToPosition(cursor.getCount() - 1);
			match = cursorToMatch(cursor);
			cursor.close();
		}
		return match;
	}
	
	/**
	 * Returns the row at cursor position 0, which deleteMatchFromID evicts, or null on an empty
	 * table.
	 */
	public Match getLastMatch() {
		Match match = null;
		
		Cursor cursor = context.getContentResolver().query(
				AlertsProvider.ALERTS.CONTENT_URI, AlertsProvider.ALERTS.ALL_COLUMNS,
				null,
				null,
				null);
		
		if(cursor.getCount() == 0){
			cursor.close();
		}
		else{
			cursor.moveToPosition(0);
			match = cursorToMatch(cursor);
			cursor.close();
		}
		
		return match;
	}
	
	public void deleteMatch(String matchId) {
		String selection = "match_id = ?";
		context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, 
					selection, 
					new String[]{matchId});
	}
	
	/**
	 * A strict comparison on the capture time column: with timeToDelete=1000, a row with time 999
	 * is removed and one with time 1000 stays.
	 */
	public void deleteMatch(long timeToDelete) {
		String selection = "time < ?";
		context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, 
					selection, 
					new String[]{String.valueOf(timeToDelete)});
	}
	
	public void deleteAll() {
        // Failures are only logged, so callers cannot tell whether the table was emptied.
        try {
            context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, null, null);
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
	}
	
	/**
	 * Marks every stored alert as shown, which clears the "new" marker and the unread count.
	 */
	public void readAll() {
		ContentValues values = new ContentValues();
		values.put("shown", 1);
		context.getContentResolver().update(AlertsProvider.ALERTS.CONTENT_URI, values, null, null);
	}
	
	/**
	 * Reads the first matching row with cursorToMatchNew, so the stored shown flag is not applied;
	 * returns null when no row matches.
	 */
	public Match getMatch(String matchId) {
		Match match = null;
		StringBuilder selection = new StringBuilder();
		List<String> selectionArgs = new ArrayList<String>();
		
		selection.append("match_id = ?");
		selectionArgs.add(matchId);
		
		Cursor cursor = context.getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI,
				AlertsProvider.ALERTS.ALL_COLUMNS,
				selection.toString(),
				selectionArgs.toArray(new String[0]),
				null);
		
		if(cursor.getCount() == 0){
			cursor.close();
		}
		else{
			cursor.moveToFirst();
			match = cursorToMatchNew(cursor);
			cursor.close();
		}
		return match;
	}
    
    /**
     * A positive id updates that _id (id 7 gives "_id = 7") and succeeds when at least one row
     * changed. Otherwise a new row is inserted, and it succeeds when the provider returns a URI.
     */
    public boolean saveMatch(Match match) {
        boolean result = true;
        ContentValues values = imageInfoToValues(match);
        if (match.getId() > 0) {
            String selection = "_id = ?";
            String[] selectionArgs = { String.valueOf(match.getId()) };
            result = context.getContentResolver().update(AlertsProvider.ALERTS.CONTENT_URI, values, selection, selectionArgs) != 0;
        } else if (context.getContentResolver().insert(AlertsProvider.ALERTS.CONTENT_URI, values) == null) {
            result = false;
        }

        return result;
    }

    public interface UnreadAlertsCountHandler {
        public void processCount(int count);
    }

    /**
     * Counts rows with shown = 0 on an AsyncTask worker thread. onPostExecute delivers the count
     * on the main thread, and the AsyncTask requires execute() to be called from the main thread.
     */
    public static void getUnreadAlertsCount(final Context context, final UnreadAlertsCountHandler countHandler) {
        Log.d("NOTIFICATION", "Notification received in main screen");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Cursor cursor = context.getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI,
                        new String[]{"_id"},
                        "shown = ?", new String[]{"0"}, null);
                int result = cursor.getCount();
                cursor.close();
                Log.d("NOTIFICATION", "Return count: " + result);
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                countHandler.processCount(result);
            }
        }.execute();
    }
}
