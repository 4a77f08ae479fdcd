/*
 * Collects the string constants shared across the app. They include the JSON field names read from
 * server responses, server configuration keys, status and error messages, image-name suffixes, and
 * a sample match record in the server's JSON shape. The values are used as given, so a change here
 * changes every lookup or comparison that uses the constant.
 */
package com.zenlabex.neoface.watch.util;

public class Constants {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private Constants() {
    }

    //tags
    public static final String TEST_MATCH = "{\"Camera\":{\"CameraId\":\"CameraId\",\"CameraName\":\"Any Camera\",\"Description\":\"Any Camera\",\n" +
            "\t\"Location\":{\"Description\":\"Somewhere\",\"LocationId\":\"LocationId\",\"Name\":\"Somewhere\",\n" +
            "\t\t\"SecurityLevel\":{\"Level\":4,\"Name\":\"Default\"},\n" +
            "\t\t\"Site\":{\"Name\":\"Default Site\",\"SiteId\":\"SiteId\"}\n" +
            "\t\t},\"SecurityLevel\":null},\n" +
            "\t\"CaptureTimestamp\":1432233307813,\n" +
            "\t\"CapturedFaceId\":\"CapturedFaceId\",\n" +
            "\t\"EventTimestamp\":1432233313290,\n" +
            "\t\"MatchId\":\"MatchId\",\n" +
            "\t\"Score\":\"0.00000\",\n" +
            "\t\"SecurityAlert\":false,\n" +
            "\t\"SubjectInfo\":{\"FirstName\":\"Alice\",\"LastName\":\"Example\",\"SecurityLevel\":null,\"Title\":null,\n" +
            "\t\t\"Watchlist\":{\"Colour\":null,\"Description\":\"Sample\",\"IsDefault\":1,\"Name\":\"Sample\",\n" +
            "\t\t\t\"SecurityLevel\":{\"Level\":2,\"Name\":\"Default\"},\n" +
            "\t\t\t\"WatchlistId\":\"WatchlistId\"}\n" +
            "\t\t\t},\n" +
            "\t\t\t\"SubjectPhotoId\":\"SubjectPhotoId\"}";
    /**
     * Field names must match the server JSON exactly, because JSON key lookup is case-sensitive.
     */
    public static final String CAPTURED_FACE_ID = "CapturedFaceId";
    public static final String SOURCE_FILE_NAME = "SourceFilename";
    public static final String CUSTOM_FIELD_VALUE = "CustomFieldValue";
    public static final String CUSTOM_FIELD_NAME = "CustomFieldName";
    public static final String CUSTOM_FIELDS = "CustomFields";
    public static final String SUBJECT_CUSTOM_DATA = "SubjectCustomData";
    public static final String EVENT_TIMESTAMP = "EventTimestamp";
    public static final String CAPTURED_TIMESTAMP = "CaptureTimestamp";
    /**
     * "TimeStamp" is capitalised differently from the "EventTimestamp" and "CaptureTimestamp"
     * fields, so the three constants are not interchangeable.
     */
    public static final String TIMESTAMP = "TimeStamp";
    public static final String LEVEL = "Level";
    public static final String ID = "ID";
    public static final String WATCHLIST = "Watchlist";
    public static final String LOCATION = "Location";

    public static final String ORIGINAL = "ORIGINAL";
    public static final String SUBJECT_PHOTO = "SubjectPhoto";
    public static final String RESULT = "RESULT";


    public static final String MATCH = "MATCH";
    public static final String ENABLED = "ENABLED";
    public static final String STATE = "STATE";

    //Servers configurations keys
    public static final String SERVER_VERSION = "Global.ServerVersion";
    /**
     * Configuration keys take a dotted section-and-name form.
     */
    public static final String AUTO_LOGIN = "MobileClient.AutoLogin";
    public static final String NOTIFICATION_MAX_AGE = "MobileClient.DeviceNotificationMaxAge";
    /**
     * Despite sitting among the configuration keys, this is a number kept as a string, so it must
     * be parsed before any numeric comparison.
     */
    public static final String MATCH_THRESHOLD = "0.0001";

    //responce tags
    public static final String SUCCESS = "Success";
    public static final String UNAUTHORIZED = "Unauthorized";
    public static final String SUBJECT_PHOTO_ID = "SubjectPhotoId";
    public static final String SUBJECT_ID = "SubjectId";
    public static final String MATCH_ID = "MatchId";
    public static final String MATCHES = "Matches";

    public static final String DATE = "DATE";
    /**
     * WATCHLIST_NAME below also has the value "Name". The two constants are equal strings and
     * match the same field.
     */
    public static final String NAME = "Name";
    public static final String SUBJECT = "SUBJECT";
    public static final String CAMERA_NAME = "CameraName";
    public static final String CAMERA = "Camera";

    public static final String DESCRIPTION = "Description";
    public static final String SCORE = "Score";

    /**
     * Suffixes appended to a name to tell apart the original, enrolled and captured images.
     */
    public static final String ORIGINAL_SUFFIX = "_original";
    public static final String ENROLLED_SUFFIX = "_enrolled";
    public static final String CAPTURED_SUFFIX = "_captured";

    //alerts tags
    public static final String SECURITY_ALERT = "SecurityAlert";
    public static final String UNKNOWN_USER = "Unknown user";
    public static final String TEST_NOTIFICATIONS = "TestNotifications";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String SECURITY_LEVEL = "SecurityLevel";
    public static final String SUBJECT_INFO = "SubjectInfo";
    public static final String WATCHLIST_ID = "WatchlistId";
    public static final String IS_DEFAULT = "IsDefault";
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String CONFIG_NAME = "ConfigurationName";
    public static final String CONFIG_VALUE = "ConfigurationValue";
    public static final String WATCHLISTS = "Watchlists";
    /**
     * Fixed message texts. Any code that compares them against other text depends on the exact
     * wording, punctuation included.
     */
    public static final String INCORRECT_LOGIN_PASSWORD = "Incorrect login or password";
    public static final String USER_DELETE_FROM_DB = "The User ID entered does not exist or has been deleted from NeoFace Watch";

    public static final String WATCHLIST_NAME = "Name";
    public static final String SERVER_TIME = "ServerTime";

    public static final String ALERTS = "ALERTS";
    /**
     * A dotted action-style name. Its prefix is not this app's package, so anything that matches
     * it must use this exact string.
     */
    public static final String NOTIFICATION = "com.isd.neoface.notification.NEW_ALERT";

    public static final String CONNECTION_PROBLEM = "Connection Problem";
    /**
     * The status is kept as a string, so it is compared as text, not as the number -1.
     */
    public static final String CONNECTION_PROBLEM_STATUS = "-1";
    public static final String ON_LOGIN = "ON_LOGIN";

    public static final String AUTHORIZATION_FAILED = "Authorization failed";
    /**
     * These messages end in ": " or a newline so the detail can be appended directly after them.
     */
    public static final String UNEXPECTED_CODE = "Unexpected server response: ";
    public static final String CANT_PARSE_RESPONSE = "Can't parse server response: \n";
    public static final String CANT_DOWNLOAD_IMAGE = "Can't download image: \n";
    public static final String CANNOT_CONNECT_SERVER = "Can't connect to the server";
}
