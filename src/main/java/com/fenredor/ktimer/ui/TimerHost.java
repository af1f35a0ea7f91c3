/*
 * Fragment for one timer tab. It reads that timer's state from the app's TimerController, shows it
 * on the dial and the span selector, and turns button clicks into controller calls; the tab index
 * from the arguments is also the timer id. While resumed, it listens on the controller's event bus
 * for three events and refreshes the buttons on each. A loader builds the theme's bitmaps and
 * hands them to the dial and the selector, and the first delivery after a view is created tells
 * the activity that the timer is displayed. Fields set in onCreate and onCreateView must exist
 * before onActivityCreated, onResume or a click uses them.
 */
package com.fenredor.ktimer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.BitmapLoader;
import com.fenredor.ktimer.EventBus;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerController;
import com.fenredor.ktimer.TimerDial;

/**
 * The timer screen: the dial, the span selector and the start/pause, reset and times list buttons.
 */
public final class TimerHost extends BaseFragment implements ExtendedClickActions, EventBus.TimerEventListener,
        LoaderManager.LoaderCallbacks<ArrayMap<String, BitmapLoader.CachedBitmap>>, View.OnClickListener {
    /**
     * The same array is used to add and to remove the listeners, so both calls cover exactly these
     * events.
     */
    private static final EventBus.TimerEvent[] observedStates = { EventBus.TimerEvent.STATE_RUNS,
            EventBus.TimerEvent.EVENT_RESET, EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN };

    private int tab;
    /**
     * This is reset to false for each new view, so onTimerDisplayed fires once per created view,
     * on its first finished load.
     */
    private boolean displayed;
    private TimerController controller;
    private AppSettings prefs;
    private ActTimer act;
    private VwAnalogTimer timerView;
    private VwSpanSelector spanSelector;
    private Button startButton, resetButton, listButton;

    /**
     * The tab is stored in the arguments bundle, which is kept when the fragment is recreated;
     * onCreate reads it back from there.
     */
    public static TimerHost newInstance(final int tab) {
        final TimerHost host = new TimerHost();
        final Bundle args = new Bundle();
        args.putInt("tab", tab);
        host.setArguments(args);
        return host;
    }

    int getTabIndex() {
        return tab;
    }

    int getTimerId() {
        return tab;
    }

    TimerController getController() {
        return controller;
    }

    /** Spans can be picked while the timer accepts a new duration (ready or paused). */
    boolean isSpanSelectable(final int span) {
        return controller.getState(tab).canStart();
    }

    /** Switches the dial to the span and sets the span's default time. */
    void selectScale(final int span) {
        showScale(span);
        // The span indexes the array from TimerDial.getAll, so an index outside that array throws;
        // the span's default value becomes the new duration.
        controller.configure(tab, TimerDial.getAll(getActivity())[span].defaultValue, false, null);
    }

    /** Shows the span without changing the set time. */
    void showScale(final int span) {
        timerView.setScale(span, true);
        spanSelector.selectSpan(span, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null for an instance built without newInstance, and this line would then
        // throw.
        tab = getArguments().getInt("tab");
        final KTimerApp app = (KTimerApp) getActivity().getApplication();
        controller = app.getRepository();
        prefs = app.getPrefs();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_timer_host, container, false);
        timerView = (VwAnalogTimer) view.findViewById(R.id.timer_dial);
        spanSelector = (VwSpanSelector) view.findViewById(R.id.timer_spans);
        startButton = (Button) view.findViewById(R.id.timer_btn_start);
        resetButton = (Button) view.findViewById(R.id.timer_btn_reset);
        listButton = (Button) view.findViewById(R.id.timer_btn_list);
        startButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        listButton.setOnClickListener(this);

        final TimerController.TimerState state = controller.getState(tab);
        // The scale is derived from the stored duration through TimerDial.indexFor, so a recreated
        // view shows the span that matches the set time.
        final int span = TimerDial.indexFor(state.getDuration());
        timerView.setScale(span, false);
        spanSelector.selectSpan(span, false);
        timerView.bind(prefs, this);
        spanSelector.bind(this, prefs);
        // The dial starts at the remaining time rather than the full duration, so a paused or
        // running timer is shown where it stands.
        timerView.setMillis(state.getRemainingMillis());
        displayed = false;
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws for any host other than ActTimer; registering this fragment as the
        // callback is undone in onDetach.
        act = (ActTimer) getActivity();
        act.setCallback(this);
        // initLoader returns the existing loader with id 0 when there is one, so a recreated
        // fragment gets the same loader and its finished data again.
        timerView.setLoader((BitmapLoader) getLoaderManager().initLoader(0, null, this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab is the filter, so events for other timers do not reach this fragment;
        // updateControls runs right away to pick up changes made while the fragment was paused.
        controller.getEventBus().addListeners(this, observedStates, tab);
        updateControls();
        timerView.setFragmentPaused(false);
        timerView.setVisible(true);
    }

    @Override
    public void onPause() {
        timerView.setFragmentPaused(true);
        controller.getEventBus().removeListeners(this, observedStates, tab);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // act is null when onActivityCreated never ran; clearing the callback stops the activity
        // from calling back into a detached fragment.
        if (act != null) {
            act.setCallback(null);
            act = null;
        }
        super.onDetach();
    }

    @Override
    public void onEvent(final EventBus.TimerEvent event, final Integer filter, final Object payload) {
        // The event and its payload are not read; every observed event simply re-reads the
        // controller's current state.
        updateControls();
    }

    /** Start reads Pause while running and Resume while paused; a ringing timer is stopped with Stop Alarm. */
    private void updateControls() {
        final TimerController.TimerState state = controller.getState(tab);
        // For example, a running timer shows Pause and a paused one shows Resume; a ready or
        // finished timer shows Start.
        startButton.setText(state.isRunning() ? R.string.timer_btn_pause
                : state.isPaused() ? R.string.timer_btn_resume : R.string.timer_btn_start);
        startButton.setEnabled(!state.isFinished());
        // Reset stays enabled for a finished timer, where the click handler uses it to dismiss the
        // alarm.
        resetButton.setEnabled(!state.isReady());
    }

    @Override
    public void onClick(final View view) {
        // The state is read once before any controller call, so each branch acts on the state as
        // it was at click time.
        final TimerController.TimerState state = controller.getState(tab);
        if (view == startButton) {
            if (state.isRunning()) {
                controller.onPause(tab);
            } else {
                controller.onStart(tab);
            }
        } else if (view == resetButton) {
            if (state.isFinished()) {
                controller.onAlarmDismissed();
            } else {
                // Setting the same duration again after the reset posts the full time for the dial.
                controller.onReset();
                // The duration and name come from the state read before onReset was called.
                controller.configure(tab, state.getDuration(), false, state.getName());
            }
        } else if (view == listButton) {
            // The activity starts the list, so the result with request code 14 is delivered to the
            // activity and not to this fragment.
            getActivity().startActivityForResult(new Intent(getActivity(), ActTimesList.class), 14);
        }
    }

    @Override
    public Loader<ArrayMap<String, BitmapLoader.CachedBitmap>> onCreateLoader(final int id, final Bundle args) {
        // The images are chosen by the first value of the theme settings; this runs only when
        // initLoader finds no loader with id 0.
        return new BitmapLoader(getActivity(), TimerRenderer.buildImageMap(prefs.getThemeSettings().getFirst(),
                getActivity().getResources()));
    }

    @Override
    public void onLoadFinished(final Loader<ArrayMap<String, BitmapLoader.CachedBitmap>> loader,
            final ArrayMap<String, BitmapLoader.CachedBitmap> images) {
        // timerView is null before onCreateView, and images delivered at that point are not used.
        if (timerView != null) {
            timerView.getTvDrawer().setViewBounds(act.getTimerSize(), act.getDensityDpi());
            timerView.getTvDrawer().setImageMap(images);
            spanSelector.setIcon(images);
            // Later loads only swap the images and do not report to the activity again.
            if (!displayed) {
                displayed = true;
                act.onTimerDisplayed();
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<ArrayMap<String, BitmapLoader.CachedBitmap>> loader) {
        if (timerView != null) {
            timerView.setLoader(null);
        }
    }

    /** The times list is shown beside the timer, so its button is hidden. */
    @Override
    public void onExpand() {
        // The activity may call this before the view exists; in that case nothing changes.
        if (listButton != null) {
            listButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCollapse() {
        if (listButton != null) {
            listButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShow() {
        // onShow and onHide only switch the dial's visibility; onResume also sets it visible.
        timerView.setVisible(true);
    }

    @Override
    public void onHide() {
        timerView.setVisible(false);
    }
}
