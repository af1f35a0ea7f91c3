/*
 * Shows a dialog that pages through a list of URLs in a WebView with previous, next and done
 * buttons. createArguments packs the title, URLs and log title; onCreateView reads them, or the
 * saved state after recreation, wires the buttons and shows the first or restored page. showPage
 * is the single path for page changes: it moves currentPage, refreshes button states through
 * updateButtons, loads the URL and reports the page to a HelpLogger when the host activity
 * provides one. The host activity is held between onAttach and onDetach for that logging, and
 * onActivityCreated caps the dialog width.
 */
package com.fenredor.androidlib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public final class HelpDialogFragment extends DialogFragment {

    /**
     * Comes from the arguments on first creation and from the saved state after recreation.
     */
    private String title;
    private String logTitle;
    private String[] urls;
    private WebView webView;
    private View prevButton;
    private View nextButton;
    private View doneButton;
    /**
     * Selects a case in updateButtons; it is only assigned from saved state, so it keeps 0 unless
     * restored.
     */
    private int doneBehavior = 0;
    /**
     * -1 means no page shown yet, so the first showPage(0) is not rejected as the current page.
     */
    private int currentPage = -1;
    private Activity activity;

    /**
     * Derives button states from currentPage: with 3 URLs, page 1 enables previous and next but
     * not done, while page 2 disables next and enables done. With no URLs, only done is enabled.
     */
    private void updateButtons() {
        boolean prevEnabled;
        boolean nextEnabled;
        boolean doneEnabled;
        if ((urls == null) || (urls.length == 0)) {
            prevEnabled = nextEnabled = false;
            doneEnabled = true;
        } else {
            prevEnabled = (currentPage != 0);
            if (currentPage == (urls.length - 1)) {
                nextEnabled = false;
                doneEnabled = true;
            } else {
                nextEnabled = true;
                doneEnabled = false;
            }
        }

        // Buttons are touched only when their state differs, and a null button is skipped.
        if ((prevButton != null) && (prevButton.isEnabled() != prevEnabled)) {
            prevButton.setEnabled(prevEnabled);
        }
        if ((nextButton != null) && (nextButton.isEnabled() != nextEnabled)) {
            nextButton.setEnabled(nextEnabled);
        }

        if (doneButton != null) {
            switch (doneBehavior) {
                case 0:
                    // Always visible and enabled, regardless of page:
                    if (doneButton.getVisibility() != View.VISIBLE)
                        doneButton.setVisibility(View.VISIBLE);
                    if (!doneButton.isEnabled())
                        doneButton.setEnabled(true);
                    break;

                case 1:
                    // Visible always, but only enabled on the very last page:
                    if (doneButton.getVisibility() != View.VISIBLE)
                        doneButton.setVisibility(View.VISIBLE);
                    if (doneButton.isEnabled() != doneEnabled)
                        doneButton.setEnabled(doneEnabled);
                    break;

                case 2:
                    // Never visible:
                    if (doneButton.getVisibility() == View.VISIBLE)
                        doneButton.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The values travel as fragment arguments, so they are still present when the fragment is
     * recreated.
     */
    public static HelpDialogFragment newInstance(String title, String[] urls, String logTitle) {
        HelpDialogFragment dlg = new HelpDialogFragment();
        dlg.setArguments(createArguments(title, urls, logTitle));
        return dlg;
    }

    /**
     * These keys must match the ones onCreateView reads back.
     */
    public static Bundle createArguments(String title, String[] urls, String logTitle) {
        Bundle args = new Bundle();
        args.putString("linhelp_title", title);
        args.putStringArray("linhelp_urls", urls);
        args.putString("linhelp_log_title", logTitle);
        return args;
    }

    private void showPage(int page) {
        // Rejects out-of-range pages and the page already shown, so previous on page 0, which asks
        // for -1, does nothing.
        if ((page < 0) || (page == currentPage) || (urls == null) || (page >= urls.length))
            return;
        // currentPage is set before updateButtons, which computes the states from it.
        currentPage = page;
        updateButtons();
        webView.loadUrl(urls[currentPage]);
        // Logging needs both a log title and an attached activity; page 2 of log title "intro" is
        // logged as "intro_2".
        if (logTitle == null || activity == null)
            Log.v("", "setPage; No logging activity=" + activity + " logTitle=" + logTitle);
        else if (activity instanceof HelpLoggerProvider) {
            HelpLogger logger = ((HelpLoggerProvider)activity).getLogger();
            if (logger != null)
                logger.logPage(logTitle + "_" + page);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dia_linear_html_help, container, false);
        webView = (WebView)view.findViewById(R.id.lin_help_webView);
        prevButton = view.findViewById(R.id.lin_help_btn_prev);
        doneButton = view.findViewById(R.id.lin_help_btn_done);
        nextButton = view.findViewById(R.id.lin_help_btn_next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(currentPage - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(currentPage + 1);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing this way still works after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });

        Bundle args = getArguments();
        // URLs always come from the arguments, never from saved state.
        if (args != null)
            urls = args.getStringArray("linhelp_urls");

        int currPage = 0;
        // A fresh dialog takes its title and log title from the arguments; a recreated one
        // restores them with the page and done behavior.
        if (savedInstanceState == null) {
            if (args != null) {
                title = args.getString("linhelp_title");
                logTitle = args.getString("linhelp_log_title");
            }
        } else {
            currPage = savedInstanceState.getInt("linhelp_currPage");
            doneBehavior = savedInstanceState.getInt("linhelp_doneBehavior");
            title = savedInstanceState.getString("linhelp_title");
            logTitle = savedInstanceState.getString("linhelp_log_title");
        }

        getDialog().setTitle(title);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // showPage accepts this because currentPage is still -1 in a new instance.
        showPage(currPage);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for page and dismiss logging and cleared in onDetach.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is the normal dialog style, combined with this library theme.
        setStyle(0, R.style.LinHelp_Dialog_Theme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateView when savedInstanceState is not null.
        outState.putInt("linhelp_currPage", currentPage);
        outState.putInt("linhelp_doneBehavior", doneBehavior);
        outState.putString("linhelp_title", title);
        outState.putString("linhelp_log_title", logTitle);
    }

    /**
     * Limits the dialog width to 580dp: a width above that is shrunk, and a match_parent or
     * wrap_content width is shrunk when the screen is wider than 580dp.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        // A zero density would divide by zero in the dp conversions below.
        if (densityDpi <= 0)
            return;

        // Pixels times 160 over density gives dp: 1080 px at 480 dpi is 360 dp, which is not wider
        // than 580.
        boolean wrapWidthForDevice = (metrics.widthPixels * 160 / densityDpi) > 580;

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window == null)
            return;

        WindowManager.LayoutParams params = window.getAttributes();

        // Wider than 580dp, or not a fixed width on a screen wider than 580dp:
        if (((params.width * 160 / densityDpi) > 580) ||
                ((params.width < 0) && wrapWidthForDevice)) {
            // 580 dp back in pixels: at 320 dpi that is 1160 px.
            params.width = 580 * densityDpi / 160;
            window.setAttributes(params);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells the logger the dialog closed, whether through the done button or otherwise.
        if ((activity != null) && (activity instanceof HelpLoggerProvider)) {
            HelpLogger logger = ((HelpLoggerProvider)activity).getLogger();
            if (logger != null)
                logger.onDismissed();
        }
    }

    /**
     * The host activity implements this to supply a logger, and may return null to turn logging
     * off.
     */
    public static interface HelpLoggerProvider {
        public HelpLogger getLogger();
    }

    public interface HelpLogger {
        /**
         * Receives the log title joined to the page index by an underscore.
         */
        public void logPage(String title);
        public void onDismissed();
    }
}
