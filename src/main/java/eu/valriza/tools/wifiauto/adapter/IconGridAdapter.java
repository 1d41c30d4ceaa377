/*
 * Fills a grid with icon-and-label cells for StatusItem entries, decoding icon bitmaps off the UI
 * thread and reporting taps to a handler. getView reuses cells through ViewHolder and tags the
 * image and label with the item's position. When the item has no icon and icons are enabled, it
 * queues loadIcon on a one-thread executor. That worker decodes a downsampled bitmap through
 * decodeWithRetry, caches it on the item and posts it to an IconHandler, which drops it if the
 * cell now shows another position. TouchListener plays press animations and turns a short, still
 * touch into message 1.
 */
package eu.valriza.tools.wifiauto.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.R;
import eu.valriza.tools.wifiauto.model.IconEntry;
import eu.valriza.tools.wifiauto.model.StatusItem;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class IconGridAdapter extends BaseAdapter {

	private Handler handler = null;
	
	private Context context;
	
	private ArrayList<StatusItem> items;
	
	private int layoutId;
	
	private LayoutInflater inflater;
	
	private Resources res;
	
	private ThreadPoolExecutor executor;

	/**
	 * Time of the latest ACTION_DOWN, shared by every TouchListener this adapter creates.
	 */
	private long downTime;
	
	/**
	 * When true, getView shows only icons already cached on items and starts no loads.
	 */
	public boolean iconsDisabled = false;
	
	PointF downPoint = new PointF();
	
	/**
	 * Longest press, in milliseconds, that still counts as a click.
	 */
	private final int clickTimeout = 400;
	
	/**
	 * Largest movement, in pixels on each axis, that still counts as a click.
	 */
	private final int clickSlop = 10;
	
	/**
	 * Only message type 1 carries the item; for other types obj is null.
	 */
	private void sendMessage(int msgType, int param, int param2, StatusItem item) {
		Message message = handler.obtainMessage();
    	message.what = msgType;
    	message.arg1 = param;
    	message.arg2 = param2;
    	message.obj = (msgType==1)?item:null;
    	handler.sendMessage(message);
	}	
	
	public IconGridAdapter(Context context, int layoutId, ArrayList<StatusItem> items, Handler handler) {
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
		res = context.getResources();
		this.handler = handler;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One worker thread, so icons decode one at a time in the order they were requested.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	}

	// Sets the loaded bitmap only if the view still shows the same position
	public static class IconHandler extends Handler {

		private int position = -1;
		
		private ImageView view = null;
		
		/**
		 * Created in loadIcon, which getView calls on the UI thread, so handleMessage runs on that
		 * thread and may touch the view.
		 */
		public IconHandler(int iconsPosition, ImageView iconsView) {
			position = iconsPosition;
			view = iconsView;
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// getView rewrites this tag whenever the cell is reused, so a mismatch means the
				// bitmap belongs to an item the cell no longer shows.
				int tagPosition = ((Integer)view.getTag()).intValue();
				if (tagPosition != position)
					return;
				if (msg.obj!=null) {
					Bitmap bitmap = (Bitmap)msg.obj;
        			view.setImageBitmap(bitmap);
				}
			} catch (Exception e) {				
			}
		}
		
	}
	
	/**
	 * Doubles the divisor while both half-dimensions divided by it stay above the target. Example:
	 * a 400x400 image for 48x48 gives halves of 200, and 200/1, 200/2 and 200/4 (50) are all above
	 * 48, so the result is 8 and the decode is 50x50.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > requiredHeight || width > requiredWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > requiredHeight && (halfWidth / inSampleSize) > requiredWidth)
	            inSampleSize *= 2;
	    }
	    
	    return inSampleSize;
	}
	
	public Bitmap decodeScaledBitmap(Resources res, int resource, int reqWidth, int reqHeight, boolean scaleBitmap) {
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass only reads the image size into options without allocating pixels; the
	    // second decodes at the computed inSampleSize.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resource, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    Bitmap bitmap = BitmapFactory.decodeResource(res, resource, options);
	    // With scaleBitmap the result is stretched to exactly reqWidth x reqHeight.
	    if (bitmap!=null && scaleBitmap) 
	    	bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
	    return bitmap;
	}
	
	// Retries decoding with a larger divisor after running out of memory
	public IconEntry decodeWithRetry(Resources res, int resource, int initSize, int reqWidth, int reqHeight, String taskName) {
		// Starts with resourceId 1 and no bitmap; on success resourceId holds the divisor that
		// worked. It makes up to four attempts, and after the nth OutOfMemoryError the divisor
		// becomes initSize*2*n; with initSize 1 the divisors tried are 1, 2, 4 and 6, so a 48 px
		// target drops to 24, 12 and 8.
		IconEntry iconEntry = new IconEntry(1,null);
		int retry = 4;
		int mult = initSize;
		int multIdx = 0;
		boolean recycle = false;
		while (retry>0) {
			try {
				if (iconEntry.bitmap==null)
					iconEntry.bitmap = decodeScaledBitmap(res, resource, reqWidth/mult, reqHeight/mult, false);
				retry = 0;
				iconEntry.resourceId = mult;
			} catch (OutOfMemoryError e) {
				retry--;
				multIdx++;
				mult = initSize*2*multIdx;
				recycle = true;
			} catch (Exception e) {				
			}
			// Recycles and clears any bitmap the entry holds, so the next attempt starts from
			// nothing.
			if (recycle) {
				try {
					if (iconEntry.bitmap!=null) {
						iconEntry.bitmap.recycle();
						iconEntry.bitmap = null;
					}
				} catch (Exception e) {					
				}
				recycle = false;
			}
		}
		
		return iconEntry;
	}
	
	/**
	 * Decoding and caching run on the executor thread; only the Message sent to iconHandler
	 * reaches the view.
	 */
	public void loadIcon(int position, ImageView iconsView, StatusItem item) {
		Handler iconHandler = new IconHandler(position, iconsView);
		
		Runnable runnable = new Runnable() {
		
			@Override
			public void run() {
				Bitmap bitmapObtained = null;
				try {
					try {
						int reqWidth = res.getDimensionPixelSize(R.dimen.bitmap_density_small_width);
						int reqHeight = res.getDimensionPixelSize(R.dimen.bitmap_density_small_height);
						DisplayMetrics metrics = res.getDisplayMetrics();
						// Divides by the density: 96 px at density 2.0 gives 48, at 0.75 gives 128.
						reqWidth = (int)(reqWidth/metrics.density);
						reqHeight = (int)(reqHeight/metrics.density);
						bitmapObtained = decodeWithRetry(res,item.iconId,1,reqWidth,reqHeight,"").bitmap;
						// Caching the drawable on the item stops getView from requesting it again,
						// so only a decoded bitmap is cached.
						if (bitmapObtained!=null)
							item.icon = new BitmapDrawable(res,bitmapObtained);
					} catch (OutOfMemoryError o) {
						
					} catch (Exception e) {
						
					}
					// Nothing is posted when decoding failed, so the cell keeps the drawable it
					// already shows.
					if (bitmapObtained!=null) {
						Message msg = new Message();
						msg.obj = bitmapObtained;
						iconHandler.sendMessage(msg);
					}
				} catch (Exception e) {
				}
			}
		};
		executor.execute(runnable);	
	}	
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	// Treats a short touch without movement as a click
	public class TouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			try {
				long deltaTime = 0;
				int dx = 0;
				int dy = 0;
				// Coordinates are relative to the touched view.
				PointF upPoint = new PointF(motionEvent.getX(),motionEvent.getY());
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downTime = TimeUtils.getNowMillis();
					downPoint.set(upPoint);
					Animation animDown = AnimationUtils.loadAnimation(context, R.anim.anim_item_grid_down);
					if (view!=null) {
						try {
							view.clearAnimation();
						} catch (Exception e) {
						}
					}
					view.startAnimation(animDown);
					break;
				case MotionEvent.ACTION_UP:
					deltaTime = TimeUtils.getNowMillis() - downTime;
					dx = (int)Math.abs(upPoint.x-downPoint.x);
					dy = (int)Math.abs(upPoint.y-downPoint.y);
					if (view!=null) {
						try {
							view.clearAnimation();
						} catch (Exception e) {
						}
					}	
					// Example: lifting after 150 ms with 4 px of drift sends message 1, while 450
					// ms, or 12 px on either axis, does not. The position comes from the tag that
					// getView set.
					if (deltaTime<clickTimeout && dx<clickSlop && dy<clickSlop) {
						view.performClick();
						int position = ((Integer)view.getTag()).intValue();
						StatusItem item = items.get(position);
						sendMessage(1, position, 0, item);
					}	
					break;					
				case MotionEvent.ACTION_CANCEL:
					if (view!=null) {
						view.clearAnimation();
					}
					break;
				}
			} catch (Exception e) {
			}
			// Returns false, so this listener never consumes the event.
			return false;
		}		
	}
	
	@Override
	public View getView(int index, View viewOut, ViewGroup parent) {
		// A null view, or one without a ViewHolder tag, gets a freshly inflated cell; tags and the
		// touch listener are set again on every call, so a reused cell points at the current
		// index.
		View view = null;
		try {
			ViewHolder holder = null;
			view = viewOut;
			if (viewOut!=null)
				holder = (ViewHolder)viewOut.getTag();
			StatusItem item = items.get(index);
			if (holder==null) {
				view = inflater.inflate(layoutId, null);
				ImageView icon = (ImageView)view.findViewById(R.id.i_igv_iv_imageview);
				icon.setTag(Integer.valueOf(index));
				TextView label = (TextView)view.findViewById(R.id.i_igv_tv_name);
				label.setTag(Integer.valueOf(index));
				holder = new ViewHolder(icon, label, Boolean.FALSE, item);
				view.setTag(holder);
			}
			// The cached icon is shown at once (null while it loads); loadIcon sets it on the cell
			// later through IconHandler.
			if (item.icon==null && !iconsDisabled) {
				try {
					loadIcon(index, holder.icon, item);
				} catch (OutOfMemoryError | Exception e) {
				}
			}
			holder.icon.setTag(Integer.valueOf(index));
			holder.icon.setImageDrawable(item.icon);
			holder.icon.setOnTouchListener(new TouchListener());
			holder.label.setTag(Integer.valueOf(index));
			holder.label.setText(context.getResources().getString(item.labelId));				
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	public class ViewHolder {
		public ImageView icon;
		public TextView label;
		/**
		 * Holds the item the cell was first built for; getView reads the item for the current
		 * index instead.
		 */
		public StatusItem item;
		
		public ViewHolder(ImageView ico, TextView txt, Boolean dark, StatusItem item) {
			this.icon = ico;
			this.label = txt;
			this.item = item;
		}
	}

	
}
