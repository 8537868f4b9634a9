/*
 * Supplies the best tab as one shared instance, created lazily under double-checked locking on a
 * volatile field. Later calls reuse that instance and call resetInitDatas on it. onAttach sets the
 * order to downloads, descending, before the base attach runs.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;

public class FragmentBest extends FragmentBase {

    private static volatile FragmentBest mInstance = null;

    public static FragmentBest newInstance() {

        if (mInstance == null) {
            synchronized (FragmentBest.class) {
                if (mInstance == null) {
                    mInstance = new FragmentBest();
                    mInstance.setMyOwnAdsIdx(1);
                }

            }
        } else {
            mInstance.resetInitDatas();
        }

        return mInstance;
    }

    @Override
    public void onAttach(Context activity) {
        super.fragmentType = 1;
        orderBy = "downloads";
        orderRule = "DESC";
        super.onAttach(activity);
    }
}
