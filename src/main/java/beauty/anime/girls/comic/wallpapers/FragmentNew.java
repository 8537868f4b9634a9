/*
 * Supplies the new tab as one shared instance, created lazily under double-checked locking. Later
 * calls reuse that instance and call resetInitDatas on it. onAttach orders rows by filename,
 * descending, before the base attach runs.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;

public class FragmentNew extends FragmentBase {

    private static volatile FragmentNew mInstance = null;

    public static FragmentNew newInstance() {

        if (mInstance == null) {
            synchronized (FragmentNew.class) {
                if (mInstance == null) {
                    mInstance = new FragmentNew();
                    mInstance.setMyOwnAdsIdx(0);
                }
            }
        } else {
            mInstance.resetInitDatas();
        }

        return mInstance;
    }

    @Override
    public void onAttach(Context activity) {
        super.fragmentType = 0;
        orderBy = "filename";
        orderRule = "DESC";
        super.onAttach(activity);
    }

}
