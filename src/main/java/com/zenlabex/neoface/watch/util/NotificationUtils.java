/*
 * Provides the app's user-facing feedback: styled toasts, modal alert dialogs, status-bar and
 * foreground notifications, and the logout flow. The static dialog methods share one static alert
 * slot, and each new dialog first dismisses whatever the slot still holds, so only one tracked
 * dialog is up at a time. Toasts share one static toast the same way. The string-based createToast
 * routes an error text to the user-deleted dialog, the connection-problem dialog or an error
 * toast, and the user-deleted dialog's OK leads to performLogout. Instance methods post
 * notifications through the manager captured at construction and the static application context.
 */
package com.zenlabex.neoface.watch.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.neoface.watch.ErrorActivity;
import com.zenlabex.neoface.watch.LoginActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.SettingsActivity;
import com.zenlabex.neoface.watch.notification.AlertsSQLHelper;
import com.zenlabex.neoface.watch.notification.StartRequestReceiver;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();

    private NotificationManager manager;
    private static Context context;
    /**
     * Every info notification is posted under this one id, so a new one replaces the previous one
     * in the status bar instead of stacking.
     */
    private static final int NOTIFICATION_ID = 3334411;

    /**
     * Channel for info notifications, created with high importance and the default notification
     * sound by createInfoNotification.
     */
    private static final String CHANNEL_ID = "com.zenlabex.neoface.Info";
    /**
     * Channel for the silent ongoing foreground-service notification, created with low importance
     * and no sound or vibration.
     */
    private static final String LONG_POOL_CHANNEL_ID = "com.zenlabex.neoface.LongPool";

    /**
     * Toast types for createToast: INFO swaps in the info background and success icon, and any
     * other value keeps the layout's own look, so ERROR needs no branch of its own.
     */
    public static final int INFO = 0;
    public static final int ERROR = 1;
    /**
     * Last toast shown; it is cancelled before the next one is created, so at most one custom
     * toast from this class is on screen.
     */
    private static Toast toast;
    /**
     * Shared slot for the dialog currently up; every dialog method dismisses it before building a
     * new one, so opening a dialog closes the previous one.
     */
    private static AlertDialog alert;
    private static NotificationUtils instance;

    /**
     * Overwrites the shared static context, which the instance notification methods read, with the
     * most recent caller's application context, so no activity is held after it is destroyed.
     */
    private NotificationUtils(Context context) {
        NotificationUtils.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates a new NotificationUtils bound to the given context
     *
     * @param context is the activity that requested the instance
     * @return a new instance of the NotificationUtils class
     */
    public static NotificationUtils getInstance(Context context) {
        // Returns a new instance on every call and rebinds the static context to the given one's
        // application context.
        return new NotificationUtils(context);
    }

    /**
     * Acts only when the caller's class is not SettingsActivity or one of its supertypes, as
     * isAssignableFrom tests it. Otherwise it shows the failure toast and opens SettingsActivity.
     * The text matches neither routing branch of createToast, so it becomes a plain error toast.
     * NEW_TASK lets the start work from a service or application context as well as from an
     * activity.
     */
    public static void startSettingsNotification(Context context) {
        if (!context.getClass().isAssignableFrom(SettingsActivity.class)) {
            createToast(context, "Cannot connect to the server");
            Intent i = new Intent(context, SettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Explicit broadcast addressed by component class, so it is delivered to StartRequestReceiver
     * directly; the action string travels on the intent for the receiver to read.
     */
    public static void startCheckNotification(Context context) {
        Intent repeatIntent = new Intent(context, StartRequestReceiver.class);
        repeatIntent.setAction("com.isd.neoface.notification.StartRequestReceiver");
        context.sendBroadcast(repeatIntent);
    }

    /**
     * Resolves the resource and passes it through the routing overload, so a resource text can
     * still open a dialog instead of a toast.
     */
    public static Toast createToast(Context context, int errorId) {
        return createToast(context, context.getString(errorId));
    }

    /**
     * Resolves the resource and shows a toast of the given type directly, bypassing the dialog
     * routing.
     */
    public static Toast createToast(Context context, int errorId, int type) {
        return createToast(context, context.getString(errorId), type);
    }

    /**
     * Shows the message long, centered at the bottom and raised by the toast_margin dimension. Any
     * exception from cancelling the old toast is swallowed so it cannot stop the new one from
     * showing.
     */
    public static Toast createToast(Context context, String errorResponse, int type) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast,
                null);
        if (type == INFO) {
            layout.setBackgroundResource(R.drawable.toast_info);
            ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.toast_icon_success);
        }
        TextView messageTxt = (TextView) layout.findViewById(R.id.messageTxt);
        ControlUtils.setFont(messageTxt, "fonts/Exo/Exo-Medium.ttf");
        messageTxt.setText(errorResponse);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.toast_margin);
        if (toast != null) {
            try {
                toast.cancel();
            } catch (Exception ex) {
            }
        }
        // Built on the application context so the toast holds no reference to the calling
        // activity.
        toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, margin);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        return toast;
    }

    /**
     * Default variant whose OK button logs the user out.
     */
    public static void createUserDeleteDialog(final Context context) {
        createUserDeleteDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performLogout(context);
                }
        });
    }

    /**
     * Null values remove USER, PASSWORD and Token, and ENABLE_NOTIFICATION is reset to true.
     * commit writes synchronously, so the cleared state is on disk before the login screen starts.
     * All stored alerts are then deleted and every notification this app posted is cancelled.
     * NEW_TASK with CLEAR_TASK drops the existing back stack, so Back cannot return to screens of
     * the logged-out user.
     */
    public static void performLogout(final Context context) {

        SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
        prefs.edit().putString("USER", null)
                .putString("PASSWORD", null)
                .putBoolean("ENABLE_NOTIFICATION", true)
                .putString("Token", null).commit();

        AlertsSQLHelper helper = new AlertsSQLHelper(context);
        helper.deleteAll();

        // Building an instance here also rebinds the static context to this caller's application
        // context.
        NotificationUtils.getInstance(context).cancelNotification();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        context.startActivity(intent);
    }

    /**
     * shows a dialog telling that the user was deleted from the database
     *
     * @param context         is the activity that started the call
     * @param onClickListener called when the ok button is pressed, if not null
     */
    public static AlertDialog createUserDeleteDialog(final Context context, final DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = null;
        try {
            // Dismisses any dialog still in the shared slot before a new one replaces it.
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.connection_problem1))
                    .setMessage(context.getString(R.string.user_delete_from_db))
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    // The caller's action runs first, then the slot is cleared; a
                                    // standard dialog button also dismisses the dialog after its
                                    // listener returns.
                                    if (onClickListener != null) {
                                        onClickListener.onClick(dialog, id);
                                    }
                                    if (alert != null) {
                                        alert.dismiss();
                                        alert = null;
                                    }
                                }
                            });
            // Stored before show so the next dialog call and the OK handler can find and dismiss
            // it.
            alert = builder.create();
            alert.show();
            dialog = alert;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dialog;
    }
    /**
     * shows a dialog telling that the subject was not found
     *
     * @param context is the activity that started the call
     */
    public static AlertDialog createSubjectNotFoundDialog(final Context context) {
        AlertDialog dialog = null;
        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.subject_not_found))
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    // Pairs with the flag set before showing, so an ErrorActivity
                                    // caller learns the dialog has closed.
                                    if(context instanceof ErrorActivity){
                                        ((ErrorActivity)context).setIsDialogShown(false);
                                    }
                                    alert = null;

                                }
                            });
            // Only an ErrorActivity caller is told a dialog is up; any other context is left
            // untouched.
            if(context instanceof ErrorActivity){
                ((ErrorActivity)context).setIsDialogShown(true);
            }
            alert = builder.create();
            alert.show();
            dialog = alert;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dialog;
    }

    /**
     * shows a dialog with the given message
     * Shows ok button
     *
     * @param context is the activity that started the call
     */
    public static AlertDialog createErrorDialog(Context context, int message) {
        AlertDialog dialog = null;
        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(message))
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    // Clears the slot so the next dialog call has nothing left to
                                    // dismiss.
                                    alert = null;

                                }
                            });
            alert = builder.create();
            alert.show();
            dialog = alert;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dialog;
    }

    /**
     * Default listeners: Settings runs startSettingsNotification, which shows a toast and opens
     * settings unless already there; Close cancels the dialog.
     */
    public static AlertDialog createConnectionProblemDialog(final Context context) {
        return createConnectionProblemDialog(context, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startSettingsNotification(context);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    /**
     * shows a connection problem dialog with settings and close buttons
     *
     * @param context       is the activity that started the call
     * @param positiveClick add listener to positive button if necessary
     * @param negativeClick add listener to negative button if necessary
     */
    public static AlertDialog createConnectionProblemDialog(final Context context, final DialogInterface.OnClickListener positiveClick, final DialogInterface.OnClickListener negativeClick) {
        AlertDialog dialog = null;
        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Connection Problem").setMessage("Can't connect to the server").setCancelable(false)
                    .setPositiveButton("Settings",
                            positiveClick)
                    .setNegativeButton("Close", negativeClick);
            alert = builder.create();
            alert.show();
            dialog = alert;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dialog;
    }

    /**
     * shows a connection problem dialog asking to open the settings
     *
     * @param context       is the activity that started the call
     * @param positiveClick add listener to positive button if necessary
     * @param negativeClick add listener to negative button if necessary
     */
    public static AlertDialog createOpenSettingsDialog(final Context context, final DialogInterface.OnClickListener positiveClick, final DialogInterface.OnClickListener negativeClick) {
        AlertDialog dialog = null;
        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.connection_problem)
                    .setMessage(R.string.open_settings)
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            positiveClick)
                    .setNegativeButton("Cancel", negativeClick);
            alert = builder.create();
            alert.show();
            dialog = alert;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dialog;
    }



    /**
     * creates a proper Toast depending on the error message
     *
     * @param context           used to get the requested texts and colors
     * @param errorResponse     is a default string coming from HttpResponse or method parameter
     *                          with some information of the error
     * @return new Toast instance or dialog
     */
    public static Toast createToast(Context context, String errorResponse) {
        Toast toast=null;
        // Checked in this order: the exact authorization text leads to logout, then a "-1" prefix
        // or the server-response text leads to the connection dialog, and anything else, a null or
        // short text too, becomes an error toast.
        if ("Authorization failed".equals(errorResponse)) {
            createUserDeleteDialog(context);
        } else if (errorResponse != null && (errorResponse.startsWith("-1")
                || errorResponse
                .contains("Unexpected server response: "))) {
            createConnectionProblemDialog(context);
        } else {
            toast=createToast(context, errorResponse, ERROR);
        }

        // Null whenever a dialog was chosen; for example "-1 timeout" opens the connection dialog
        // and returns null, while "Bad input" returns the shown error toast.
        return toast;
    }

    /**
     * Cancels all notifications this app posted through the manager.
     */
    public void cancelNotification() {
        manager.cancelAll();
    }

    /**
     * Builds an auto-cancelling notification whose tap opens notificationIntent, posts it under
     * the fixed id and returns that id, so a caller can look it up with getActiveNotification. On
     * Android O and later it first creates the high-importance info channel and attaches it, since
     * a notification without a channel is not shown there; repeat calls reuse the same channel id.
     */
    public int createInfoNotification(String notificationText, Intent notificationIntent) {

        // Request code 0 with UPDATE_CURRENT makes every info notification share one pending
        // intent whose extras are replaced by the latest intent.
        Notification.Builder nb = new Notification.Builder(
                context)
                .setAutoCancel(true)
                .setSmallIcon(
                        R.drawable.ic_stat_nec_notification_status_bar)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_stat_nec_notification_icon))
                .setTicker(notificationText).setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setWhen(System.currentTimeMillis())
                .setContentTitle("NEC Match notification").setDefaults(Notification.DEFAULT_ALL).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // From O on, sound and importance come from the channel; below O the builder's defaults
        // and sound apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            AudioAttributes att = new AudioAttributes.Builder()
                    // USAGE_NOTIFICATION tells the OS this audio is a notification
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);
            // initialise channel
            manager.createNotificationChannel(channel);

            nb.setChannelId(CHANNEL_ID);
        }
        Notification notification = nb.getNotification();
        manager.notify(NOTIFICATION_ID, notification);
        return NOTIFICATION_ID;
    }

    /**
     * Only on Android O and later, puts the service in the foreground with an ongoing notification
     * on the low-importance silent channel; below O nothing happens. Sound and vibration are
     * cleared on both builder and channel.
     */
    public void createAndShowForegroundNotification(final Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final Notification.Builder nb = new Notification.Builder(context)
                    .setSound(null)
                    .setVibrate(new long[0])
                    .setOngoing(true)
                    .setSmallIcon(
                            R.drawable.ic_stat_nec_notification_status_bar)
                    .setDefaults(Notification.DEFAULT_ALL);

            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(LONG_POOL_CHANNEL_ID, name, importance);

            channel.setSound(null, null);
            channel.setVibrationPattern(new long[0]);
            // initialise channel
            manager.createNotificationChannel(channel);

            nb.setChannelId(LONG_POOL_CHANNEL_ID);
            Notification notification = nb.getNotification();
            // Id 1 differs from the info notification's id, so the two never replace each other.
            service.startForeground(1, notification);
        }
    }

    /**
     * Scans the notifications this app currently shows and returns the first whose id matches,
     * ignoring tags, or null if none does; getActiveNotifications needs API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Notification getActiveNotification(int id, Context context) {
        Notification notification = null;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification barNotification : barNotifications) {
            if (barNotification.getId() == id) {
                notification = barNotification.getNotification();
                break;
            }
        }
        return notification;
    }
}
