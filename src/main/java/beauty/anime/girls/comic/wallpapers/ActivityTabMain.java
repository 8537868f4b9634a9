/*
 * Runs the main screen: a ViewPager of three wallpaper-list fragments (New, Best, Random) kept in
 * step with a three-segment tab bar, plus an options menu for search, favorites, more wallpapers
 * and more apps. onCreate calls initCopyDBFile before initViews, which sets up the toolbar, the
 * pager and the tabs. setupViewPager fills mFragmentList and mFragmentTitleList in matching order,
 * and the inner adapter serves pages straight from those lists. A tab tap moves the pager and a
 * swipe moves the tabs, so both index pages 0 to 2 the same way. The Back key asks for exit
 * confirmation instead of closing the screen.
 */
package beauty.anime.girls.comic.wallpapers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ActivityTabMain extends ActivityBase {

    RadioGroup mTabsRadioGroup;
    RadioButton mTabOneRadioButton;
    RadioButton mTabTwoRadioButton;
    RadioButton mTabThreeRadioButton;
    ViewPager mFragmentsViewPager;
    Toolbar mToolbar;
    FragmentViewPagerAdapter mFragmentViewPagerAdapter;

    /**
     * Parallel lists: index i holds page i's fragment and page i's title. The adapter reads both
     * by the same position, so they must stay the same length and order.
     */
    protected final ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
    protected final ArrayList<String> mFragmentTitleList = new ArrayList<String>();

    /**
     * Each holds the shared instance returned by its fragment's newInstance, so the same fragment
     * object can serve more than one run of this activity.
     */
    FragmentBase mFragmentNew;
    FragmentBase mFragmentBest;
    FragmentBase mFragmentRandom;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);

        // Runs before initViews, so it happens before any fragment is created or attached.
        initCopyDBFile(this, 0);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            // Only MenuBuilder has the non-public setOptionalIconsVisible method, which reflection
            // forces open and calls with true so that overflow items show their icons. Any
            // reflection failure is logged and the menu still opens, just without icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items still return super's result rather than true. The more-wallpapers item
        // does nothing while Config.is_pic is 0.
        switch (item.getItemId()) {
            case R.id.action_search:
                gotoSearch();
                break;
            case R.id.action_favorite:
                gotoMyFavoriteActivity(mToolbar);
                break;
            case R.id.action_more_wallpapers:
                if (Config.is_pic != 0)
                    gotoMoreWallpapersActivity(mToolbar);
                break;
            case R.id.action_more_apps:
                gotoMoreAppsActivity(mToolbar);
        }


        return super.onOptionsItemSelected(item);
    }

    protected void gotoMyFavoriteActivity(View srcView) {
        Intent intent = new Intent(this, ActivityFavorite.class);
        startActivity(intent);
    }

    protected void gotoMoreAppsActivity(View srcView) {
        Intent intent = new Intent(this, ActivityMoreApps.class);
        startActivity(intent);
    }

    /**
     * When the stored rating-bonus flag is set, opens ActivityBonus with a scale-up animation from
     * the centre of srcView, so srcView must not be null in that branch. Otherwise it asks
     * myActivityBaseHandler for the rating dialog, and only while Config.is_pic is nonzero.
     */
    protected void gotoMoreWallpapersActivity(View srcView) {
        boolean isBonus = MySharedPreferences.getInstance(this).getIsRatingBonus();
        if (isBonus) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(srcView, srcView.getWidth() / 2, srcView.getHeight() / 2, 0, 0);
            Intent intent = new Intent(this, ActivityBonus.class);
            ActivityCompat.startActivity(ActivityTabMain.this, intent, options.toBundle());
        } else {
            if (Config.is_pic != 0) {
                myActivityBaseHandler.showRatingDialog(0L);
            }

        }
    }


    protected void initViews() {

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("");

        mFragmentsViewPager = findViewById(R.id.viewpager);
        // A limit of 3 is more than the at most two neighbours any of the three pages has, so all
        // three fragments stay created while the user swipes.
        mFragmentsViewPager.setOffscreenPageLimit(3);

        mFragmentsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                // The segment tabs follow a swipe as well as a tap. The radio group does nothing
                // while mTabsRadioGroup is null; otherwise child i must be a RadioButton that
                // matches page i.
                ((SegmentTabLayout) findViewById(R.id.tl_4)).setCurrentTab(index);
                if (mTabsRadioGroup != null) {
                    ((RadioButton) mTabsRadioGroup.getChildAt(index)).setChecked(true);
                }
            }
        });

        // The adapter must be set before setCurrentItem, or the pager has no pages to select.
        setupViewPager(mFragmentsViewPager);
        mFragmentsViewPager.setCurrentItem(0);

        // segmentTab
        SegmentTabLayout segmentTabLayout = findViewById(R.id.tl_4);

        // Titles follow the same order in which setupViewPager adds fragments, so segment i always
        // maps to page i.
        String[] mStringsSegmentTab = new String[]{getString(R.string.tab_new), getString(R.string.tab_best), getString(R.string.tab_random)};
        segmentTabLayout.setTabData(mStringsSegmentTab);

        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Moving the pager fires onPageSelected, which sets this same tab again on the
                // segment bar.
                mFragmentsViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

    }

    /**
     * Every fragment gets the current global category before it is added. The adapter is built
     * only after all three are in the lists, so getCount is 3 from the first layout.
     */
    protected void setupViewPager(ViewPager viewPager) {

        mFragmentNew = FragmentNew.newInstance();
        mFragmentNew.setFragmentCategory(MyDatas.global_current_category);
        mFragmentList.add(mFragmentNew);
        mFragmentTitleList.add(getString(R.string.tab_new));


        mFragmentBest = FragmentBest.newInstance();
        mFragmentBest.setFragmentCategory(MyDatas.global_current_category);
        mFragmentList.add(mFragmentBest);
        mFragmentTitleList.add(getString(R.string.tab_best));


        mFragmentRandom = FragmentRandom.newInstance();
        mFragmentRandom.setFragmentCategory(MyDatas.global_current_category);
        mFragmentList.add(mFragmentRandom);
        mFragmentTitleList.add(getString(R.string.tab_random));


        mFragmentViewPagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mFragmentViewPagerAdapter);
    }

    class FragmentViewPagerAdapter extends FragmentStatePagerAdapter {

        public FragmentViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged,
            // so it rebuilds every page from mFragmentList.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    /**
     * Starts ActivitySearch with the keyword list and the result count under keys read from string
     * resources, scaling up from the centre of srcView.
     */
    protected void gotoSearchResultActivity(View srcView, ArrayList<String> keywordsArray, int counts) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(srcView, srcView.getWidth() / 2, srcView.getHeight() / 2, 0, 0);
        Intent intent = new Intent(this, ActivitySearch.class);
        intent.putStringArrayListExtra(getString(R.string.search_keywords_array), keywordsArray);
        intent.putExtra(getString(R.string.search_result_counts), counts);

        ActivityCompat.startActivity(ActivityTabMain.this, intent, options.toBundle());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) after the exit dialog is requested. Every other key
        // keeps its default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                myActivityBaseHandler.showExitDialog();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;

    }

    /**
     * On OK the text is trimmed and sent as the "keywords" extra to ActivitySearch only if it is
     * longer than one character. For example, " a " trims to "a" and shows the input-incorrect
     * toast instead. Cancel only closes the dialog.
     */
    public void gotoSearch() {
        final EditText input = new EditText(ActivityTabMain.this);
        new AlertDialog.Builder(ActivityTabMain.this).setTitle(getString(R.string.search_title)).setView(input).setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String inputString = input.getText().toString();

                if (inputString != null) {
                    inputString = inputString.trim();

                    if (inputString.length() > 1) {
                        Intent intent = new Intent(ActivityTabMain.this, ActivitySearch.class);
                        intent.putExtra("keywords", inputString);
                        startActivity(intent);
                    } else {
                        try {
                            Toast.makeText(ActivityTabMain.this, getString(R.string.search_input_incorrect), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).setNegativeButton(getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }


}
