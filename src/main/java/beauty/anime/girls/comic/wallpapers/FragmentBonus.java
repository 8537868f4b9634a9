/*
 * Lists bonus wallpapers by ratings, descending, and starts loading as soon as the activity is
 * created. A category containing "S_" is treated as a search: every "S_" is stripped and what is
 * left becomes the single search term for both the count and the row query. Any other category is
 * queried with the flag true. Pages hold 8 items, read from the database in windows of 96 rows.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class FragmentBonus extends FragmentBase {

    public static FragmentBonus newInstance() {
        return new FragmentBonus();
    }

    @Override
    public void onAttach(Context activity) {
        super.fragmentType = 5;
        orderBy = "ratings";
        orderRule = "DESC";
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        loadDBDatasTask();

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    protected void getTotalPages(String category) {
        MyDatabase myDatabase = MyDatabase.getInstance(getActivity());

        if (category.contains("S_")) {
            ArrayList<String> array = new ArrayList<String>();
            array.add(category.replace("S_", ""));
            totalCounts = myDatabase.getSearchResultCounts(array);
        } else {
            totalCounts = myDatabase.getCountsByCategory(category, true);
        }

        // Rounds up. For example, 17 rows give 17 / 8 = 2 full pages plus a remainder of 1, so 3
        // pages, while 16 rows give exactly 2.
        if (totalCounts % 8 == 0) {
            totalPages = totalCounts / 8;
        } else {
            totalPages = totalCounts / 8 + 1;
        }
    }

    @Override
    protected void getImagesFromDB() {
        //计算DB开始展示的索引号，保证分页数在96的整数倍
        DBBeginIndex = pageIndex * 8 / 96 * 96;

        MyDatabase myDatabase = MyDatabase.getInstance(getActivity());

        if (fragmentCategory.contains("S_")) {
            ArrayList<String> array = new ArrayList<String>();
            array.add(fragmentCategory.replace("S_", ""));
            myThumbsList = myDatabase.getWpssBySearch(array, orderBy, orderRule, DBBeginIndex, 96);
        } else {
            myThumbsList = myDatabase.getWpssByCategory(fragmentCategory, true, orderBy, orderRule, DBBeginIndex, 96);
        }

    }

    @Override
    public void setViewVisible(View view, boolean visible) {
        // GONE, rather than INVISIBLE, so a hidden view also gives up its space in the layout.
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

}
