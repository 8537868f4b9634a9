/*
 * Shows wallpaper thumbnails from a local database in a paged grid of 8 per page, read in blocks
 * of 96 rows (12 pages). Worker threads do the database and network work, write the shared paging
 * fields (pageIndex, myThumbsList, imageBeginIndex, imageEndIndex), and then post to
 * MyBaseViewHandler, which does the UI work; the grid adapter reads those same fields. Loading
 * starts only after both the activity is created and the fragment is visible, whichever comes
 * last. A fragment of type 0 also fetches a config from three servers at once, takes the first
 * answer as main server, applies it, then syncs ratings, downloads and new wallpapers before
 * reloading the grid.
 */
package beauty.anime.girls.comic.wallpapers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBase extends Fragment {
  public static  int topID = 100000;
  /**
   * Offset of the first database row in the block now held in myThumbsList; always a multiple of
   * 96.
   */
  protected int DBBeginIndex = 0;
  /**
   * Zero-based page shown in the grid; page n covers rows n*8 to n*8+7 of the whole result.
   */
  protected int pageIndex = 0;
  protected int totalCounts = 0;
  /**
   * Derived from totalCounts by getTotalPages; 0 also means not yet counted, which makes
   * loadDBDatasTask count again.
   */
  protected int totalPages = 0;
  /**
   * The shown page is myThumbsList[imageBeginIndex, imageEndIndex), end exclusive; the adapter's
   * count is the difference.
   */
  protected int imageBeginIndex = 0;
  protected int imageEndIndex = 0;
  ImageView mBtnPrev;
  ImageView mBtnNext;
  ImageView mBtnSearch;
  View mRootView;
  Context mContext;



  private boolean isFragmentShowed = false;
  private boolean isAdInit = false;
  private boolean isNeverSync = true;
  private boolean isInitDatas = false;
  /**
   * Set on the first visible hint and cleared only by resetInitDatas.
   */
  private boolean mIsVisibleToUser = false;
  /**
   * Keeps a second prev/next click from starting while one is being handled.
   */
  boolean onClicking = false;
  MyGridView mThumbsGrid;
  MyThumbsGridAdapter myThumbsGridAdapter = new MyThumbsGridAdapter();
  ArrayList<MyWP> myThumbsList = new ArrayList<>();

  /**
   * Shared by syncTagFromServers, which shows it, and the handler, which dismisses it once a
   * server request ends.
   */
  MyProgressDialog myProgressDialog;

  /**
   * Only type 0 starts the app data setup and the server config sync in onActivityCreated.
   */
  int fragmentType = 0;
  /**
   * Passed straight to the database queries; the value "Random()" makes prev/next re-query the
   * same block instead of changing page.
   */
  String orderBy = "_id";
  String orderRule = "DESC";

  /**
   * Values containing "S_" are treated as a search for the rest of the string; see
   * setFragmentCategory for "vip".
   */
  String fragmentCategory = "All";
  boolean isRatingBonus = false;
  /**
   * Created with the fragment, so by the android.os.Handler default constructor it is bound to the
   * looper of the thread that builds the fragment; worker threads post UI work through it.
   */
  MyBaseViewHandler myBaseViewHandler = new MyBaseViewHandler();



  private MyADs myADs;
  /**
   * Passed to MyADs.initADs, so it must be set before onActivityCreated to take effect.
   */
  private int myOwnAdsIdx = 0;
  int statusBarHeightDIP = 20;
  int toolbarHeightDIP = 40;
  int bottomBarDIP = 40;
  boolean needUpdateViews = false;
  
  private boolean isActivityCreated = false;
  private boolean hasSetAdapter = false;
  
  /**
   * Counts main-server switches in changeMainServer, capped at 3; resetInitDatas does not clear
   * it.
   */
  private int retryChangeMainserverTimes = 0;
  
  /**
   * Returns paging and lifecycle flags to their start values so the next visible-and-created pair
   * loads data again; category, order, myThumbsList, ad index and the server retry count are kept.
   */
  public void resetInitDatas(){
    DBBeginIndex = 0;

    pageIndex = 0;
    totalCounts = 0;
    totalPages = 0;
    imageBeginIndex = 0;
    imageEndIndex = 0;

    isFragmentShowed = false;
    isAdInit = false;
    isNeverSync = true;
    isInitDatas = false;
    mIsVisibleToUser = false;

    onClicking = false;

    isRatingBonus = false;
    
    hasSetAdapter = false;
    isActivityCreated = false;
  }
  
  /**
   * Any category containing "vip" becomes "All" with isRatingBonus set, e.g. "vip_top" loads "All"
   * with the bonus flag passed to the category queries.
   */
  public void setFragmentCategory(String fragmentCategory) {
    this.fragmentCategory = fragmentCategory;
    if (this.fragmentCategory.contains("vip")) {
      this.fragmentCategory = "All";
      isRatingBonus = true;
    }
  }
  
  /**
   * Loads only when the activity is already created; otherwise onActivityCreated does the first
   * load once it sees mIsVisibleToUser. isInitDatas makes the load happen once.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      mIsVisibleToUser = true;
      if (!isInitDatas && isActivityCreated) {
        loadDBDatasTask();
        isInitDatas = true;
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The layout must provide thumbs_grid (cast to MyGridView by the adapter) and the three
    // buttons, all routed to the shared click listener.
    View v = inflater.inflate(R.layout.cotent_fragment, container, false);
    mThumbsGrid = v.findViewById(R.id.thumbs_grid);
    mThumbsGrid.setOnItemClickListener(myThumbsOnItemClickListener);

    mBtnPrev = v.findViewById(R.id.btn_prev);
    mBtnPrev.setOnClickListener(myOnClickListener);

    mBtnNext = v.findViewById(R.id.btn_next);
    mBtnNext.setOnClickListener(myOnClickListener);

    mBtnSearch = v.findViewById(R.id.btn_search);
    mBtnSearch.setOnClickListener(myOnClickListener);

    // Kept so onActivityCreated can hand the root view to MyADs.
    mRootView = v;
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    isActivityCreated = true;
    
    // isAdInit stops a second MyADs from being built if onActivityCreated runs again on the same
    // fragment object; setIsAdInit(true) beforehand skips ads, leaving myADs null.
    if (!isAdInit) {
      isAdInit = true;
      myADs = new MyADs(getActivity(), mRootView);
      myADs.initViews();
      myADs.initADs(myOwnAdsIdx);
    }

    // The cast requires the host activity to be an ActivityBase.
    if (fragmentType == 0) {
      MyDatas.getInstance(getActivity()).initApplication();
      ((ActivityBase) getActivity()).getScreenInfo();
      syncTagFromServers();
    }
    
    // Second half of the load-once handshake begun in setUserVisibleHint.
    if (!isInitDatas && mIsVisibleToUser) {
      loadDBDatasTask();
      isInitDatas = true;
    }
  }

  @Override
  public void onDestroy() {
    // myADs is null when ads were never built here.
    if (myADs != null) {
      myADs.destroyADs();
    }
    super.onDestroy();
  }

  public void setIsAdInit(boolean isAdInit) {
    this.isAdInit = isAdInit;
  }

  public void setIsFragmentShowed(boolean isFragmentShowed) {
    this.isFragmentShowed = isFragmentShowed;
  }

  public void setMyOwnAdsIdx(int idx) {
    this.myOwnAdsIdx = idx;
  }

  /**
   * Runs count, block read and range calculation in order on one new thread, so the range is
   * computed from the freshly read list; only the final grid update is posted to the handler. The
   * paging fields are written from this thread and read on the UI thread afterwards.
   */
  public void loadDBDatasTask() {
    new Thread() {
      @Override
      public void run() {
        super.run();
        Looper.prepare();

        if(totalPages <= 0){
          getTotalPages(fragmentCategory);
        }
        getImagesFromDB();
        getDisplayImagesBeginAndEnd();
        myBaseViewHandler.setMsgUpdateViews();

        // loop() runs what was posted to this thread's own looper, then returns, so the thread ends.
        Looper.myLooper().quitSafely();
        Looper.loop();
      }
    }.start();
  }
  
  /**
   * Clearing totalPages forces a fresh count; paging restarts at page 0.
   */
  protected void reloadCategory(){
    DBBeginIndex = 0;
    pageIndex = 0;
    totalCounts = 0;
    totalPages = 0;
    imageBeginIndex = 0;
    imageEndIndex = 0;
    
    loadDBDatasTask();
  }
  
  /**
   * Same as reloadCategory but stays on the current page, used after a server switch.
   */
  protected void reloadCategoryKeepPageIdx(){
    DBBeginIndex = 0;
    totalCounts = 0;
    totalPages = 0;
    imageBeginIndex = 0;
    imageEndIndex = 0;
  
    loadDBDatasTask();
  }

  // a page shows 8 thumbnails
  protected void getTotalPages(String category) {
    // Any category containing "S_" is searched as one keyword with every "S_" removed, e.g.
    // "S_cat" searches "cat".
    MyDatabase myDatabase = MyDatabase.getInstance(getActivity());
    if(category.contains("S_")){
      ArrayList<String> keywordsArray = new ArrayList<>();
      keywordsArray.add(category.replace("S_", ""));
      totalCounts = myDatabase.getSearchResultCounts(keywordsArray);
    }else {
      totalCounts = myDatabase.getCountsByCategory(category, isRatingBonus);
    }
    // Ceiling division by 8: 20 rows give 2 + 1 = 3 pages, 16 rows give 2, 0 rows give 0.
    if (totalCounts % 8 == 0) {
      totalPages = totalCounts / 8;
    } else {
      totalPages = totalCounts / 8 + 1;
    }
  }

  // thumbnails are read from the database in blocks of 96 (12 pages)
  protected void getImagesFromDB() {
    MyDatabase myDatabase = MyDatabase.getInstance(getActivity());

    // Rounds the current page's first row down to a block start: page 13 gives 104, 104 / 96 = 1,
    // so rows from 96 are read.
    DBBeginIndex = (pageIndex * 8) / 96 * 96;
    if(fragmentCategory.contains("S_")){
      ArrayList<String> keywordsArray = new ArrayList<>();
      keywordsArray.add(fragmentCategory.replace("S_", ""));
      // Replaces myThumbsList with a new list of at most 96 rows rather than adding to it.
      myThumbsList = myDatabase.getWpssBySearch(keywordsArray, orderBy, orderRule, DBBeginIndex, 96);
    }else {
      myThumbsList = myDatabase.getWpssByCategory(fragmentCategory, isRatingBonus, orderBy, orderRule,
          DBBeginIndex, 96);
    }
  }

  /**
   * Range of the current page inside the loaded block; if the list is null the old range is kept.
   */
  protected void getDisplayImagesBeginAndEnd() {
    if (myThumbsList != null) {
      // Page 13: 104 % 96 = 8, so the page starts at index 8 and ends at 16, or at the list size
      // if the block has fewer rows, e.g. 10.
      imageBeginIndex = (pageIndex * 8) % 96;
      int size = myThumbsList.size();
      imageEndIndex = imageBeginIndex + 8;
      if (imageEndIndex >= size) {
        imageEndIndex = size;
      }
    }
  }

  /**
   * Must run on the UI thread; the first call attaches the adapter to the grid and later calls
   * only refresh it.
   */
  protected void updateViews() {
    if (myThumbsGridAdapter != null) {
      if (hasSetAdapter) {
        myThumbsGridAdapter.notifyDataSetChanged();
      } else {
        hasSetAdapter = true;
        mThumbsGrid.setAdapter(myThumbsGridAdapter);
      }
    }
  }

  public void setViewVisible(View v, boolean b) {
    // Acts only while the global category contains "18"; otherwise the view's visibility is left
    // as it is.
    if (MyDatas.global_current_category.contains("18")) {
      if (b) {
        v.setVisibility(View.VISIBLE);
      } else {
        v.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The ad is hidden right away and shown again by a delayed message. This only happens when ads
   * are enabled, loaded and the Admob banner is showing.
   */
  private void hideAndShowAds() {
    if (Config.is_ad != 0
        && myADs != null
        && myADs.getmIsAdSuccess()
        && myADs.getmShowingAD() == MyADs.mShowingADAdmob) {
      myADs.hiddenADLayout();
      myBaseViewHandler.setMsgShowAdLayout();
    }
  }
  
  /**
   * Reached through MSG_UPDATE_ADAPTER after the config or new rows arrive, and always goes back
   * to page 0.
   */
  public void updateViewAfterSyncTags(){
    reloadCategory();
  }

  /**
   * Runs wholly on the UI thread, so onClicking is set and cleared within one call. Page 0 is a
   * no-op.
   */
  protected void onBtnPrevClicked() {
    if (onClicking) {
      return;
    }


    if (!"Random()".equals(orderBy)) {
      int tempPageIndex = pageIndex;
      if (tempPageIndex > 0) {
        onClicking = true;

        pageIndex = tempPageIndex - 1;
        hideAndShowAds();

        // leaving the first page of a block means the previous block must be loaded
        if ((tempPageIndex * 8) % 96 == 0) {
          // Example: going from page 12 (row 96, 96 % 96 = 0) to page 11 reads the block starting
          // at row 0.
          getImagesFromDB();
        }
        getDisplayImagesBeginAndEnd();
        updateViews();

        onClicking = false;
      }
    } else {
      // With random order the page stays the same and the range from the last calculation is
      // reused over a freshly queried block.
      hideAndShowAds();
      getImagesFromDB();
      updateViews();
      onClicking = false;
    }
  }

  /**
   * Moves forward only while a later page exists, e.g. with 3 pages page 2 is the last and the
   * click does nothing.
   */
  protected void onBtnNextClicked() {
    if (onClicking) {
      return;
    }

    if (!"Random()".equals(orderBy)) {
      int tempPageIndex = pageIndex;
      if (tempPageIndex < (totalPages - 1)) {
        onClicking = true;

        tempPageIndex++;
        pageIndex = tempPageIndex;
        hideAndShowAds();

        // Compares orderBy by reference with the "downloads" and "ratings" literals. On a match,
        // when the new page is the last of its block (pageIndex 11: 12 * 8 = 96) a remote refresh
        // starts from row pageIndex * 8 = 88.
        if ((orderBy == "downloads") || (orderBy == "ratings")){
          if(((pageIndex + 1) * 8) % 96 == 0) {
            syncRemoteUpdateLoacalTask(fragmentCategory);
          }
        }
        // Page 11 to 12 crosses into the block starting at row 96, so it is read before the range
        // is set.
        if ((tempPageIndex * 8) % 96 == 0) {
          getImagesFromDB();
        }
        getDisplayImagesBeginAndEnd();
        updateViews();

        onClicking = false;
      }
    } else {
      hideAndShowAds();
      getImagesFromDB();
      updateViews();
      onClicking = false;
    }
  }

  AdapterView.OnItemClickListener myThumbsOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // position is relative to the current page; it goes to ActivityImage and comes back in
      // onActivityResult, where imageBeginIndex is added back.
      MyWP myWP = (MyWP) parent.getItemAtPosition(position);
      Intent i = new Intent(getActivity(), ActivityImage.class);
      i.putExtra("filename", myWP.filename);
      i.putExtra("position", position);
      i.putExtra("favorite", myWP.favorite);

      startActivityForResult(i, ActivityBase.REQUEST_CODE_TO_IMAGE);
    }

  };

  View.OnClickListener myOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_next:
          onBtnNextClicked();
          break;
        case R.id.btn_prev:
          onBtnPrevClicked();
          break;
        case R.id.btn_search:
          // The search dialog passes the trimmed text directly to ActivitySearch; text of one
          // character or less shows a toast instead.
          final EditText et = new EditText(getActivity());
          new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.search_title))
              .setView(et)
              .setPositiveButton(
                  getString(R.string.dialog_ok_button),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      String keywordsStr = et.getText().toString();
                      if (keywordsStr != null) {
                        keywordsStr = keywordsStr.trim();
                        if (keywordsStr.length() > 1) {
                          Intent searchIntent = new Intent(getActivity(), ActivitySearch.class);
                          searchIntent.putExtra("keywords", keywordsStr);
                          startActivity(searchIntent);
                        } else {
                          try {
                            Toast
                                .makeText(getActivity(),
                                    getString(R.string.search_input_incorrect),
                                    Toast.LENGTH_LONG).show();
                          } catch (Exception e) {
                            e.printStackTrace();
                          }
                        }
                      }
                    }
                  })
              .setNegativeButton(getString(R.string.dialog_cancel_button),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  })
              .show();
          break;
      }
    }
  };

  /**
   * Splits on spaces or commas and drops pieces of one character or less, e.g. "cat, dog" splits
   * to "cat", "", "dog" and keeps "cat" and "dog". The count query runs on the worker thread; the
   * result, a jump to the search screen or a toast, is posted to the handler.
   */
  public void searchTask(final View backView, final String keywords) {
    new Thread() {
      final ArrayList<String> keywordsArray = new ArrayList<>();
      int resultCounts = 0;

      @Override
      public void run() {
        super.run();
        Looper.prepare();
        if (keywords != null) {
          splitKeywordsToArray(keywords);

          resultCounts = MyDatabase.getInstance(getActivity()).getSearchResultCounts(keywordsArray);
          if (resultCounts > 0) {
            myBaseViewHandler.setMsgGotoSearchResult(backView, keywordsArray, resultCounts);
          } else {
            myBaseViewHandler.setMsgShowToast(getString(R.string.search_no_result));
          }
        }

        Looper.myLooper().quitSafely();
        Looper.loop();
      }
      
      private void splitKeywordsToArray(String keywords) {
        if(keywords != null){
          String[] keywordsChips = keywords.split(" |,");
          if (keywordsChips != null && keywordsChips.length > 0) {
            for (int i = 0; i < keywordsChips.length; i++) {
              String temp = keywordsChips[i];
              if (temp != null && temp.length() > 1) {
                keywordsArray.add(temp);
              }
            }
          }
        }
      }
    }.start();
  }

  protected void gotoSearchResultActivity(View backView, ArrayList<String> keywordsArray,
      int resultCounts) {
    // The search screen scales up from the centre of backView; the keyword list and count travel
    // under keys read from string resources.
    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(backView,
        backView.getWidth() / 2, backView.getHeight() / 2, 0, 0);
    Intent i = new Intent(getActivity(), ActivitySearch.class);
    Bundle b = new Bundle();
    b.putStringArrayList(getString(R.string.search_keywords_array), keywordsArray);
    b.putInt(getString(R.string.search_result_counts), resultCounts);
    i.putExtras(b);
    ActivityCompat.startActivity(getActivity(), i, options.toBundle());
  }

  // refreshes ratings and downloads of the next block from the main server
  public void syncRemoteUpdateLoacalTask(final String category) {
    // The start row is pageIndex * 8 as read when the thread runs, and the query also carries
    // Config.is_bonus and Config.is_pic. On a "success" of "1" each returned entry updates local
    // ratings and downloads matched by filename; any exception, such as a missing key, stops the
    // loop and is only logged.
    new Thread() {
      @Override
      public void run() {
        super.run();
        Looper.prepare();
        try {
          int startIndex = pageIndex * 8;
          String url;
          if (orderBy == "downloads") {
            url = "db_sync_downloads_remote.php?startIndex=" + startIndex + "&category=" + category
                + "&icheckStart=" + Config.is_bonus + "&icheckEnd=" + Config.is_pic;
          } else {
            url = "db_sync_ratings_remote.php?startIndex=" + startIndex + "&category=" + category
                + "&icheckStart=" + Config.is_bonus + "&icheckEnd=" + Config.is_pic;
          }
          String result = new ActivityBase().connectRDB(getActivity(), url, MyDatas.mainServerID);
          if (result != null && new JSONObject(result).getString("success").equals("1")) {
            MyDatabase myDatabase = MyDatabase.getInstance(getActivity());
            JSONArray wps = new JSONObject(result).getJSONArray("wps");
            for (int i = 0; i < wps.length(); i++) {
              JSONObject wpJson = wps.getJSONObject(i);
              MyWP myWP = new MyWP();
              myWP.filename = wpJson.getString("filename");
              myWP.ratings = wpJson.getString("ratings");
              myWP.downloads = wpJson.getString("downloads");
              myDatabase.updateAwpsRatingsAndDownloads(myWP);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
      }
    }.start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results from the image activity that report RESULT_CODE_SET_FAVORITE update the
    // favorite flag.
    if (resultCode == ActivityBase.RESULT_CODE_SET_FAVORITE && requestCode == ActivityBase.REQUEST_CODE_TO_IMAGE && data != null) {
      int position = data.getIntExtra("position", -1);
      String favorite = data.getStringExtra("favorite");
      if (position != -1) {
        int pos = imageBeginIndex + position;
        // Only the in-memory item is changed; the position must map inside both the current page
        // range and the list.
        if (pos >= 0 && pos < imageEndIndex && pos < myThumbsList.size()) {
          MyWP myWP = myThumbsList.get(pos);
          if (myWP != null) {
            myWP.favorite = favorite;
          }
        }
      }
    }
  }

  // fetches the remote config, retrying a few times on failure
  public String getTag(ActivityBase activityBase, int retryTimes, int serverId) {
    // Blocks the calling thread. Starting from 0, a null result or an exception retries until
    // retryTimes passes 3, so at most 5 requests (retryTimes 0 to 4) are made before null is
    // returned.
    try {
      String result = activityBase.connectRDB(activityBase, "config_alpha.json", serverId);
      if (result != null) {
        return result;
      }
      if (retryTimes > 3) {
        return null;
      }
      retryTimes++;
      return getTag(activityBase, retryTimes, serverId);
    } catch (Exception e) {
      e.printStackTrace();
      if (retryTimes <= 3) {
        retryTimes++;
        return getTag(activityBase, retryTimes, serverId);
      }
      return null;
    }
  }

  /**
   * Runs on the executor thread of the winning server. Keys are read in order, so a missing or
   * mistyped key throws, leaving the Config fields after it unchanged; the catch lets the steps
   * after the try run either way.
   */
  public void initFromTag(ActivityBase activityBase, String tag) {
    try {
      JSONObject json = new JSONObject(tag);
      Config.ok = json.getInt("ok");
      Config.sv_idx = json.getInt("sv_idx");
      Config.is_rating = json.getInt("is_rating");
      Config.update_ver = json.getInt("update_ver");
      Config.update_pkg = json.getString("update_pkg");
      Config.update_msg = json.getString("update_msg");
      Config.is_category = json.getInt("is_category");
      Config.is_pic = json.getInt("is_pic");
      Config.is_ad = json.getInt("is_ad");
      Config.is_bonus = json.getInt("is_bonus");
      Config.bn_order = json.getInt("bn_order");
      Config.is_bn_hint = json.getInt("is_bn_hint");
      Config.is_bn_my = json.getInt("is_bn_my");
      Config.is_bn_fb = json.getInt("is_bn_fb");
      Config.is_bn_admob = json.getInt("is_bn_admob");
      Config.is_bn_amazon = json.getInt("is_bn_amazon");
      Config.bn_my = json.getString("bn_my");
      JSONArray myAds = json.getJSONArray("MyADs");
      // The own-ads list is rebuilt from the config, not merged.
      if (MyADs.myOwnADS != null) {
        MyADs.myOwnADS.clear();
      }
      for (int i = 0; i < myAds.length(); i++) {
        JSONObject adJson = myAds.getJSONObject(i);
        MyOwnAD myOwnAD = new MyOwnAD();
        myOwnAD.pkg = adJson.getString("myadpkg");
        myOwnAD.title = adJson.getString("myadtitle");
        myOwnAD.content = adJson.getString("myadcontent");
        MyADs.myOwnADS.add(myOwnAD);
      }
      Config.bn_fb = json.getString("bn_fb");
      // Ad ids in the config replace the MyADs defaults only when they are not empty.
      if (!"".equals(Config.bn_fb)) {
        MyADs.FB_BANNER_AD = Config.bn_fb;
      }
      Config.bn_admob_appid = json.getString("bn_admob_appid");
      if (!"".equals(Config.bn_admob_appid)) {
        MyADs.ADMOB_APP_ID = Config.bn_admob_appid;
      }
      Config.bn_admob = json.getString("bn_admob");
      if (!"".equals(Config.bn_admob)) {
        MyADs.ADMOB_BANNER_ID = Config.bn_admob;
      }
      Config.bn_amazon = json.getString("bn_amazon");
      if (!"".equals(Config.bn_amazon)) {
        MyADs.AMAZON_ID = Config.bn_amazon;
      }
      Config.full_order = json.getInt("full_order");
      Config.is_full_fb = json.getInt("is_full_fb");
      Config.is_full_cb = json.getInt("is_full_cb");
      Config.is_full_amazon = json.getInt("is_full_amazon");
      Config.is_full_unity = json.getInt("is_full_unity");
      Config.full_fb = json.getString("full_fb");
      if (!"".equals(Config.full_fb)) {
        MyADs.FB_FULL_AD = Config.full_fb;
      }
      Config.full_cb_id = json.getString("full_cb_id");
      Config.full_cb_sig = json.getString("full_cb_sig");
      Config.full_unity = json.getString("full_unity");
      if (!"".equals(Config.full_unity)) {
        MyADs.UNITY_FULL_AD_ID = Config.full_unity;
      }
      Config.time_full = json.getInt("time_full");
      Config.time_bn_amazon = json.getInt("time_bn_amazon");
      Config.is_bn_line = json.getInt("is_bn_line");
      Config.is_test_servers = json.getInt("is_test_servers");
      Debug.v("Config ok:" + Config.ok + ",NeedTest:" + Config.is_test_servers);
      MyDatas.getInstance(activityBase.getApplicationContext()).setNeed4Check(activityBase);
      int versionCode = activityBase.getPackageManager()
          .getPackageInfo(activityBase.getPackageName(), 0).versionCode;
      // Shows the update prompt when the configured version is equal to or above the installed
      // versionCode.
      if (Config.update_ver >= versionCode) {
        myBaseViewHandler.setMsgShowUpdateDialog();
      }
      myBaseViewHandler.setMsgUpdateAdapter(myThumbsGridAdapter);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs whether or not parsing succeeded: full-screen ads are set up on the handler's thread,
    // then ratings and new wallpapers are synced from the main server.
    myBaseViewHandler.setMsgInitFullAdUnity();
    syncRemoteUpdateLoacalTask(fragmentCategory);
    syncRemoteNewTask(activityBase, false);
  }

  // asks all servers in random order; the first one that answers becomes the main server
  public void syncTagFromServers() {
    final ActivityBase activity = (ActivityBase) getActivity();
    if (activity != null) {
      // Each call clears mServers and rebuilds it from the servers that answer this time.
      MyDatas.inTestServerMode = true;
      MyDatas.mServers.clear();
      if (myProgressDialog == null || !myProgressDialog.isShowing()) {
        myProgressDialog = new MyProgressDialog(activity, R.style.CustomDialog);
        myProgressDialog.show();
      }
      ArrayList<Integer> serverIds = new ArrayList<>(Arrays.asList(0, 1, 2));
      Collections.shuffle(serverIds);
      Iterator<Integer> iterator = serverIds.iterator();
      while (iterator.hasNext()) {
        final int serverId = iterator.next();
        // One single-thread executor per server id, so the three requests run in parallel; each
        // finished request posts a dismiss for the progress dialog.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(() -> {
          String tag = getTag(activity, 0, serverId);
          myBaseViewHandler.setMsgDismissProgressdialog(myProgressDialog);
          if (tag != null) {
            MyDatas.mServers.add(serverId);
            // The lock makes exactly one thread see configResult as null, set the main server and
            // run initFromTag; later answers only join mServers. If configResult is already set,
            // none of them runs initFromTag.
            synchronized (MyDatas.class) {
              if (MyDatas.configResult == null) {
                MyDatas.configResult = tag;
                MyDatas.mainServerID = serverId;
                initFromTag(activity, MyDatas.configResult);
              }
            }
          }
        });
        // The executor's thread ends once this request is done.
        executor.shutdown();
      }
    }
  }

  // downloads wallpapers newer than the local top id
  public void syncRemoteNewTask(final ActivityBase activityBase, final boolean isBonus) {
    // Bonus rows are asked for with icheck from -2 to -1, others with 0 to 2, and only ids above
    // the local top id; each returned row is added with addWps. Any exception stops the rest of
    // the rows and is only logged.
    new Thread() {
      @Override
      public void run() {
        super.run();
        try {
          MyDatabase myDatabase = MyDatabase.getInstance(activityBase);
          int localTopID = myDatabase.getTopID(isBonus);
          int icheckStart;
          int icheckEnd;
          if (isBonus) {
            icheckStart = -2;
            icheckEnd = -1;
          } else {
            icheckStart = 0;
            icheckEnd = 2;
          }
          String url = "db_sync_new_remote.php?whereStr=_id&whereValue=" + localTopID + "&icheckStart="
              + icheckStart + "&icheckEnd=" + icheckEnd;
          String result = activityBase.connectRDB(activityBase, url, MyDatas.mainServerID);
          if (result != null && new JSONObject(result).getString("success").equals("1")) {
            JSONArray wps = new JSONObject(result).getJSONArray("wps");
            for (int i = 0; i < wps.length(); i++) {
              JSONObject wpJson = wps.getJSONObject(i);
              MyWP myWP = new MyWP();
              myWP._id = wpJson.getInt("_id");
              myWP.filename = wpJson.getString("filename");
              myWP.title = wpJson.getString("title");
              myWP.downloads = wpJson.getString("downloads");
              myWP.ratings = wpJson.getString("ratings");
              myWP.category = wpJson.getString("category");
              myWP.icheck = wpJson.getString("icheck");
              myDatabase.addWps(myWP);
            }
            // The grid reloads once the new rows are in the database.
            if (wps.length() > 0) {
              myBaseViewHandler.setMsgUpdateAdapter(myThumbsGridAdapter);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Payloads are stored in fields before an empty message is sent, so if two messages of one kind
   * queue up, both use the last stored values.
   */
  protected class MyBaseViewHandler extends Handler {

    protected static final int MSG_UPDATE_VIEWS = 1;
    protected static final int MSG_GOTO_SEARCH_RESULT = 2;
    protected static final int MSG_SHOW_TOAST = 3;
    protected static final int MSG_DISMISS_PROGRESSDIALOG = 4;
    protected static final int MSG_UPDATE_ADAPTER = 5;
    protected static final int MSG_SHOW_UPDATE_DIALOG = 6;
    protected static final int MSG_SHOW_AD_LAYOUT = 7;
    protected static final int MSG_INIT_FULL_AD_UNITY = 8;


    View mSearchView;
    ArrayList<String> mKeywords;
    int mResultCounts;
    String mToastMsg;
    MyProgressDialog mMyProgressDialog;
    BaseAdapter mAdapter;


    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_UPDATE_VIEWS:
          updateViews();
          break;

        case MSG_GOTO_SEARCH_RESULT:
          gotoSearchResultActivity(mSearchView, mKeywords, mResultCounts);
          break;

        case MSG_DISMISS_PROGRESSDIALOG:
          try {
            if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
              mMyProgressDialog.dismiss();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

        case MSG_SHOW_TOAST:
          try {
            Toast.makeText(getActivity(), mToastMsg, Toast.LENGTH_LONG).show();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

        // mAdapter is only checked for null; the reload always goes back to page 0 through
        // updateViewAfterSyncTags.
        case MSG_UPDATE_ADAPTER:
          if (mAdapter != null) {
            updateViewAfterSyncTags();
          }
          break;

        case MSG_SHOW_UPDATE_DIALOG:
          new AlertDialog.Builder(getActivity())
              .setTitle("Notice")
              .setMessage(Config.update_msg)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  String pkg = Config.update_pkg;
                  // A package name that is empty or only spaces falls back to this app's own
                  // package.
                  if(pkg != null && pkg.replaceAll(" ", "").equals("")){
                    pkg = getActivity().getPackageName();
                  }
                  try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ pkg)));

                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }})
              .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .show();
          break;

        case MSG_SHOW_AD_LAYOUT:
          // Uses the fragment's banner MyADs; only reached when hideAndShowAds found it non-null.
          myADs.showADLayout();
          break;

        case MSG_INIT_FULL_AD_UNITY:
          // This local myADs hides the field: a separate MyADs is built here only for full-screen
          // ads.
          MyADs myADs = new MyADs(getActivity());
          myADs.initAllFullADs();
          break;

      }
    }

    public void setMsgUpdateViews() {
      this.sendEmptyMessage(MyBaseViewHandler.MSG_UPDATE_VIEWS);
    }

    public void setMsgGotoSearchResult(View backView, ArrayList<String> keywords,
        int resultCounts) {
      mKeywords = keywords;
      mResultCounts = resultCounts;
      mSearchView = backView;
      this.sendEmptyMessage(MyBaseViewHandler.MSG_GOTO_SEARCH_RESULT);
    }

    public void setMsgShowToast(String msg) {
      mToastMsg = msg;
      this.sendEmptyMessage(MyBaseViewHandler.MSG_SHOW_TOAST);
    }

    public void setMsgDismissProgressdialog(MyProgressDialog progressDialog) {
      mMyProgressDialog = progressDialog;
      this.sendEmptyMessage(MyBaseViewHandler.MSG_DISMISS_PROGRESSDIALOG);
    }

    public void setMsgUpdateAdapter(BaseAdapter adapter) {
      mAdapter = adapter;
      this.sendEmptyMessage(MyBaseViewHandler.MSG_UPDATE_ADAPTER);
    }
    
    public void setMsgShowUpdateDialog() {
      this.sendEmptyMessage(MyBaseViewHandler.MSG_SHOW_UPDATE_DIALOG);
    }

    public void setMsgShowAdLayout() {
      // Math.random() is in [0, 1), so the ad layout returns after 500 up to just under 3500 ms.
      this.sendEmptyMessageDelayed(MyBaseViewHandler.MSG_SHOW_AD_LAYOUT, (int) (Math.random() * 3000 + 500));
    }

    public void setMsgInitFullAdUnity() {
      this.sendEmptyMessage(MyBaseViewHandler.MSG_INIT_FULL_AD_UNITY);
    }

  }

  protected class MyThumbsGridAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // A full page gives 8; the second page of a 10-row block gives 10 - 8 = 2.
      return imageEndIndex - imageBeginIndex;
    }

    @Override
    public Object getItem(int position) {

      // Adds the page offset, e.g. position 3 on page 13 is list index 11; anything outside the
      // page range or the list gives null.
      int pos = position + imageBeginIndex;
      if (pos >= 0 && pos < imageEndIndex && pos < myThumbsList.size()) {
        return myThumbsList.get(pos);
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses rows through the ViewHolder tag and sizes each thumbnail from ActivityBase's pixel
     * sizes. The image is requested only when the grid's isOnMeasure flag is true, as filename
     * plus ".jpg" from the main server. If inflating throws, holder stays null and no image is
     * loaded.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        try {
          convertView = LayoutInflater.from(getActivity())
              .inflate(R.layout.adapter_thumbs_grid, parent, false);
          holder = new ViewHolder();
          holder.thumbView = convertView.findViewById(R.id.thumb);
          ViewGroup.LayoutParams para = holder.thumbView.getLayoutParams();
          para.width = ActivityBase.thumbWidthPIX;
          para.height = ActivityBase.thumbHeightPIX;
          holder.thumbView.setLayoutParams(para);
          convertView.setTag(holder);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      if (holder != null) {
        if (((MyGridView)parent).isOnMeasure) {
          MyWP myWP = (MyWP) getItem(position);
          if (myWP != null) {
            String iurl = myWP.filename + ".jpg";
            new ActivityBase().connectImageThumb(FragmentBase.this, holder.thumbView, iurl, MyDatas.mainServerID);
          }
        }
      }
      return convertView;
    }

    protected class ViewHolder {
      ThumbDraweeView thumbView;
    }
  }







  /**
   * Consumes the one-shot needChangeMainServer flag and switches at most 3 times in total. The
   * index steps round-robin through mServers: with mServers [2, 0] and serverIDx 1, (1 + 1) % 2 =
   * 0 selects server 2. The page reloads even when mServers is empty.
   */
  public void changeMainServer(){
    if(MyDatas.needChangeMainServer){
      MyDatas.needChangeMainServer = false;
      if(retryChangeMainserverTimes < 3) {
        retryChangeMainserverTimes++;
        if(MyDatas.mServers != null && MyDatas.mServers.size() > 0) {
          MyDatas.serverIDx++;
          MyDatas.serverIDx = MyDatas.serverIDx % MyDatas.mServers.size();
          MyDatas.mainServerID = MyDatas.mServers.get(MyDatas.serverIDx);
        }
        reloadCategoryKeepPageIdx();
      }
    }
  }

  /**
   * Does nothing here; being protected and non-final, it can be overridden.
   */
  protected void initViews() {

  }

}
