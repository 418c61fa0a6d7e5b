/*
 * Lists the stored text filters and opens an edit dialog for them. Tapping a row passes that
 * filter, while the add menu item passes null; each call also passes the same FilterStorage and
 * FilterListAdapter, so the dialog can save the filter and update the list. The menu also switches
 * the store's match mode between requiring all filters (0) and any filter (1).
 */
package com.ralralor.copyevents.filter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralralor.copyevents.BaseActivity;
import com.ralralor.copyevents.R;

public class TextFiltersActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private FilterStorage filterStore;
	private FilterListAdapter listController;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// The store must exist before setupList, which hands it to the list adapter.
		filterStore = new FilterStorage( this );

		setContentView( R.layout.generic_list );
		setupList( savedInstanceState );
	}

	private ListView getListView() {
		return (ListView) findViewById( android.R.id.list );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// The clicked position indexes the adapter's items directly.
		FilterEditDialogFragment.newInstance( listController.getItem( position ), filterStore, listController ).show( getSupportFragmentManager(), "edit_list_dialog" );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.text_filters_menu, menu );

		// match mode: 0 = all filters, 1 = any filter
		switch( filterStore.getMatchMode() ) {
			case 0:
				menu.findItem( R.id.filter_match_mode_all ).setChecked( true );
				break;
			case 1:
				menu.findItem( R.id.filter_match_mode_any ).setChecked( true );
				break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
        int id = item.getItemId();

		if( id == R.id.add_filter ) {
			FilterEditDialogFragment.newInstance( null, filterStore, listController ).show( getSupportFragmentManager(), "edit_list_dialog" );

		} else if( id == R.id.filter_match_mode_all ) {
			item.setChecked( true );
			filterStore.setMatchMode( 0 );

		} else if( id == R.id.filter_match_mode_any ) {
			item.setChecked( true );
			filterStore.setMatchMode( 1 );
		}

		// After the item is handled here, it is still passed to the base class, and that result is
		// returned.
		return super.onOptionsItemSelected( item );
	}

	private void setupList( Bundle savedInstanceState ) {
		// The bundle passed here is the one filled by onSaveInstanceState below, so the adapter can
		// restore its own state after the activity is recreated.
		listController = new FilterListAdapter( savedInstanceState, this, filterStore );
		listController.a( this );
		listController.a( getListView() );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		listController.a( outState );
	}
}
