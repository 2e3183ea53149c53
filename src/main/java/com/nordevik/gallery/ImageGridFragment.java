/*
 * Shows a paged grid of image and video thumbnails fetched through an HttpSource from the host
 * activity's IP and folder. onCreate wires the source to the inner adapter and starts the async
 * list load; the list comes back through onMediaItemListLoaded, which hides the loading indicator
 * and hands the items to the adapter. Once the grid is laid out, a layout listener tells the
 * adapter how many thumbnails fit across and down. Scrolling to a fully shown, loaded last cell
 * asks for another screen of rows, tab changes swap the adapter's media-type filter, and taps are
 * passed to an optional delegate.
 */
package com.nordevik.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;

import com.nordevik.conncardv.MainActivity;
import com.nordevik.conncardv.R;

import java.util.ArrayList;

/**
 * Grid of media thumbnails loaded over HTTP, with tabs to show all items, only videos or only
 * images.
 */
public class ImageGridFragment extends Fragment implements HttpSource.Delegate, AbsListView.OnScrollListener, TabHost.OnTabChangeListener {
    private static final String TAG = "ImageGridFragment";
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mImageAdapter;
    private HttpSource mHttpSource;
    
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can read mIp and mFolder from it.
     */
    private GalleryActivity mActivity;
    private BitmapCache mThumbnailCache;
    private Bitmap mLoadingBitmap;
    private View mLoadingIndicator;
    /**
     * Remembers that the list has arrived, so a view rebuilt later hides the loading indicator
     * straight away.
     */
    private boolean mLoaded = false;
    private GridView mGridView;
    private Button mSwitchToPreview;
    /**
     * Tag of the last selected tab, reapplied when onCreateView builds a new TabHost.
     */
    private String mCurrentTab;
    private TabHost mTabHost;
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        	if (mImageAdapter != null) {
        		MediaItem item = (MediaItem)mImageAdapter.getItem(position);
        		Log.d(TAG, "click " + item.getFileName());
        		// The delegate is optional; with none set, a tap is only logged.
        		if (mOnItemClickDelegate != null) {
        			mOnItemClickDelegate.onItemClick(item);
        		}
        	}
        }
    };

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageGridFragment() {}
    
    public interface OnItemClickDelegate {
    	public void onItemClick(MediaItem item);
    }
    
    OnItemClickDelegate mOnItemClickDelegate ;
    public void setOnItemClickDelegate(OnItemClickDelegate d) {
    	mOnItemClickDelegate = d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (GalleryActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo);//placeholder shown while thumbnails load.
        
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        
        // The thumbnail cache is shared with the activity; HttpSource reads and fills it.
        mThumbnailCache = BitmapCache.findOrCreateCache(getActivity());
        
        mHttpSource = new HttpSource(mActivity.mIp);
        mImageAdapter = new ImageAdapter(getActivity());
        mImageAdapter.setDataSource(new ArrayList<MediaItem>());
        mHttpSource.setLoadingBitmap(mLoadingBitmap);
        mHttpSource.setBitmapCache(mThumbnailCache);
        // The delegate and image size are set before the load starts, so the async result and the
        // thumbnails reach this fragment at the right size.
        mHttpSource.setMediaItemListDelegate(this);
        mHttpSource.setImageSize(mImageThumbSize, mImageThumbSize);
        
        mHttpSource.loadFileListAsync(mActivity.mFolder, 0, 9999, MediaItem.MEDIA_TYPE_IMAGE | MediaItem.MEDIA_TYPE_VIDEO);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        final View v = inflater.inflate(R.layout.gridview_fragment, container, false);
        
        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        DummyTabFactory dummpTabFactory = new DummyTabFactory(mActivity);
        mTabHost.addTab(mTabHost.newTabSpec("all").setIndicator("ALL").setContent(dummpTabFactory));
        mTabHost.addTab(mTabHost.newTabSpec("video").setIndicator("VIDEO").setContent(dummpTabFactory));
        mTabHost.addTab(mTabHost.newTabSpec("image").setIndicator("IMAGE").setContent(dummpTabFactory));
        mTabHost.setOnTabChangedListener(this);
        
        // Null on first creation, so the TabHost keeps its first tab, which is "all".
        if (mCurrentTab != null) {
        	mTabHost.setCurrentTabByTag(mCurrentTab);
        }

        mGridView = (GridView) v.findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setAdapter(mImageAdapter);
        mGridView.setOnScrollListener(this);
        
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A cell takes the thumbnail size plus spacing; for example a 720 px wide grid
				// with 100 px thumbnails and 8 px spacing gives 720 / 108 = 6 columns.
				int numCol = mGridView.getWidth()/(mImageThumbSize + mImageThumbSpacing);
				int numRow = mGridView.getHeight()/(mImageThumbSize + mImageThumbSpacing);
				
				// Zero sizes before the first measure are skipped, and the adapter is only updated
				// when the fit changes, since this listener runs on every layout pass.
				if (numCol > 0 && numRow > 0 && (mImageAdapter.getNumColumns() != numCol || mImageAdapter.getNumRows() != numRow)) {
					mImageAdapter.setNumColumns(numCol);
					mImageAdapter.setNumRows(numRow);
					Log.d(TAG, "onCreateView - numRows/numColumns set to " + numRow + " " + numCol);
				}
			}
        	
        });
        mLoadingIndicator = v.findViewById(R.id.loading_indicator);
        if (mLoaded) {
        	mLoadingIndicator.setVisibility(View.GONE);
        } else {
        	mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        
        mSwitchToPreview = (Button)v.findViewById(R.id.toLiveviewBtn);
        mSwitchToPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, MainActivity.class);
				// The live-view activity is given the same IP as the gallery and a fixed port of
				// 80.
				intent.putExtra("ip", mActivity.mIp);
				intent.putExtra("port", 80);
				startActivity(intent);
			}
        	
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	mHttpSource.clean();
    }

    //------------------------------------------------------ HttpSource Delegate
    @Override
	public void onMediaItemListLoaded(ArrayList<MediaItem> items) {
    	Log.d(TAG, "onMediaItemListLoaded");
    	// A null list leaves the indicator showing and the adapter unchanged.
    	if (items != null) {
    		mLoaded = true;
    		mLoadingIndicator.setVisibility(View.GONE);
	    	mImageAdapter.setDataSource(items);
	    	mImageAdapter.notifyDataSetChanged();
    	}
    	
	}

	@Override
	public void onMediaItemThumbnailLoaded(MediaItem item) {
		Log.d(TAG, "onMediaItemThumbnailLoaded");
		
		// Rebuilds the visible cells, so getView runs again and loadBitmapToView can place the
		// newly loaded thumbnail.
		mGridView.invalidateViews();
	}
	
	//----------------------------------------------------------- OnScrollListener Interface.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last adapter position being on screen is not enough: the bottom row may be cut off,
		// so its bottom edge is compared with the list's visible height.
		if (view.getLastVisiblePosition() == totalItemCount - 1 && view.getChildCount() > 0
	            && view.getChildAt(view.getChildCount() - 1) != null) {
	        // Check if the last item is actually fully visible. The last child may be a partially visible row.
	        final View lastView = view.getChildAt(view.getChildCount() - 1);

	        // Bottom of the last visible item
	        final int lastItemTop = lastView.getBottom();
	        // Visible bottom edge of the list, including its bottom padding.
	        final int listViewVisibleHeight = view.getScrollY() + view.getListPaddingBottom() + view.getHeight();
	        if (lastItemTop <= listViewVisibleHeight
	                && lastView instanceof HttpSource.LoadingView) {
	        	HttpSource.LoadingView v = (HttpSource.LoadingView)lastView;
	        	// Only a cell that has finished loading triggers more rows, which stops repeated
	        	// requests while the last thumbnail is still loading.
	        	if (v.isLoaded()) {
	        		// Last item is fully visible and loaded.
		            view.post(new Runnable() {
		                @Override
		                public void run() {
		                	// Posted so the adapter change and its notifyDataSetChanged run after
		                	// the current scroll callback, not during it.
		                	mImageAdapter.loadMorePages(1);
		                }
		            });
	        	}
	        }
	    } 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	//------------------------------------------------------------- Tab Event
	
	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals("video")) {
			mImageAdapter.setFilter(ImageAdapter.FILTER_VIDEO);
		} else if (tabId.equals("image")) {
			mImageAdapter.setFilter(ImageAdapter.FILTER_IMAGE);
		} else {
			// Any tag other than "video" or "image" falls back to showing everything.
			mImageAdapter.setFilter(ImageAdapter.FILTER_ALL);
		}
		
		mCurrentTab = tabId;
		
		// Setting the adapter again makes the grid rebuild from the top for the new filter.
		mGridView.setAdapter(mImageAdapter);
	}
	
	/**
	 * Each tab gets an empty zero-size view as content, since the one grid below the tabs shows
	 * every tab's items.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		  private final Context mContext;

		  public DummyTabFactory(Context context) {
		    mContext = context;
		  }

		  public View createTabContent(String tag) {
		    View v = new View(mContext);
		    v.setMinimumWidth(0);
		    v.setMinimumHeight(0);
		    return v;
		  }
	}
	
    /**
     * The adapter that backs the GridView. Items are filtered by media type and, by default,
     * shown newest first.
     */
    class ImageAdapter extends BaseAdapter  {
    	/**
    	 * The full list as given, including items of unknown type; the two lists below hold only
    	 * images and only videos.
    	 */
    	private ArrayList<MediaItem> mList;
    	private ArrayList<MediaItem> mVideoList;
    	private ArrayList<MediaItem> mImageList;
    	private Context mCtx;
    	private boolean mLimit = false;
    	/**
    	 * Number of cells reported to the grid; zero means not yet sized, and getCount then seeds
    	 * it.
    	 */
    	private int mLimitedCount = 0;
    	private int mNumRows = 0;
    	private int mNumColumns = 0;
    	private int mOrder = ORDER_REVERSE;
    	private int mFilter = FILTER_ALL;
    	private Bitmap mVideoIcon;
    	public static final int ORDER_NORMAL = 1;
    	public static final int ORDER_REVERSE = 2;
    	public static final int FILTER_ALL = 1;
    	public static final int FILTER_VIDEO = 2;
    	public static final int FILTER_IMAGE = 3;
        public ImageAdapter(Context context) {
        	mCtx = context;
        	mVideoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.videooverlay);
        	mVideoList = new ArrayList<MediaItem>();
        	mImageList = new ArrayList<MediaItem>();
        }

        /**
         * Keeps the caller's list itself and rebuilds the two type lists from it; unknown types
         * appear only under FILTER_ALL.
         */
        public void setDataSource(ArrayList<MediaItem> list) {
        	mVideoList.clear();
        	mImageList.clear();
        	mList = list;
        	for (MediaItem item : mList) {
        		if (item.getType() == MediaItem.MEDIA_TYPE_IMAGE) {
        			mImageList.add(item);
        		} else if (item.getType() == MediaItem.MEDIA_TYPE_VIDEO) {
        			mVideoList.add(item);
        		}
        	}
        }
        
        public void setOrder(int order) {
        	mOrder = order;
        	notifyDataSetChanged();
        }
        
        /**
         * One page is one screen of rows, as measured by the layout listener.
         */
        public void loadMorePages(int pages) {
        	loadMoreRows(pages * mNumRows);
        }
        
        /**
         * The new count is rounded up to a whole row and then capped at the filtered total. For
         * example, 10 items with 4 columns plus 2 rows gives 18, rounded to 20. With no columns
         * set yet (a grid too small for one thumbnail) nothing is added.
         */
        public void loadMoreRows(int rows) {
        	int oldCount = mLimitedCount;
			int total = computeCount(mFilter);
        	mLimitedCount += rows * mNumColumns;
        	// The zero check stops the modulo from dividing by zero before the layout listener has
        	// set a column count.
        	if (mNumColumns != 0 && mLimitedCount % mNumColumns != 0) {
        		mLimitedCount += mNumColumns - mLimitedCount % mNumColumns; 
        	}
        	
        	mLimitedCount = mLimitedCount > total ? total : mLimitedCount;
        	if (oldCount != mLimitedCount) {//only do update if necessary.
        		notifyDataSetChanged();
        	}
        	
        	
        }
        
        private int computeCount(int filter) {
        	ArrayList<MediaItem> list = getMediaList(filter);
        	return list == null ? 0 : list.size();
        }

        private ArrayList<MediaItem> getMediaList(int filter) {
        	// Any filter other than image or video returns the full list.
        	return filter == FILTER_IMAGE ? mImageList : ( filter == FILTER_VIDEO ? mVideoList : mList);
        }

        @Override
        public int getCount() {
        	// The first count with a known grid size is two screens; for example 9 rows of 6
        	// columns gives 2 * 9 * 6 = 108.
        	if (mLimitedCount == 0 && mNumRows != 0 && mNumColumns != 0) {//start with two screens' worth of items.
        		mLimitedCount = 2 * mNumRows * mNumColumns;
        	}
        	
        	int total = computeCount(mFilter);
        	// With mLimit set, the count is capped at the filtered total; otherwise the whole
        	// filtered list is reported and mLimitedCount follows it.
        	if (mLimit) {
        		mLimitedCount = mLimitedCount > total ? total : mLimitedCount;
        	} else {
        		mLimitedCount = total;
        	}
        	
        	return mLimitedCount;
        }

        @Override
        public Object getItem(int position) {
        	ArrayList<MediaItem> list = getMediaList(mFilter);
        	// In reverse order, position 0 maps to the last item; with 10 items, positions 0..9
        	// read indices 9..0, and a negative result is clamped to 0.
        	if (mOrder == ORDER_REVERSE) {
        		position = list == null ? 0 : list.size() - 1 - position;
        		position = position < 0 ? 0 : position;
        	}
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the current filter and order, so it changes when either
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
        	ArrayList<MediaItem> list = getMediaList(mFilter);
        	if (list == null) {
        			return null;
        	}
        	if (mOrder == ORDER_REVERSE) {
        		position = list.size() -1 - position;
        		position = position < 0 ? 0 : position;
        	}
        	
        	MediaItem item = list.get(position);
        	
            ThumbImageView iv;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                iv = new ThumbImageView(mCtx);
                // Only new views are registered with HttpSource; recycled views were registered
                // when they were created.
                mHttpSource.addNewLoadingView(iv);
            } else { // Otherwise re-use the converted view
                iv = (ThumbImageView) convertView;
            }
            
            if (item.getType() == MediaItem.MEDIA_TYPE_VIDEO) {
            	iv.setVideoIndicator(mVideoIcon);
            } else {
            	// Recycled views can still carry a video overlay, so image cells clear it
            	// explicitly.
            	iv.setVideoIndicator(null);
            }
            mHttpSource.loadBitmapToView(item, iv);
            return iv;
        }
        
        public void setNumColumns(int n) {
        	mNumColumns = n;
        }
        
        public void setNumRows(int n) {
        	mNumRows = n;
        }
        
        public int getNumRows() {
        	return mNumRows;
        }
        
        public int getNumColumns() {
        	return mNumColumns;
        }
        
        public void setFilter(int tab) {
        	mFilter = tab;
        	// Resetting to zero makes the next getCount start again from two screens of the new
        	// filter.
        	mLimitedCount = 0;
        	
        	notifyDataSetChanged();
        }
        
    }
}
