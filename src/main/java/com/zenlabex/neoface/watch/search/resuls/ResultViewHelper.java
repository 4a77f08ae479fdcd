/*
 * Builds and fills the card view for a single match: createView inflates it and attaches a
 * ViewHolder, and one of the initView overloads then writes the match data into it. The InitType
 * passed to initView selects four things: which fields stay visible, which service path the photo
 * comes from, which id is requested, and how the security level is worked out. The photo is either
 * a bundled drawable or an asynchronous download. Whichever it is, the progress holder is hidden
 * and the optional OnImageLoadedListener receives the bitmap. createInfoView is separate from
 * this: it fills a given container with one key/value row per custom field.
 */
package com.zenlabex.neoface.watch.search.resuls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlabex.neoface.watch.ErrorActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.CustomField;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.DownloadImageTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ResultViewHelper {
    /**
     * Inflates a card without attaching it to parent, so the caller must add it. The card and its
     * image are sized to the given width, and the image is made square.
     */
    public static View createView(ViewGroup parent, int width) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.view_search_results_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(container);
        // The holder is stored as the view's tag because callers read it back with getTag(). This
        // includes recycled grid cells, which skip inflation.
        container.setTag(viewHolder);

        ControlUtils.setFont((ViewGroup) container, "fonts/Exo/Exo-Medium.ttf");
        ControlUtils.setFont(viewHolder.getNameTxt(), "fonts/Exo/Exo-SemiBold.ttf");

        // Clears any image so the card starts blank until initView sets one.
        viewHolder.getImageView().setImageBitmap(null);

        // This relies on the inflate call with parent having produced layout params; the width
        // written here replaces the layout's own value.
        container.getLayoutParams().width = width;
        viewHolder.getImageView().getLayoutParams().height = width;
        viewHolder.getImageView().getLayoutParams().width = width;


        return container;
    }

    /**
     * Adds rows for the custom fields. A null or empty list does nothing at all, and the
     * container's layout params are left as they were.
     */
    public static void createInfoView(LinearLayout container, List<CustomField> customFields, int padding, int bottom) {
        int customFieldsCount = (customFields == null ? 0 : customFields.size());
        if (customFieldsCount != 0) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            valueParams.leftMargin = padding / 2;
            valueParams.rightMargin = padding / 2;
            valueParams.bottomMargin = bottom;
            // These are RelativeLayout params, so the container is expected to sit in a
            // RelativeLayout that has a sibling with id container. With margins, the rows are
            // inset by padding/2 on each side; for example, padding 32 gives 16 left and 16 right.
            valueParams.addRule(RelativeLayout.BELOW, R.id.container);
            container.setLayoutParams(valueParams);

            LinearLayout customView;
            CustomField customField;
            TextView tvKey;
            TextView tvValue;
            for (int i = 0; i < customFieldsCount; i++) {
                customView = (LinearLayout) inflater.inflate(R.layout.view_person_info, container, false);
                customField = customFields.get(i);
                tvKey = (TextView) customView.findViewById(R.id.customField);
                tvValue = (TextView) customView.findViewById(R.id.customValue);

                tvKey.setText(customField.getCustomFieldName());
                tvValue.setText(customField.getCustomFieldValue());

                ControlUtils.setFont(tvKey, "fonts/Exo/Exo-Medium.ttf");
                ControlUtils.setFont(tvValue, "fonts/Exo/Exo-SemiBold.ttf");

                // Lets links inside the value text be tapped.
                tvValue.setMovementMethod(LinkMovementMethod.getInstance());

                // Rows are appended, and existing children are not removed, so calling this again
                // on the same container adds a second set.
                container.addView(customView);
            }
        }
    }

    /**
     * Shows an already available bitmap and the score only, with no name, date, camera or
     * download. The per-type visibility rules are then applied with no match passed in.
     */
    public static void initView(ViewHolder viewHolder, Bitmap photo, Match mr, final InitType type) {
        viewHolder.getImageView().setImageBitmap(photo);
        viewHolder.getScoreTxt().setText(mr.getScore());
        hideUnnecessaryInfo(viewHolder, null, type);
    }

    /**
     * Same as the full overload with no image listener.
     */
    public static void initView(ViewHolder viewHolder, Match mr, final InitType type) {
        initView(viewHolder, mr, type, null);
    }

    /**
     * Fills every text field from the match, starts the photo load, and then applies the per-type
     * visibility. The download finishes later, so the visibility is already set when the image
     * arrives.
     */
    public static void initView(final ViewHolder viewHolder, final Match mr, final InitType type, final OnImageLoadedListener onImageLoadedListener) {
        // String concatenation turns a missing first or last name into the text null.
        String name = mr.getSubjectInfo().getFirstName() + " " + mr.getSubjectInfo().getLastName();

        viewHolder.getNameTxt().setText(name);
        viewHolder.getScoreTxt().setText(mr.getScore());
        viewHolder.getWatchlistTxt().setText(mr.getSubjectInfo().getWatchList().getName());
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The capture timestamp is taken as milliseconds since the epoch and shown in the short
        // date and time style of the default locale.
        viewHolder.getDateTxt().setText(dateFormat.format(new Date(mr.getCaptureTimestamp())));
        viewHolder.getCameraTxt().setText(mr.getCamera() != null ? mr.getCamera().getName() : "");
        final String file = mr.getSourceFileName();
        if (file != null) {
            // The source file name is appended right after the camera name with no space, for
            // example Gate(img.jpg). With no camera, the text is just the parenthesised name.
            viewHolder.getCameraTxt().append("(" + file + ")");
        }
        viewHolder.getSecurityLevelTxt().setText(String.valueOf(getSecurityLevel(mr, type)));
        // A missing camera or location gives null, which leaves the location text empty.
        viewHolder.getLocationTxt().setText(mr.getCamera() == null ? null : mr.getCamera().getLocation() == null ? null : mr.getCamera().getLocation().getName());
        // The spinner stays visible until one of the image branches below hides it.
        viewHolder.getProgressHolder().setVisibility(View.VISIBLE);
        // Match ids beginning with MATCH skip the network and show a bundled drawable. The
        // listener gets that drawable's bitmap, so it is called in both branches.
        if (mr.getMatchId().startsWith("MATCH")) {
            viewHolder.getImageView().setImageResource(R.drawable.eleanor);
            viewHolder.getProgressHolder().setVisibility(View.GONE);
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onImageLoaded(((BitmapDrawable) viewHolder.getImageView().getContext().getResources().getDrawable(R.drawable.eleanor)).getBitmap());
            }
        } else {
            // The service path and the image id both depend on the type; see getUrl and
            // getImageId.
            ImageUtils.getImage(viewHolder.getImageView().getContext(), getUrl(type), getImageId(mr, type), new DownloadImageTask.ResultHandler() {
                @Override
                public void processResult(Bitmap bitmap) throws Exception {
                    viewHolder.getImageView().setImageBitmap(bitmap);
                    viewHolder.getProgressHolder().setVisibility(View.GONE);
                    if (onImageLoadedListener != null) {
                        onImageLoadedListener.onImageLoaded(bitmap);
                    }
                }
            }, new HttpAsynkTask.ErrorHandler(viewHolder.getImageView().getContext()) {
                @Override
                public void processError(String error) {
                    // On failure the image is cleared, so a recycled card does not keep an earlier
                    // photo.
                    viewHolder.getImageView().setImageBitmap(null);
                    viewHolder.getProgressHolder().setVisibility(View.GONE);
                    // An error equal to the cant_upload_photo string opens the host's own error
                    // dialog when the context is an ErrorActivity, and otherwise a
                    // subject-not-found dialog. Any other error text opens the connection-problem
                    // dialog.
                    if (viewHolder.getImageView().getContext().getString(R.string.cant_upload_photo).equals(error)) {
                        if (viewHolder.getImageView().getContext() instanceof ErrorActivity) {
                            ((ErrorActivity) viewHolder.getImageView().getContext()).showErrorDialog();
                        } else {
                            NotificationUtils.createSubjectNotFoundDialog(viewHolder.getImageView().getContext());

                        }
                    } else {
                        NotificationUtils.createConnectionProblemDialog(viewHolder.getImageView().getContext());
                    }
                }
            });
        }
        hideUnnecessaryInfo(viewHolder, mr, type);
    }

    /**
     * Only changes the visibility of the views named in each case. Views a case does not touch
     * keep whatever state they had before, including state left on a recycled card.
     */
    private static void hideUnnecessaryInfo(ViewHolder viewHolder, Match mr, InitType type) {
        switch (type) {
            case ALERT_SUBJECT:
                viewHolder.getDateContainer().setVisibility(View.GONE);
                viewHolder.getCameraContainer().setVisibility(View.GONE);
                viewHolder.getMatchScoreContainer().setVisibility(View.GONE);
                if (!mr.isSecurityAlert()) {
                    // INVISIBLE keeps the security row's space in the layout, unlike the GONE used
                    // for the other rows.
                    viewHolder.getSecurityLevelContainer().setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.getSecurityLevelLabelTxt().setText(R.string.security_level);
                }
                viewHolder.getLocationContainer().setVisibility(View.GONE);
                viewHolder.getEmptyView().setVisibility(View.VISIBLE);
                break;
            case ALERT_MATCH:
                viewHolder.getNameTxt().setVisibility(View.GONE);
                viewHolder.getWatchlistContainer().setVisibility(View.GONE);
                viewHolder.getLocationContainer().setVisibility(View.VISIBLE);
                if (!mr.isSecurityAlert()) {
                    viewHolder.getSecurityLevelContainer().setVisibility(View.INVISIBLE);
                }
                break;
            case SEARCH_PHOTO:
                viewHolder.getNameTxt().setVisibility(View.GONE);
                viewHolder.getWatchlistContainer().setVisibility(View.GONE);
                viewHolder.getDateContainer().setVisibility(View.GONE);
                viewHolder.getCameraContainer().setVisibility(View.INVISIBLE);
                viewHolder.getSecurityLevelContainer().setVisibility(View.GONE);
                viewHolder.getLocationContainer().setVisibility(View.GONE);
                break;
            // SEARCH_DETAILS has no break, so it also runs the default branch and hides the empty
            // view.
            case SEARCH_DETAILS:
                viewHolder.getDateContainer().setVisibility(View.GONE);
                viewHolder.getCameraContainer().setVisibility(View.GONE);
                viewHolder.getMatchScoreContainer().setVisibility(View.VISIBLE);
                viewHolder.getSecurityLevelContainer().setVisibility(View.GONE);
                viewHolder.getLocationContainer().setVisibility(View.GONE);
            default:
                viewHolder.getEmptyView().setVisibility(View.GONE);
                break;
        }
    }

    /**
     * ALERT_MATCH loads from the CapturedFace path; every other type uses the Photo path.
     */
    private static String getUrl(InitType type) {
        String url;
        switch (type) {
            case ALERT_MATCH:
                url = "/NEC.Identity.NeoFace.Mobile.Service/CapturedFace";
                break;
            case ALERT_SUBJECT:
            case SEARCH_DETAILS:
                url = "/NEC.Identity.NeoFace.Mobile.Service/Photo";
                break;
            default:
                url = "/NEC.Identity.NeoFace.Mobile.Service/Photo";
                break;
        }
        return url;
    }

    /**
     * ALERT_MATCH requests by match id; the other types request by the subject's photo id.
     */
    private static String getImageId(Match mr, InitType type) {
        String imageId;
        switch (type) {
            case ALERT_MATCH:
                imageId = mr.getMatchId();
                // Drops a trailing _1, for example abc_1 becomes abc. Ids without that suffix are
                // used unchanged.
                if (imageId.endsWith("_1")) {
                    imageId = imageId.substring(0, imageId.length() - 2);
                }
                break;
            case ALERT_SUBJECT:
            case SEARCH_DETAILS:
                imageId = mr.getSubjectPhotoId();
                break;
            default:
                imageId = mr.getSubjectPhotoId();
                break;
        }
        return imageId;
    }

    /**
     * For ALERT_MATCH the level comes from the camera, then from the camera's location, else 0.
     * For ALERT_SUBJECT it comes from the subject, then from the subject's watchlist, else 0.
     * Every other type gives 0.
     */
    public static int getSecurityLevel(Match mr, InitType type) {
        int level;
        switch (type) {
            case ALERT_MATCH:
                if (mr.getCamera() != null) {
                    if (mr.getCamera().getSecurityLevel() != null) {
                        level = mr.getCamera().getSecurityLevel().getLevel();
                    } else {
                        // Once the camera has no level of its own, its location's level counts, if
                        // it has a location.
                        if (mr.getCamera().getLocation() != null && mr.getCamera().getLocation().getSecurityLevel() != null) {
                            level = mr.getCamera().getLocation().getSecurityLevel().getLevel();
                        } else {
                            level = 0;
                        }
                    }
                } else {
                    level = 0;
                }
                break;
            case ALERT_SUBJECT:
                if (mr.getSubjectInfo() != null) {
                    if (mr.getSubjectInfo().getSecurityLevel() != null) {
                        level = mr.getSubjectInfo().getSecurityLevel().getLevel();
                    } else {
                        // Here the watchlist is read without a null check, so a subject that
                        // reaches this branch must have one.
                        if (mr.getSubjectInfo().getWatchList().getSecurityLevel() != null) {
                            level = mr.getSubjectInfo().getWatchList().getSecurityLevel().getLevel();
                        } else {
                            level = 0;
                        }
                    }
                } else {
                    level = 0;
                }
                break;
            default:
                level = 0;
                break;
        }
        return level;
    }

    /**
     * Display modes; each drives the visibility, photo path, image id and security-level choices
     * in this class.
     */
    public static enum InitType {
        ALERT_SUBJECT,
        ALERT_MATCH,
        SEARCH_PHOTO,
        SEARCH_DETAILS
    }

    /**
     * Receives the bitmap once it is on screen, either the bundled drawable's or the downloaded
     * one.
     */
    public interface OnImageLoadedListener {
        public void onImageLoaded(Bitmap bitmap);
    }
}
