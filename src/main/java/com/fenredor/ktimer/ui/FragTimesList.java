package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerDial;
import com.fenredor.ktimer.db.DbTimesContentProvider;
import com.fenredor.ktimer.db.TimeFormatter;

/**
 * A fragment class showing a list of stored times.  We use the Android list-fragment
 * API so we have some nice stuff in there for the list part of this (quite simple) UI.
 */

public final class FragTimesList extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Keys for the sort and filter settings in the saved instance state
	 */

	private final static String PREF_TIMES_SORT = "kprl_lst_srt";
	private final static String PREF_TIMES_FILTER = "kprl_lst_fltr";

	/**
	 * List of value row spinner sort options
	 * must be the same as the order in the times_list_sort_values_array
	 * value array in res/values-??/array .xml
	 * Do not rearrange.
	 */

	private final static int TIMES_LIST_SORT_NAME = 0;
	private final static int TIMES_LIST_SORT_LAST_USED = 1;
	private final static int TIMES_LIST_SORT_NUM_USES = 2;
	private final static int TIMES_LIST_SORT_TIME = 3;


	private final static int TIMES_LIST_FIRST_MODE = TIMES_LIST_SORT_NAME;
	private final static int TIMES_LIST_LAST_MODE = TIMES_LIST_SORT_TIME;

	/**
	 * List of value row filter settings, that is which timers to show
	 * must be the same as the order in the selection row button group
	 * in res/layout .xml
	 * Do not rearrange.
	 */

	private final static int TIMES_LIST_FILTER_ALL = 0;
	private final static int TIMES_LIST_FILTER_NAMED = 1;
	private final static int TIMES_LIST_FILTER_UNNAMED = 2;

	private final static int TIMES_LIST_FIRST_FILTER = TIMES_LIST_FILTER_ALL;
	private final static int TIMES_LIST_LAST_FILTER = TIMES_LIST_FILTER_UNNAMED;

	/**
	 * These constants define the widget ID's of the radio buttons in the
	 * list selection row.
	 * MUST be ordered from left to right only
	 */

	private final static int[] radioIds =
	{
			R.id.list_radio_all,
		    R.id.list_radio_named,
		    R.id.list_radio_unnamed
	};

	/**
	 * Interface for list-type fragment events.
	 */
	public interface TimesListListener
	{
		/**
		 * Called when a time value is chosen in the list.
		 * Note that the name can be null/empty to indicate this is
		 * a pure numeric time with no optional name.
		 */
		public void onTimeSelected( long duration, String timerName );

		/**
		 * Called when a timer needs to be chosen
		 */
		public void onTimerChosen( Bundle arg );

		/**
		 * Called when this fragment is attached to the activity hosting it,
		 * and with null when it is detached.
		 */
		public void onListAttached( FragTimesList obj );
	}

	/**
	 * The listener recieving our events
	 */
	private TimesListListener listener = noopListener;

	/**
	 * singleton no-op implementation of the listener interface, for use when
	 * not attached to an activity.
	 */
	private static TimesListListener noopListener = new TimesListListener()
	{
		@Override
		public void onTimeSelected( long duration, String timerName )
		{
			return;
		}

		@Override
		public void onTimerChosen( Bundle arg )
		{
			return;
		}

		@Override
		public void onListAttached( FragTimesList obj )
		{
			return;
		}
	};

	/**
	 * settings instance
	 */

	private AppSettings settings;

	/**
	 * The root view
	 */

	private View rootView;

	/**
	 * Loader reference
	 */

	private Loader<Cursor> loader;

	/**
	 * Current sort mode
	 */

	private int sortMode = -1;

	/**
	 * Current filter setting
	 */

	private int filterMode = -1;

	/**
	 * The sort clause currently in use
	 */

	private String sortOrder;

	/**
	 * The filter clause currently in use
	 */

	private String filterClause;

	/**
	 * The custom data adapter used for the list view
	 */

	private SimpleCursorAdapter adapter;

	private void setSortMode( int newSort, boolean isInit )
	{
		// Repeating the current mode does nothing, so a widget that reports the mode it already
		// shows does not reload the list. The initial -1 makes the first real call always build a
		// clause.
		if ( newSort != sortMode )
		{
			sortMode = newSort;
			switch ( newSort )
			{
			case TIMES_LIST_SORT_NAME:
				// Rows with a name sort first, since "name IS NULL" is 0 for them and 1 for
				// unnamed rows; equal names then order by shortest duration.
				sortOrder = "name IS NULL,name COLLATE LOCALIZED ASC,duration ASC";
				break;
			case TIMES_LIST_SORT_LAST_USED:
				sortOrder = "last_used DESC";
				break;
			case TIMES_LIST_SORT_NUM_USES:
				sortOrder = "num_uses DESC,last_used DESC";
				break;
			case TIMES_LIST_SORT_TIME:
				sortOrder = "duration ASC,name IS NULL,name COLLATE LOCALIZED ASC";
				break;
			// A value outside the known modes keeps the previous clause, while sortMode still
			// records the new value.
			default:
				break;
			}
			// Only re-do the loader if this is not the init call
			if ( ( ! isInit ) && loader != null )
			{
				// Restarting builds a new CursorLoader through onCreateLoader, which reads the new
				// sortOrder. The loader is null until onActivityCreated, so changes made earlier
				// only store the clause.
				getLoaderManager().restartLoader( 0, null, this );
			}
		}
	}

	private void setupSortSpinner( View mainView, Context activity )
	{
		Spinner spinner = (Spinner) mainView.findViewById( R.id.times_list_sort_spinner );
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( activity,
			      R.array.times_list_sort_values_array, R.layout.simple_spinner_item );
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		// Apply the adapter to the spinner
		spinner.setAdapter( adapter );
		// Handle saved state if it makes sense.
		if ( sortMode >= TIMES_LIST_FIRST_MODE && sortMode <= TIMES_LIST_LAST_MODE )
		{
			// Spinner positions equal the sort constants, so the saved mode is used directly as
			// the index. If this selection is reported back, setSortMode sees the same mode and
			// skips the reload.
			spinner.setSelection( sortMode );
		}
		// Hook up the actions
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int pos, long arg )
			{
				// The spinner position is taken as the sort mode, which holds only while the array
				// resource order matches the constants.
				setSortMode( pos, false );
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{
				// NTD
			}

		} );
	}

	private void setFilterMode( int newFilter, boolean isInit )
	{
		if ( newFilter != filterMode )
		{
			filterMode = newFilter;
			switch ( newFilter )
			{
			case TIMES_LIST_FILTER_ALL:
				filterClause = null;
				break;
			case TIMES_LIST_FILTER_NAMED:
				// TRIM makes a name of only spaces count as unnamed, as in the click handler.
				filterClause = "name IS NOT NULL AND TRIM(name)<> ''";
				break;
			case TIMES_LIST_FILTER_UNNAMED:
				filterClause = "name IS NULL OR TRIM(name)= ''";
				break;
			default:
				break;
			}
			// Only re-do the loader if this is not the init call
			if ( ( ! isInit ) && loader != null )
			{
				getLoaderManager().restartLoader( 0, null, this );
			}
		}
	}

	private void setupFilterGroup( View mainView )
	{
		final View activityView = mainView;
		RadioGroup group = ( (RadioGroup) mainView.findViewById( R.id.list_select_radio_group ) );

		if ( group != null )
		{
			// Get hooked up functionality
			group.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
			{
				void setTypeFace( int id, Typeface tface )
				{
					RadioButton rb;
					if ( tface != null )
					{
						rb = (RadioButton) activityView.findViewById( id );
						if ( rb != null )
						{
							rb.setTypeface( tface );
						}
					}
				}
				
				private Typeface normalTypeface = null;
				private Typeface boldTypeface = null;

				@Override
				public void onCheckedChanged( RadioGroup arg0, int arg1 )
				{
					int newMode = -1;

					// radioIds is indexed by the filter constants, so its order must match them.
					for ( int i = TIMES_LIST_FIRST_FILTER; i <= TIMES_LIST_LAST_FILTER; i++ )
					{
						RadioButton thisButton = (RadioButton) activityView.findViewById( radioIds[i] );
						// Both typefaces are built once, from the first button found, and reused
						// on every later change.
						if ( normalTypeface == null && thisButton != null )
						{
							normalTypeface = thisButton.getTypeface();
							boldTypeface = Typeface.create( normalTypeface, Typeface.BOLD );
							normalTypeface = Typeface.create( normalTypeface, Typeface.NORMAL );
						}
						if ( arg1 == radioIds[i] )
						{
							newMode = i;
							// The checked button is shown bold and all others normal, so the
							// choice stays visible.
							setTypeFace( radioIds[i], boldTypeface );
						}
						else
						{
							setTypeFace( radioIds[i], normalTypeface );
						}
					}
					// The checked id can match none of our buttons, for example -1 when the group
					// is cleared; the filter then stays as it was.
					if ( newMode != -1 )
					{
						setFilterMode( newMode, false );
					}
				}

			} );
			// check in order to set the initial value, if it makes sense.  The listener
			// then sees the current mode again, so the list is not reloaded.
			if ( filterMode >= TIMES_LIST_FIRST_FILTER && filterMode <= TIMES_LIST_LAST_FILTER )
			{
				// check() fires the listener, which applies the bold typeface. Because filterMode
				// already holds this value, setFilterMode does not reload.
				group.check( radioIds[filterMode] );
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader( int arg0, Bundle arg1 )
	{
		String[] projection =
		{
		    "_id",
		    "name",
		    "last_used",
		    "num_uses",
		    "duration"
		};

		// The filter and sort clauses are read here, so setSortMode and setFilterMode must set
		// them before any restart.
		return new CursorLoader(
				getActivity(),
				DbTimesContentProvider.CONTENT_URI,
				projection,
				filterClause,
				null,
				sortOrder );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.frag_times_list, container, false );
		final FragmentActivity host = getActivity();

		if ( host instanceof LayoutParamsProvider )
		{
			ViewGroup.LayoutParams lparams = ( (LayoutParamsProvider) host ).adjustLayoutParams( rootView.getLayoutParams() );
			if ( lparams != null )
			{
				rootView.setLayoutParams( lparams );
			}
		}
		// hook up the add button, if present
		Button btn = (Button) rootView.findViewById( R.id.btn_add );
		if ( btn != null )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View arg0 )
				{
					Bundle dta = new Bundle();

					// An id of -1 with an empty name and zero duration stands for a new entry
					// rather than an existing row.
					TimesDetailFragment.saveToBundle( dta, -1, "", 0, -1, 0 );
					listener.onTimerChosen( dta );
				}

			} );
		}
		// Set up the sort spinner control.
		setupSortSpinner( rootView, host );
		// Hook up the filter function
		setupFilterGroup( rootView );
		return rootView;
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// A host that does not implement the listener keeps the no-op one, so every listener call
		// stays valid.
		if ( activity instanceof TimesListListener )
		{
			listener = ( (TimesListListener) activity );
			listener.onListAttached( this );
		}
		// The settings must exist before onActivityCreated hands them to CursorBinder.
		settings = ( (KTimerApp) activity.getApplication() ).getPrefs();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		int storedSort;
		int storedFilter;
		
		// Read in stored settings, if reasonable

		if ( savedInstanceState != null )
		{
			// Saved instance state wins over stored preferences. Missing keys give -1, and
			// setSortMode and setFilterMode then leave their clauses unset.
			storedSort = savedInstanceState.getInt( PREF_TIMES_SORT, -1 );
			storedFilter = savedInstanceState.getInt( PREF_TIMES_FILTER, -1 );
		}
		else
		{
			// The last three arguments are the default, 1 for last used and 0 for all, and the
			// first and last valid modes.
			storedSort = AppSettings.readInt( PreferenceManager.getDefaultSharedPreferences( getActivity() ), AppSettings.prefKeys[16], 1, TIMES_LIST_FIRST_MODE, TIMES_LIST_LAST_MODE );
			storedFilter = AppSettings.readInt( PreferenceManager.getDefaultSharedPreferences( getActivity() ), AppSettings.prefKeys[17], 0, TIMES_LIST_FIRST_FILTER, TIMES_LIST_LAST_FILTER );
		}
		// isInit is true because no loader exists yet; onActivityCreated starts the first load
		// with these clauses.
		setSortMode( storedSort, true );
		// Set up the filter row
		setFilterMode( storedFilter, true );
	}

	@Override
	public void onLoaderReset( Loader<Cursor> arg0 )
	{
		// The cursor belongs to the loader; the adapter only drops its reference here.
		adapter.swapCursor( null );
	}

	@Override
	public void onLoadFinished( Loader<Cursor> arg0, Cursor newCursor )
	{
		adapter.swapCursor( newCursor );
	}

	@Override
	public void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		try
		{
			Cursor thisCursor = (Cursor) l.getItemAtPosition( position );

			// getColumnIndex returns -1 for a column the cursor lacks, so each column is checked
			// before use.
			int nameIdx = thisCursor.getColumnIndex( "name" );
			int durIdx = thisCursor.getColumnIndex( "duration" );
			String nameStr = null;

			// Click on anything!! Try to extract the name and duration

			if ( nameIdx != -1 )
			{
				nameStr = thisCursor.getString( nameIdx );
				if ( nameStr != null )
				{
					nameStr = nameStr.trim();
					if ( nameStr.equals( "" ) )
					{
						// A blank name is passed as null, so listeners see only null for a time
						// with no name.
						nameStr = null;
					}
				}
			}
			// now return the values
			if ( durIdx != -1 )
			{
				listener.onTimeSelected( thisCursor.getLong( durIdx ), nameStr );
			}
			else
			{
				// Without a duration column the listener still gets a call, with -1 and no name.
				listener.onTimeSelected( -1, null );
			}

		}
		catch ( ClassCastException e )
		{
			/* NTD */
		}
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		String[] dataCols =
		{
		    "name",
		    "duration",
		    "last_used",
		    "num_uses"
		};
		int[] viewIds =
		{
		    R.id.col_name,
		    R.id.col_duration,
		    R.id.col_last_used,
		    R.id.col_num_uses
		};

		adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.list_times_row,
			    null,
			    dataCols,
			    viewIds,
			    0 );
		CursorBinder boffin = new CursorBinder( settings );

		adapter.setViewBinder( boffin );

		setListAdapter( adapter );
		loader = getLoaderManager().initLoader( 0, null, this );
		// Make sure we get notified of the 'long click'
		getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
			{
				// dta stays null if the item is not a Cursor, and the listener then receives null.
				Bundle dta = null;

				try
				{
					Cursor source = (Cursor) parent.getItemAtPosition( position );

					dta = new Bundle();
					TimesDetailFragment.saveToBundle(
					    dta,
					    id,
					    source.getString( source.getColumnIndexOrThrow( "name" ) ),
					    source.getInt( source.getColumnIndexOrThrow( "duration" ) ),
					    source.getLong( source.getColumnIndexOrThrow( "last_used" ) ),
					    source.getInt( source.getColumnIndexOrThrow( "num_uses" ) ) );
				}
				catch ( ClassCastException e )
				{
					/* NTD */
				}
				listener.onTimerChosen( dta );
				// Returning true consumes the long click, so onListItemClick does not also fire.
				return true;
			}

		} );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The host is told it no longer has the list before the reference to it is dropped. After
		// that, late events go to the no-op listener.
		listener.onListAttached( (FragTimesList) null );
		listener = noopListener;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rows take their colours when bound, so a colour scheme changed meanwhile shows once they
		// are bound again.
		if ( adapter != null )
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// The raw modes are saved, and onCreate reads them back in place of the stored
		// preferences.
		outState.putInt( PREF_TIMES_SORT, sortMode );
		outState.putInt( PREF_TIMES_FILTER, filterMode );
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onPause()
	{
		super.onPause();
		// Persist the current settings into the app's preferences
		FragmentActivity host = getActivity();
		if ( host != null )
		{
			// Writing in onPause means the next fresh start, with no saved state, reads the last
			// choice from these keys.
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences( host ).edit();
			e.putInt( AppSettings.prefKeys[16], sortMode );
			e.putInt( AppSettings.prefKeys[17], filterMode );
			AppSettings.applyEditor( e );
		}
	}

	private static class CursorBinder implements SimpleCursorAdapter.ViewBinder
	{
		AppSettings settings;

		public CursorBinder( AppSettings arg )
		{
			Log.v( "FragTimesList", "constructor; arg=" + arg );
			settings = arg;
		}

		@Override
		public boolean setViewValue( View column, Cursor source, int colIndex )
		{
			// Returning false leaves a view to the adapter's default binding.
			boolean retval = false;

			// Only TextViews are bound here.
			if ( column != null && column instanceof TextView )
			{
				// Do the columns one by one

				switch ( column.getId() )
				{
				case R.id.col_name:
					String name = null;
					try
					{
						// Read failures fall back to null, and the formatter is left to handle a
						// missing value.
						name = source.getString( colIndex );
					}
					catch ( Exception e )
					{
						name = null;
					}
					((TextView) column).setText( TimeFormatter.formatName( name ) );
					retval = true;
					break;
				case R.id.col_last_used:
					Long timeUsed = null;
					try
					{
						timeUsed = source.getLong( colIndex );
					}
					catch ( Exception e )
					{
						timeUsed = null;
					}
					( (TextView) column ).setText( TimeFormatter.formatLastUsed( timeUsed ) );
					retval = true;
					break;
				case R.id.col_duration:
					Integer duration = null;
					try
					{
						duration = source.getInt( colIndex );
					}
					catch ( Exception e )
					{
						duration = null;
					}
					( (TextView) column ).setText( TimeFormatter.formatDuration( duration ) );
					// adjust the text and background color to the current timer
					ViewParent srcParent = column.getParent();
					if ( srcParent instanceof LinearLayout )
					{
						LinearLayout srcPar = (LinearLayout) srcParent;
						// The duration column holds seconds, which are turned to milliseconds for
						// the dial, for example 90 gives 90000. The row takes its colours from the
						// timer this duration maps to.
						int timerIndex = TimerDial.indexFor( 1000L * duration );

						srcPar.setBackgroundColor( settings.getThemeSettings().computeFirst( timerIndex ) );
						int myFgColor = settings.getThemeSettings().computeSecond( timerIndex );
						( (TextView) column ).setTextColor( myFgColor );
						// set the num uses text the same color, if present
						View numUses = srcPar.findViewById( R.id.col_num_uses );
						// The use count shares the duration's text colour so both read against the
						// row background.
						if ( numUses != null && numUses instanceof TextView )
						{
							( (TextView) numUses ).setTextColor( myFgColor );
						}
					}
					retval = true;
					break;
				case R.id.col_num_uses:
					Integer numUses = null;
					try
					{
						numUses = source.getInt( colIndex );
					}
					catch ( Exception e )
					{
						numUses = null;
					}
					( (TextView) column ).setText( TimeFormatter.formatUses( numUses ) );
					retval = true;
					break;
				default: /* NOP */
					break;
				}
			}
			return retval;
		}
	}
}
