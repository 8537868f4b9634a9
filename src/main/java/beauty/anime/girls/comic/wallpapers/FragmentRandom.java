/*
 * Supplies the random tab as one shared instance, ordered by SQLite's Random(). Each load fetches
 * exactly 8 rows on a fresh background thread instead of paging through a 96-row window. Next and
 * Previous both just run a new load, so each press shows a fresh random batch. The shown range
 * always begins at 0 and ends at no more than the rows returned.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.os.Looper;

public class FragmentRandom extends FragmentBase {

    private static volatile FragmentRandom mInstance = null;

    public static FragmentRandom newInstance() {

        if (mInstance == null) {
            synchronized (FragmentRandom.class) {
                if (mInstance == null) {
                    mInstance = new FragmentRandom();
                    mInstance.setMyOwnAdsIdx(2);
                }
            }
        } else {
            mInstance.resetInitDatas();
        }

        return mInstance;
    }

    @Override
    public void onAttach(Context activity) {
        super.fragmentType = 2;
        orderBy = "Random()";
        orderRule = "DESC";
        super.onAttach(activity);
    }

    @Override
    public void loadDBDatasTask() {
        // Each call starts a new thread. Looper.prepare lets it create Handlers, and Looper.loop
        // runs what was posted to them, then returns once the looper is quit, so the thread ends.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Looper.prepare();

                // The order matters: rows are fetched first, then the shown range is computed from
                // them, then the update message is posted through myBaseViewHandler from this
                // thread.
                getImagesFromDB();

                getDisplayImagesBeginAndEnd();

                myBaseViewHandler.setMsgUpdateViews();

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    @Override
    protected void getImagesFromDB() {
        // DBBeginIndex is not changed here. isRatingBonus is passed where the bonus fragment
        // passes true.
        myThumbsList = MyDatabase.getInstance(getActivity()).getWpssByCategory(fragmentCategory, isRatingBonus, orderBy, orderRule, DBBeginIndex, 8);

    }

    @Override
    protected void getDisplayImagesBeginAndEnd() {
        if (myThumbsList != null) {
            imageBeginIndex = 0;

            int totalDBImages = myThumbsList.size();
            // For example, if only 5 rows come back, the end of 8 is cut to 5 and items 0 to 4 are
            // shown.
            imageEndIndex = 8;

            if (imageEndIndex >= totalDBImages) {
                imageEndIndex = totalDBImages;
            }
        }
    }

    @Override
    protected void onBtnNextClicked() {

        loadDBDatasTask();

    }

    @Override
    protected void onBtnPrevClicked() {

        loadDBDatasTask();

    }

}
