/*
 * A grid thumbnail that loads its address through Fresco and treats a failed load as a sign that
 * the main server is down. It records the main server's id when the load starts and compares it
 * when the load fails. Only if no switch has happened since does it raise
 * MyDatas.needChangeMainServer and ask the fragment to change servers.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A thumbnail of the grid. When its picture fails to load, the main server is taken to be down:
 * the fragment that handed the picture moves to the next server.
 */
public class ThumbDraweeView extends SimpleDraweeView {

    public ThumbDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by connectImageThumb with the thumbnail's address on the main server. A failure
     * counts only while that server is still the main one, so one failing page moves once.
     */
    public void setThumb(final FragmentBase fragmentBase, String url) {
        // Captured before the request, because another thumbnail's failure may have switched
        // servers by the time this one fails, and a stale failure must not switch again.
        final int serverID = MyDatas.mainServerID;
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setOldController(getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        if (serverID == MyDatas.mainServerID) {
                            MyDatas.needChangeMainServer = true;
                            fragmentBase.changeMainServer();
                        }
                    }
                })
                .build());
    }
}
