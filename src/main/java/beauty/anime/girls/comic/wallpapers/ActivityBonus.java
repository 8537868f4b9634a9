/*
 * Hosts a FragmentBonus for the "All" category under a toolbar titled "Our Choice", and the up
 * arrow closes the screen.
 */
package beauty.anime.girls.comic.wallpapers;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class ActivityBonus extends ActivityBase{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frgment_thumbs);
		initViews();
	}
	
	public void initViews(){
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Our Choice");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A screen recreated from saved state already holds its restored fragment.
		if(getSupportFragmentManager().findFragmentById(R.id.fragment_layout) != null)
			return;
		FragmentBonus fragmentBonus = new FragmentBonus();
		// The category is set on the instance before the transaction adds it, so it is already in
		// place when the fragment starts.
		fragmentBonus.setFragmentCategory("All");
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_layout, fragmentBonus);
		transaction.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After finish(), the up arrow still passes to the superclass, as every other item does.
		if(item.getItemId()==android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
