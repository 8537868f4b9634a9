/*
 * Shows the favorites list newest first (by _id, descending), counting and fetching only favorite
 * rows. onActivityCreated sets myDatabase before loadDBDatasTask, because the overridden count and
 * row queries use it. When an opened image returns a set-favorite result, that item is dropped
 * from the loaded list, and the host activity finishes once the page has no items left.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FragmentFavorite extends FragmentBase {
    MyDatabase myDatabase;

    @Override
    public void onAttach(Context activity) {

        super.fragmentType = 4;
        orderBy = "_id";
        orderRule = "DESC";

        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        myDatabase = MyDatabase.getInstance(getActivity());

        loadDBDatasTask();

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    protected void getTotalPages(String category) {

        totalCounts = myDatabase.getCountsFavorite();

        // For example, 8 favorites give exactly 1 page, and 9 give 9 / 8 + 1 = 2.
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

        // Fetches a 96-row window starting at the rounded offset, so pages 0 to 11 all share
        // offset 0 and page 12 starts a new window at 96.
        myThumbsList = myDatabase.getWpssByFavorite(orderBy, orderRule, DBBeginIndex, 96);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_CODE_SET_FAVORITE result removes an item. The returned position is relative
        // to imageBeginIndex.
        if (resultCode == ActivityBase.RESULT_CODE_SET_FAVORITE && requestCode == ActivityBase.REQUEST_CODE_TO_IMAGE && data != null) {
            int p_position = data.getIntExtra("position", -1);
            int p_delete = imageBeginIndex + p_position;

            // For example, imageBeginIndex 16 and position 3 remove row 19. If that leaves
            // imageEndIndex equal to imageBeginIndex, the page is empty and the activity finishes.
            if (p_position != -1 && p_delete >= 0 && p_delete < myThumbsList.size()) {
                myThumbsList.remove(p_delete);
                imageEndIndex--;

                if (imageEndIndex == imageBeginIndex) {
                    getActivity().finish();
                } else {
                    updateViews();
                }

            }
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
