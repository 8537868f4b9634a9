/*
 * Runs a keyword search taken from the "keywords" intent extra and shows matching wallpapers by
 * _id, descending. searchTask runs on a background thread: it splits the text into terms, counts
 * matches, and only when there are matches it resets paging, computes pages, loads up to 96 rows
 * and posts the view update. The overridden getTotalPages ignores its argument and uses the
 * totalCounts that the count query has just set. A set-favorite result from an opened image
 * removes that item from the loaded list.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class FragmentSearch extends FragmentBase {

    MyDatabase myDatabase;
    String mKeywords;
    ArrayList<String> keywordsArray = new ArrayList<String>();

    @Override
    public void onAttach(Context activity) {
        super.fragmentType = 3;
        orderBy = "_id";
        orderRule = "DESC";

        // Set before super.onAttach, like the ordering fields, so these values are already in
        // place when the base attach runs.
        toolbarHeightDIP = 50;
        bottomBarDIP = 0;

        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        myDatabase = MyDatabase.getInstance(getActivity());
        Intent intent = getActivity().getIntent();


        if (intent != null) {
            mKeywords = intent.getStringExtra("keywords");
            // The search starts before super.onActivityCreated. With no intent, nothing is
            // searched.
            searchTask(mKeywords);
        }

        super.onActivityCreated(savedInstanceState);
    }


    public void searchTask(String keywords) {
        mKeywords = keywords;

        new Thread() {
            @Override
            public void run() {
                super.run();
                Looper.prepare();

                if (mKeywords != null) {

                    // The regex splits on each single space or comma, so "red, sky a" gives "red",
                    // "", "sky" and "a". Terms of one character or fewer are dropped, leaving
                    // "red" and "sky".
                    String[] splited = mKeywords.split(" |,");
                    if (splited != null && splited.length > 0) {
                        for (int i = 0; i < splited.length; i++) {
                            if (splited[i] != null && splited[i].length() > 1) {
                                keywordsArray.add(splited[i]);
                            }

                        }
                    }

                    totalCounts = myDatabase.getSearchResultCounts(keywordsArray);

                    // With zero matches nothing loads and no update is posted, so the view keeps
                    // whatever it showed before.
                    if (totalCounts > 0) {
                        // The chained assignment zeroes all four indexes so the results start from
                        // the first page.
                        DBBeginIndex = pageIndex = imageBeginIndex = imageEndIndex = 0;
                        getTotalPages(fragmentCategory);

                        getImagesFromDB();

                        getDisplayImagesBeginAndEnd();

                        myBaseViewHandler.setMsgUpdateViews();
                    }


                }


                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }


    @Override
    protected void getTotalPages(String category) {

        // For example, 9 matches give 9 % 8 = 1, so 9 / 8 + 1 = 2 pages.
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

        // All terms in keywordsArray go to one query for a 96-row window. Pages 0 to 11 map to
        // offset 0, and page 12 maps to 96.
        myThumbsList = myDatabase.getWpssBySearch(keywordsArray, orderBy, orderRule, DBBeginIndex, 96);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_CODE_SET_FAVORITE result removes an item, at imageBeginIndex plus the
        // returned position. The activity closes once no shown items remain on the page.
        if (resultCode == ActivityBase.RESULT_CODE_SET_FAVORITE && requestCode == ActivityBase.REQUEST_CODE_TO_IMAGE && data != null) {
            int p_position = data.getIntExtra("position", -1);
            int p_delete = imageBeginIndex + p_position;

            if (p_position != -1 && p_delete >= 0 && p_delete < myThumbsList.size()) {
                myThumbsList.remove(p_delete);
                imageEndIndex--;

                // For example, imageBeginIndex 8 and imageEndIndex 9 with position 0 remove row 8.
                // The end becomes 8, equal to the begin, so the activity finishes.
                if (imageEndIndex == imageBeginIndex) {
                    getActivity().finish();
                } else {
                    updateViews();
                }

            }
        }
    }

}
