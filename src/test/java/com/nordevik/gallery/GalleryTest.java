/*
 * Exercises GalleryActivity, DetailedImageActivity and the grid's ImageAdapter under Robolectric
 * against the camera and the files in FOLDER. gallery() opens the folder and returns once all five
 * files are listed. The helpers read the grid through its adapter: names() turns the items into
 * file names, position() finds a name among them, and thumb() renders a cell until its thumbnail
 * is cached. The tests cover listing order, tab filters, thumbnail requests, taps that show a full
 * picture or offer a video choice, activity recreation, and screens that close when given no
 * folder or no usable URI.
 */
package com.nordevik.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.nordevik.CameraTestBase;
import com.nordevik.conncardv.MainActivity;
import com.nordevik.conncardv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends CameraTestBase {
    /**
     * The latest recording and the latest picture by the timestamps in their names. The video must
     * appear first in the grid.
     */
    static final String NEW_VIDEO = "MOVI_20261215082000.MP4", NEW_IMAGE = "IMG_20261215081500.JPG";

    private GalleryActivity gallery() throws InterruptedException {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("ip", IP).putExtra("folder", FOLDER)).setup().get();
        // Five is every file the tests expect in FOLDER: three videos and two pictures, as the tab
        // counts below confirm.
        await(() -> grid(activity).getAdapter().getCount() == 5);
        return activity;
    }

    private static GridView grid(GalleryActivity activity) {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((MediaItem) grid.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    private static Bitmap bitmap(ImageView view) {
        // Gives null when the view has no drawable or a drawable that is not a bitmap. The tests
        // read null as "no picture shown".
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The grid's view of the file once its thumbnail is in the cache. */
    private static ThumbImageView thumb(GridView grid, String name) throws InterruptedException {
        ThumbImageView[] view = new ThumbImageView[1];
        // The cell is rendered afresh on each poll because the cache fills in the background. The
        // one-element array carries the last view out of the lambda, which can only capture
        // effectively final locals.
        await(() -> (view[0] = (ThumbImageView) grid.getAdapter().getView(position(grid, name), null, grid)).isLoaded());
        return view[0];
    }

    /**
     * Builds a fresh name list on every call, so the position always follows the tab filter
     * currently applied.
     */
    private static int position(GridView grid, String name) {
        return names(grid).indexOf(name);
    }

    @Test
    public void gridListsFilesWithThumbnailsTabsAndLiveViewButton() throws Exception {
        GalleryActivity activity = gallery();
        GridView grid = grid(activity);
        assertEquals(NEW_VIDEO, names(grid).get(0));
        ThumbImageView video = thumb(grid, NEW_VIDEO);
        ThumbImageView image = thumb(grid, NEW_IMAGE);
        // A picture's thumbnail is fetched with ?thumb=1 rather than as the full file.
        assertTrue(camera.requests.contains("GET /DCIM/" + FOLDER + "/" + NEW_IMAGE + "?thumb=1"));
        // Child 1 holds a bitmap for the video and none for the picture. Child 0 holds the
        // picture's thumbnail, which must be 160 pixels wide.
        assertNotNull(bitmap((ImageView) video.getChildAt(1)));
        assertNull(bitmap((ImageView) image.getChildAt(1)));
        assertEquals(160, bitmap((ImageView) image.getChildAt(0)).getWidth());

        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("video");
        // The tabs filter the same adapter: 3 videos, 2 pictures, and 5 under "all".
        assertEquals(3, grid.getAdapter().getCount());
        tabs.setCurrentTabByTag("image");
        assertEquals(2, grid.getAdapter().getCount());
        tabs.setCurrentTabByTag("all");
        assertEquals(5, grid.getAdapter().getCount());

        // The live-view button must pass the camera address on to MainActivity.
        activity.findViewById(R.id.toLiveviewBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IP, intent.getStringExtra("ip"));
    }

    @Test
    public void recreatedScreensKeepOneWorkingFragment() throws Exception {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("ip", IP).putExtra("folder", FOLDER)).setup();
        // recreate() rebuilds the activity as a configuration change would. The grid must still
        // fill and answer taps afterwards.
        c.recreate();
        GridView grid = grid(c.get());
        await(() -> grid.getAdapter().getCount() == 5);
        // Position 0 holds the latest video, so the tap opens the quality dialog.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityController<DetailedImageActivity> d = Robolectric.buildActivity(DetailedImageActivity.class,
                new Intent().putExtra("uri", "http://" + IP + "/DCIM/" + FOLDER + "/" + NEW_IMAGE)).setup();
        d.recreate();
        idle();
        // The content view must hold exactly one child after recreation. This shows that no second
        // fragment was stacked on the first.
        assertEquals(1, ((ViewGroup) d.get().findViewById(android.R.id.content)).getChildCount());
        ImageView view = (ImageView) d.get().findViewById(R.id.detailed_imageview);
        await(() -> bitmap(view) != null && bitmap(view).getWidth() == 640);
    }

    @Test
    public void gridTooSmallForAThumbnailLoadsNoMoreRows() throws Exception {
        ImageGridFragment.ImageAdapter adapter = (ImageGridFragment.ImageAdapter) grid(gallery()).getAdapter();
        adapter.setNumColumns(0); // as a grid lower than one thumbnail leaves it
        // With zero columns, loading another page must add nothing and must not fail, leaving the
        // five files already listed.
        adapter.loadMorePages(1);
        assertEquals(5, adapter.getCount());
    }

    @Test
    public void galleryWithoutFolderCloses() {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("ip", IP)).setup().get();
        // With no "folder" extra, the gallery finishes straight away.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapShowsTheFullImageOrPlaysTheChosenVideo() throws Exception {
        GalleryActivity activity = gallery();
        GridView grid = grid(activity);
        int pos = position(grid, NEW_IMAGE);
        // Tapping a picture shows the full image in the same activity. Back must remove it again,
        // so the view id can no longer be found.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        idle();
        ImageView full = (ImageView) activity.findViewById(R.id.detailed_imageview);
        await(() -> bitmap(full) != null && bitmap(full).getWidth() == 640);
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.detailed_imageview));

        pos = position(grid, NEW_VIDEO);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the video dialog reads "high". Choosing it must start MoviePlayerActivity with
        // the video's own URL as its data.
        assertEquals("high", choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice).clickOnItem(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://" + IP + "/DCIM/" + FOLDER + "/" + NEW_VIDEO, intent.getDataString());
    }

    @Test
    public void detailedImageActivityShowsItsUriOrCloses() throws Exception {
        String url = "http://" + IP + "/DCIM/" + FOLDER + "/" + NEW_IMAGE;
        DetailedImageActivity shown = Robolectric.buildActivity(DetailedImageActivity.class,
                new Intent().putExtra("uri", url)).setup().get();
        ImageView view = (ImageView) shown.findViewById(R.id.detailed_imageview);
        await(() -> bitmap(view) != null && bitmap(view).getWidth() == 640);

        // A file name the camera does not hold must lead to a toast and the broken_pic drawable
        // instead of a bitmap.
        DetailedImageActivity missing = Robolectric.buildActivity(DetailedImageActivity.class,
                new Intent().putExtra("uri", url.replace(NEW_IMAGE, "IMG_20000101000000.JPG"))).setup().get();
        ImageView broken = (ImageView) missing.findViewById(R.id.detailed_imageview);
        await(() -> "Failed to load the image".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.broken_pic, shadowOf(broken.getDrawable()).getCreatedFromResId());

        // A screen started with no "uri" extra, or with a value that is not a URL, closes itself.
        assertTrue(Robolectric.buildActivity(DetailedImageActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DetailedImageActivity.class,
                new Intent().putExtra("uri", "no url")).setup().get().isFinishing());
    }
}
