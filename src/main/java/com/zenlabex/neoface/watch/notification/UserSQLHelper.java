/*
 * Wraps content-provider calls for two tables: user credentials through UserProvider and saved
 * matches through AlertsProvider. Static helpers convert between Match objects and ContentValues
 * or Cursor rows. The instance methods use the stored Context's ContentResolver to query, insert,
 * update and delete rows. Each match row keeps the match's string form in a content column next to
 * match_id, shown, time and save_time, and a Match is rebuilt from that content, so the other
 * columns serve for filtering and flags. Every query here closes its cursor before returning.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenlabex.neoface.watch.dto.Match;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserSQLHelper {

    private Context context;
    public UserSQLHelper(Context context) {
        this.context = context;
    }

    /**
     * Maps the six user fields onto the user table's columns; the password goes under the column
     * spelled user_PASSWORD, which queries must use exactly.
     */
    public static ContentValues userInfoToValues(String Login, String Password, String Host, String Token, String watchlist, String candidates){

        ContentValues values = new ContentValues();
        values.put("user_login", Login);
        values.put("user_PASSWORD", Password);
        values.put("user_host", Host);

        values.put("user_token", Token);

        values.put("watchlists_content", watchlist);
        values.put("candidates_values", candidates);

        return values;
    }

    /**
     * Builds the row for a match: shown is written as 1 or 0 and read back as a boolean by
     * cursorToMatch, save_time as epoch milliseconds from getSaveTime (so it must be set), and
     * content as match.toString(), which the cursor helpers feed back to the Match constructor.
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
     * Rebuilds a match from the row the cursor is positioned on, like cursorToMatch, but does not
     * read the shown column.
     */
    public static Match cursorToMatchNew(Cursor cursor){

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String content = cursor.getString(cursor.getColumnIndex("content"));

        Match matchInfo = new Match(content);

        // Setting the row's _id lets saveMatch update this row later, since it updates whenever
        // getId() is above zero.
        matchInfo.setId(id);

        long savetime = cursor.getLong(cursor.getColumnIndex("save_time"));
        matchInfo.setSaveTime(new Date(savetime));

        return matchInfo;
    }

    public static Match cursorToMatch(Cursor cursor){

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String content = cursor.getString(cursor.getColumnIndex("content"));

        Match matchInfo = new Match(content);

        matchInfo.setId(id);

        int alreadyShown = cursor.getInt(cursor.getColumnIndex("shown"));
        // Only a stored 1 counts as shown; any other number reads as not shown.
        matchInfo.setAlreadyShown(alreadyShown == 1);

        long savetime = cursor.getLong(cursor.getColumnIndex("save_time"));
        matchInfo.setSaveTime(new Date(savetime));

        return matchInfo;
    }

    /**
     * Returns nothing: it looks for a row with the same login, password and host and inserts a new
     * row only when none exists, so repeated calls do not add duplicates for that triple.
     */
    public void getUser( String Login, String Password, String Host, String Token, String watchlist, String candidates ){
        Cursor c;

        List<String> selectionArgs = new ArrayList<String>();

        // Values are bound as arguments, not concatenated into the selection
        String userLogin = "user_login = ?";
        String userPassword = " AND user_PASSWORD = ?";
        String userHost = " AND user_host = ?";
        selectionArgs.add(Login);
        selectionArgs.add(Password);
        selectionArgs.add(Host);

        c = context.getContentResolver().query(UserProvider.USERS.CONTENT_URI,
                UserProvider.USERS.ALL_COLUMNS, userLogin+userPassword+userHost, selectionArgs.toArray(new String[selectionArgs.size()]), null);

        // Token, watchlist and candidates are not in the selection and an existing row is never
        // updated, e.g. a second call with the same login, password and host but a new token finds
        // one row and the stored token stays the old one.
        if(c.getCount() == 0){
            ContentValues values = userInfoToValues(Login, Password, Host, Token, watchlist, candidates);

            context.getContentResolver().insert(UserProvider.USERS.CONTENT_URI, values);
        }
        c.close();
    }

    /**
     * Deletes every alert row sharing the match_id of the row getLastMatch returns, and does
     * nothing when the table is empty.
     */
    public void deleteMatchFromID(){

        Match oldestMatch= getLastMatch();
        if (oldestMatch == null) {
            return;
        }
        String deleteWhere = oldestMatch.getMatchId();

        context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, "match_id = ?", new String[]{deleteWhere});
    }

    /**
     * Queries all alerts with no selection or sort order and returns the first row the provider
     * yields, or null when there are none.
     */
    public Match getLastMatch(){
        Cursor c;
        Match matchInfo = null;

        c = context.getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI,
                AlertsProvider.ALERTS.ALL_COLUMNS, null,null, null);

        if (c.getCount() == 0){
            c.close();
        } else {
            c.moveToPosition(0);
            matchInfo = cursorToMatch(c);
            c.close();
        }

        return matchInfo;
    }

    public void deleteMatch(String deleteWhere){

        context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, "match_id = ?", new String[]{deleteWhere});
    }
    /**
     * Removes alerts whose time column is below the given value; time holds the match's capture
     * timestamp, so the argument must use the same unit.
     */
    public void deleteMatch(long date){

        context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, "time < ?", new String[]{String.valueOf(date)});
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the delete happened.
     */
    public void deleteAll(){
        try {
            context.getContentResolver().delete(AlertsProvider.ALERTS.CONTENT_URI, null, null);
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }

    /**
     * Sets shown to 1 on every alert row, since no selection is given.
     */
    public void readAll(){
        ContentValues values = new ContentValues();
        values.put("shown", 1);

        context.getContentResolver().update(AlertsProvider.ALERTS.CONTENT_URI, values
                , null, null);

    }

    /**
     * Returns the first row whose match_id equals id, built with cursorToMatchNew, or null if
     * there is none.
     */
    public Match getMatch(String id){
        Cursor c;

        Match matchInfo = null;
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>();


        selection.append("match_id = ?");
        selectionArgs.add(id);

        c = context.getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI,
                AlertsProvider.ALERTS.ALL_COLUMNS, selection.toString(),selectionArgs.toArray(new String[selectionArgs.size()]), null);

        if (c.getCount() == 0){
            c.close();
        } else {
            c.moveToFirst();
            matchInfo = cursorToMatchNew(c);
            c.close();
        }

        return matchInfo;
    }

    /**
     * Updates by _id when the match has a positive id (it was read from a row) and inserts
     * otherwise; the result is false when the update touched no rows or the insert returned no
     * Uri. E.g. a Match with id 0 is inserted, while one read back with id 5 updates row 5.
     */
    public boolean saveMatch(Match match) {

        ContentValues values = imageInfoToValues(match);
        boolean result = true;
        if (match.getId() > 0){
            String selection = "_id = ?";
            String [] selectionArgs = {String.valueOf(match.getId())};

            int rowsUpdated = context.getContentResolver().update(AlertsProvider.ALERTS.CONTENT_URI, values, selection, selectionArgs);
            if (rowsUpdated == 0){
                result = false;
            }
        } else {
            Uri insertUri = context.getContentResolver().insert(AlertsProvider.ALERTS.CONTENT_URI, values);

            if (insertUri == null){
                result = false;
            }
        }

        return result;
    }

}
