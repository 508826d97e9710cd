/*
 * Shows the publication currently being displayed (icon, name, download or update status and one
 * action button) and, only in the Development environment, a numbered list of the project's
 * screens. onCreateView takes the publication from PSCPublicationsManager, binds and styles the
 * views, draws the first state and registers the fragment as a publication delegate; onDestroyView
 * clears the publication and unregisters. Delegate callbacks for the same publication, and every
 * resume after the first, redraw the state through refreshDownloadState on the UI thread. The host
 * activity must implement OnFragmentInteractionListener and receives back clicks and screen-item
 * clicks, while loadSummary is called from outside to fill the screen list.
 */
package com.ixvazo.pandasuitesdk.core.ui.activity.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.PSCViewerInternal;
import com.ixvazo.pandasuitesdk.core.misc.glide.RoundedCornersTransformation;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCViewer;
import com.ixvazo.pandasuitesdk.external.PSCAppearanceManager;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.ixvazo.pandasuitesdk.misc.controls.buttons.PSCButton;
import com.ixvazo.pandasuitesdk.misc.controls.progressbars.PSCCircularProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PSCProjectFolderMenuFragment extends Fragment implements IPSCViewer.PSCPublicationDelegate {
    /**
     * Set in onAttach and cleared in onDetach, so every click handler null-checks it before
     * forwarding.
     */
    private OnFragmentInteractionListener listener;

    //
    // VIEWS
    // --------------------------------------------------

    private AppCompatTextView backTitle;
    private AppCompatTextView title;
    private AppCompatTextView status;
    private AppCompatImageView image;
    private ListView listView;
    private PSCButton actionButton;
    private PSCCircularProgressBar progressBar;
    private AppCompatImageView progressBarCancelIcon;
    private RelativeLayout toolbar;


    /**
     * Created in onCreateView with no items; until then loadSummary ignores its input.
     */
    private FolderMenuListAdapter adapter;


    //
    // PRIVATE VARIABLES
    // --------------------------------------------------

    private IPSCPublication publication;
    /**
     * Lets onResume skip its refresh the first time, because onCreateView has just drawn the
     * state; later resumes redraw it.
     */
    private Boolean firstResume = true;


    //
    // VOIDS
    // --------------------------------------------------

    private void loadPublicationInfo() {
        // Does nothing when no publication was displaying at view creation or after onDestroyView
        // has cleared it.
        if (this.publication != null) {
            // The context is read here, before posting, and the runnable uses this captured value.
            final Context context = this.getContext();

            // Glide requests and view updates run on the UI thread, so the work is posted through
            // PSCThreadUtil.
            PSCThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // INIT PLACEHOLDER
                    RequestBuilder<Drawable> placeholderRequest = Glide.with(context).load(publication.getPlaceHolder())
                            .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(context, 70, 1, "#F4F4F4", 1)));

                    // Loads the publication icon with the same rounded-corner transformation; if
                    // that load fails, Glide uses the placeholder request built above instead.
                    Glide.with(context).load(publication.getIconUri())
                            .error(placeholderRequest)
                            .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(context, 70, 1, "#F4F4F4", 1))).into(image);

                    title.setText(publication.getName());
                }
            });
        }
    }


    /**
     * Maps the publication's download state onto the title height, status text, progress bar and
     * action button. Delegate callbacks and onResume call it, and it may be called off the UI
     * thread, so the work is posted to the activity's UI thread.
     */
    private void refreshDownloadState() {
        if (this.publication != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Checked again inside the runnable because onDestroyView may null the
                    // publication between posting and running.
                    if (publication != null) {
                        IPSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();

                        // A state not handled below falls to default and leaves the views as they
                        // were.
                        switch (downloadState) {

                            case Preparing: {
                                // 40 dp is converted to pixels for the current screen, for example
                                // 80 px at a density of 2.0; only the layout params object is
                                // changed here.
                                title.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

                                image.setAlpha(1);
                                title.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.TEXT));
                                actionButton.setVisibility(View.INVISIBLE);

                                status.setVisibility(View.VISIBLE);
                                status.setText(getResources().getString(R.string.download_state_waiting));
                                // Waiting has no known amount, so the bar spins indeterminately
                                // with progress -1, and setProgressState hides the cancel icon.
                                setProgressState(View.VISIBLE, true, -1);

                                break;
                            }
                            case Downloading: {
                                title.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

                                image.setAlpha(1);
                                title.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.TEXT));
                                // The same value drives the status text and the bar. With
                                // "%.1f%%", 42.37 shows as "(42.4%)", and the decimal separator
                                // follows the default locale.
                                float progress = publication.getDownloadingProgress();

                                actionButton.setVisibility(View.INVISIBLE);

                                status.setVisibility(View.VISIBLE);
                                status.setText(String.format(Locale.getDefault(), "%s (%.1f%%)", getResources().getString(R.string.download_state_downloading), progress));
                                // This is the only state with a determinate bar, so it is the only
                                // one where the cancel icon is shown and tapping the bar can
                                // cancel.
                                setProgressState(View.VISIBLE, false, progress);

                                break;
                            }

                            // Laid out like Preparing, with an indeterminate bar; only the status
                            // text differs.
                            case Caching: {
                                title.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

                                image.setAlpha(1);
                                title.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.TEXT));

                                actionButton.setVisibility(View.INVISIBLE);

                                status.setVisibility(View.VISIBLE);
                                status.setText(getResources().getString(R.string.download_state_caching));
                                setProgressState(View.VISIBLE, true, -1);

                                break;
                            }

                            // Finished picks one of three button setups from the update flags.
                            // Waiting to download is tested first, so it wins when both flags are
                            // set; handleActionButtonClick tests in the same order, so the label
                            // always matches the action.
                            case Finished: {
                                image.setAlpha(1);
                                title.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.TEXT));

                                status.setVisibility(View.INVISIBLE);
                                setProgressState(View.INVISIBLE, false, -1);

                                actionButton.setVisibility(View.VISIBLE);

                                if (publication.isUpdateWaitingToDownload()) {
                                    title.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

                                    actionButton.setVisibility(View.VISIBLE);
                                    actionButton.setText(getResources().getString(R.string.global_update).toUpperCase());
                                    actionButton.setBorderColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_UPDATE));
                                    actionButton.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_UPDATE));
                                } else if (publication.isUpdateWaitingToDisplay()) {
                                    title.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

                                    actionButton.setVisibility(View.VISIBLE);
                                    actionButton.setText(getResources().getString(R.string.global_relaunch).toUpperCase());
                                    actionButton.setBorderColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));
                                    actionButton.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));
                                } else {
                                    // With no pending update the button is hidden and the title
                                    // gets 80 dp instead of 40. The label is still reset to Open
                                    // so a later state change finds it in its default look.
                                    title.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                                    actionButton.setVisibility(View.INVISIBLE);

                                    actionButton.setText(getResources().getString(R.string.global_open).toUpperCase());
                                    actionButton.setBorderColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));
                                    actionButton.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));

                                }

                                break;
                            }

                            default:
                                break;
                        }

                    }
                }

            });
        }
    }


    /**
     * Acts only when the state is Finished: a downloadable update starts the download (button
     * showing Update), and an update waiting to display asks the viewer to reload the current
     * publication (button showing Relaunch). Any other state does nothing.
     */
    private void handleActionButtonClick() {
        if (this.publication != null) {
            IPSCPublication.PSCPublicationDownloadState downloadState = this.publication.getDownloadState();
            if (downloadState == IPSCPublication.PSCPublicationDownloadState.Finished && this.publication.isUpdateWaitingToDownload()) {
                this.publication.download();
            } else if (downloadState == IPSCPublication.PSCPublicationDownloadState.Finished && this.publication.isUpdateWaitingToDisplay()) {
                PSCViewerInternal.getInstance().askForReloadCurrentPublication();
            }
        }
    }

    /**
     * Cancels only while Downloading, the one state in which the cancel icon is visible; taps
     * during Preparing or Caching are ignored.
     */
    private void cancelDownloadClick() {
        if (this.publication != null) {
            IPSCPublication.PSCPublicationDownloadState downloadState = this.publication.getDownloadState();
            if (downloadState == IPSCPublication.PSCPublicationDownloadState.Downloading) {
                this.publication.cancelDownload();
            }
        }
    }

    //
    // PUBLIC VOIDS
    // --------------------------------------------------

    public void deselectAll() {

        // Clears every checked row, then asks for a layout pass so the list redraws without the
        // checked look.
        if (this.listView != null) {
            this.listView.clearChoices();
            this.listView.requestLayout();
        }
    }

    /**
     * Marks the row at this list position as checked; before onCreateView the list is null and the
     * call does nothing.
     */
    public void selectItemByIndex(int index) {

        if (this.listView != null) {
            this.listView.setItemChecked(index, true);
        }
    }

    /**
     * The cancel icon follows the requested visibility only for a determinate bar and stays hidden
     * whenever the bar is indeterminate.
     */
    private void setProgressState(int visibility, Boolean indeterminate, float progress) {
        this.progressBarCancelIcon.setVisibility(indeterminate ? View.INVISIBLE : visibility);
        this.progressBar.setVisibility(visibility);
        this.progressBar.setIndeterminate(indeterminate);
        this.progressBar.setProgress(progress);
    }

    /**
     * Reads the "screenInfos" entry of the project's metrics as a list of maps and passes it to
     * the adapter on the UI thread. A missing or empty entry, or a call before onCreateView has
     * built the adapter, leaves the list unchanged.
     */
    public void loadSummary(PSCProject project) {
        if (this.adapter != null) {
            final ArrayList<HashMap> screenInfos = (ArrayList<HashMap>) project.projectMetrics.get("screenInfos");

            if (screenInfos != null && screenInfos.size() > 0) {
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setItems replaces the list and notifies the ListView, so the rows are
                        // rebuilt.
                        adapter.setItems(screenInfos);
                    }
                });
            }
        }
    }

    //
    // LIFECYCLE METHODS
    // --------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener; any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.psc_project_folder_menu_fragment, container, false);

        // GET EXTERNAL RESSOURCES
        Drawable backIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(getActivity(), R.drawable.psc_icon_back24dp));
        // Drawables are wrapped before tinting so DrawableCompat.setTint also works on older
        // platform versions.
        Drawable progressBarStopIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(getActivity(), R.drawable.psc_icon_stop28dp));
        Typeface latoRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        // TINT DRAWABLES
        DrawableCompat.setTint(backIcon, PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));
        // The stop icon gets a fixed grey tint and does not follow the appearance manager's
        // colours.
        DrawableCompat.setTint(progressBarStopIcon, Color.parseColor("#CCCCCC"));

        // LOAD CURRENT PUBLICATION
        this.publication = PSCPublicationsManager.getInstance().currentDisplayingPublication;

        // FIND VIEWS
        this.toolbar = view.findViewById(R.id.psc_project_folder_menu_toolbar);
        this.backTitle = view.findViewById(R.id.psc_project_folder_menu_back_title);
        this.listView = view.findViewById(R.id.psc_project_folder_menu_list);
        this.image = view.findViewById(R.id.psc_project_folder_menu_image);
        this.title = view.findViewById(R.id.psc_project_folder_menu_title);
        this.status = view.findViewById(R.id.psc_project_folder_menu_status);
        this.actionButton = view.findViewById(R.id.psc_project_folder_menu_action_button);
        this.progressBar = view.findViewById(R.id.psc_project_folder_menu_progress_bar);
        this.progressBarCancelIcon = view.findViewById(R.id.psc_project_folder_menu_progress_bar_cancel_icon);

        // INIT ADAPTER
        this.adapter = new FolderMenuListAdapter(getActivity(), null);
        // The list starts empty (count 0) and stays so until loadSummary supplies items.
        this.listView.setAdapter(adapter);

        // APPPEARANCE
        this.actionButton.setCustomTextFont("Lato-Regular.ttf");
        // The Typeface comes from the asset font created above; the button loads its own font by
        // file name.
        this.title.setTypeface(latoRegularFont);
        this.backTitle.setTypeface(latoRegularFont);
        this.title.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.TEXT));
        this.status.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.LIGHT_TEXT));
        this.backTitle.setTextColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));
        this.progressBar.setBarColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));
        this.progressBar.setSpinBarColor(PSCAppearanceManager.manager().getColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT));

        this.progressBarCancelIcon.setImageDrawable(progressBarStopIcon);
        this.backTitle.setCompoundDrawablesWithIntrinsicBounds(backIcon, null, null, null);

        // EVENT HANDLERS
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleActionButtonClick();
            }
        });
        // The whole progress bar acts as the cancel target; cancelDownloadClick decides whether
        // the tap has any effect.
        this.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownloadClick();
            }
        });

        // SHOW ONLY IN DEVELOPMENT
        this.listView.setVisibility(PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Development ? View.VISIBLE : View.INVISIBLE);

        // HANDLE BACK BUTTON
        this.toolbar.setOnClickListener(new View.OnClickListener() {
            // A tap anywhere on the toolbar counts as Back and goes to the host.
            @Override
            public void onClick(View view) {
                // After onDetach the listener is null and the tap is dropped.
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });


        // LOAD INFORMATIONS
        this.loadPublicationInfo();
        // The first draw happens here; onResume skips its first call because of this one.
        this.refreshDownloadState();

        // LISTEN DOWNLOADS
        PSCViewerInternal.getInstance().addPublicationDelegate(this);

        // The delegate is registered before returning, so download events reaching the fragment
        // from now on redraw the state.
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before unregistering, so pending UI runnables and any callback still arriving
        // stop at their null checks instead of touching released views.
        this.publication = null;

        PSCViewerInternal.getInstance().removePublicationDelegate(this);

        super.onDestroyView();
    }

    //
    // DELEGATES
    // --------------------------------------------------

    //
    // onPublicationBackPressed
    //
    @Override
    public void onPublicationBackPressed(IPSCPublication publication) {
    }

    //
    // onPublicationClosed
    //
    @Override
    public void onPublicationClosed(IPSCPublication publication) {
    }

    //
    // onPublicationDownloadError
    //
    @Override
    public void onPublicationDownloadError(IPSCPublication publication, PSCException e) {
        // Events for other publications are ignored; isEqual decides whether the event is about
        // the one shown here.
        if (this.publication != null && publication != null && this.publication.isEqual(publication)) {
            this.refreshDownloadState();
        }
    }

    //
    // onPublicationDownloadFinish
    //
    @Override
    public void onPublicationDownloadFinish(IPSCPublication publication) {
        if (this.publication != null && publication != null && this.publication.isEqual(publication)) {
            this.refreshDownloadState();

            // Shows a success notification with duration -1, placed in the activity's
            // psc_project_folder_content container; tapping it asks the viewer to reload the
            // current publication.
            PSCViewerInternal.getInstance().showNotification(getActivity(),
                    IPSCViewer.PSCNotificationType.Success,
                    getResources().getString(R.string.updated_notification_message),
                    -1,
                    (ViewGroup) getActivity().findViewById(R.id.psc_project_folder_content),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PSCViewerInternal.getInstance().askForReloadCurrentPublication();
                        }
                    });
        }
    }

    //
    // onPublicationDownloadProgress
    //
    @Override
    public void onPublicationDownloadProgress(IPSCPublication publication) {
        if (this.publication != null && publication != null && this.publication.isEqual(publication)) {
            this.refreshDownloadState();
        }
    }

    //
    // onPublicationDownloadStart
    //
    @Override
    public void onPublicationDownloadStart(IPSCPublication publication) {
        if (this.publication != null && publication != null && this.publication.isEqual(publication)) {
            this.refreshDownloadState();
        }
    }

    //
    // onPublicationDisplayed
    //
    @Override
    public void onPublicationDisplayed(IPSCPublication publication) {

    }

    //
    // onPublicationDisplayError
    //
    @Override
    public void onPublicationDisplayError(IPSCPublication publication, PSCException e) {
    }

    //
    // onPublicationUpdated
    //
    @Override
    public void onPublicationUpdated(IPSCPublication publication) {
        if (this.publication != null && publication != null && this.publication.isEqual(publication)) {
            // An update that arrives while idle is downloaded at once; if a download is already
            // running, only the state and the notice are updated.
            if (!this.publication.isDownloading() && this.publication.isUpdateWaitingToDownload()) {
                this.publication.download();
            }
            this.refreshDownloadState();

            // Announces the available update with duration 3000 in the same container, with no
            // click action.
            PSCViewerInternal.getInstance().showNotification(getActivity(),
                    IPSCViewer.PSCNotificationType.Notify,
                    getResources().getString(R.string.update_available_notification_message),
                    3000,
                    (ViewGroup) getActivity().findViewById(R.id.psc_project_folder_content));
        }
    }

    //
    // onPublicationReloading
    //
    @Override
    public void onPublicationReloading(IPSCPublication publication) {

    }

    //
    // onPublicationReloaded
    //
    @Override
    public void onPublicationReloaded(IPSCPublication publication) {

    }

    //
    // RESUME METHODS
    // --------------------------------------------------

    //
    // onResume
    //
    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume is skipped; every later one redraws the state.
        if (this.firstResume) {
            this.firstResume = false;
        } else {
            this.refreshDownloadState();
        }

    }

    //
    // ADAPTER
    // --------------------------------------------------

    private class FolderMenuListAdapter extends BaseAdapter {

        //
        // VARIABLES
        // --------------------------------------------------

        private ArrayList<HashMap> items;
        /**
         * Built from the activity context passed in at construction.
         */
        private LayoutInflater inflater;

        //
        // CONSTRUCTOR
        // --------------------------------------------------

        public FolderMenuListAdapter(Context context, ArrayList<HashMap> items) {

            // A null list is allowed and is treated as empty by getCount.
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        //
        // METHODS
        // --------------------------------------------------

        public void setItems(ArrayList<HashMap> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        //
        // REQUIRED METHODS
        // --------------------------------------------------

        @Override
        public int getCount() {
            // Zero rows while no items are set, so getView never indexes a null list.
            return items != null ? this.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item object; getView reads the maps from the items list directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            // GET ITEM
            HashMap item = items.get(index);

            // GET DATA
            final String id = (String) item.get("id");
            // Each row is a map read through the keys "id", "name" and "thumb", each cast to
            // String; a missing key gives null.
            String name = (String) item.get("name");
            String image = (String) item.get("thumb");

            // INIT CONTAINER
            if (convertView == null) {
                // A view is inflated only when the ListView has none to recycle; recycled views
                // are rebound below.
                convertView = inflater.inflate(R.layout.psc_project_folder_menu_list_item, null);
            }

            // LOAD FONT
            Typeface latoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");

            // GET VIEWS
            TextView itemIndexView = convertView.findViewById(R.id.psc_project_folder_menu_list_item_index);
            // The views are looked up again on every call because rows are reused for different
            // positions.
            AppCompatImageView itemImageView = convertView.findViewById(R.id.psc_project_folder_menu_list_item_image);
            TextView itemNameView = convertView.findViewById(R.id.psc_project_folder_menu_list_item_name);

            // APPLY STYLE
            itemIndexView.setTypeface(latoLightFont);
            // The row number set next is the position plus one, so position 0 shows "1", formatted
            // with the default locale.
            itemNameView.setTypeface(latoLightFont);

            // ASSIGN DATA
            itemIndexView.setText(String.format(Locale.getDefault(), "%d", index + 1));
            // A null name leaves the row's text empty.
            itemNameView.setText(name);

            // Local placeholder used only if the remote thumbnail fails, rounded the same way as
            // the thumbnail.
            RequestBuilder requestBuilder = Glide.with(getContext())
                    .load(R.drawable.psc_summary_placeholder60dp)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getContext(), 5, 1, "#CCCCCC", 1)));

            // The thumbnail URL is the data host, then "/resource/", the thumb value and a fixed
            // suffix; for a thumb of "abc" the path ends in "/resource/abc-2x_fit_97_97".
            Glide.with(getContext()).load(Uri.parse(PSCWebServices.PSC_DATA_HOST() + "/resource/" + image + "-2x_fit_97_97"))
                    .error(requestBuilder)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(getContext(), 5, 1, "#CCCCCC", 1)))
                    .into(itemImageView);

            // HANDLE CLICK
            convertView.setOnClickListener(new View.OnClickListener() {
                // The click handler is replaced on each bind, so a recycled row always reports the
                // id of the item it now shows.
                @Override
                public void onClick(View view) {
                    // Sends the screen's "id" value, which may be null, to the host; after
                    // onDetach the tap is dropped.
                    if (listener != null) {
                        listener.onSummaryMenuItemClick(id);
                    }
                }
            });

            return convertView;
        }

    }

    //
    // LISTENER
    // --------------------------------------------------


    public interface OnFragmentInteractionListener {
        /**
         * Receives the "id" value of the tapped screen row.
         */
        void onSummaryMenuItemClick(String id);

        /**
         * Called when the toolbar is tapped.
         */
        void onBackClick();
    }

}
