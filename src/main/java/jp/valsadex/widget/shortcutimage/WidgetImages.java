/*
 * Turns a picked image into a widget bitmap and keeps it per widget id as a private PNG file.
 * showWidgetImage drives the path: decodeSampledBitmap reads the URI, moving to a coarser sample
 * size after each out-of-memory failure and rotating by the angle getRotation finds, then
 * createWidgetBitmap scales and centers the result on a new ARGB bitmap. That bitmap is shown in
 * the ImageView and written to the file named by getFileName. loadThumbnail reads that file back
 * and deleteImage removes it, so both need the same id that was used for the save.
 */
package jp.valsadex.widget.shortcutimage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WidgetImages {
	static Paint sharedPaint = new Paint();
	private static int currentId = 0;

	/**
	 * Stores the id in a static field shared by every caller of the class.
	 */
	public static void setCurrentId( int appWidgetId ) {
		currentId = appWidgetId;
	}
    /**
     * Reads back the PNG saved by showWidgetImage for this id. Returns null when no file exists
     * yet or it does not decode; only a read error shows a toast.
     */
    public static Bitmap loadThumbnail( Context context, int appWidgetId ) {
    	AppUtils.debugLog( "build", "id:" + appWidgetId );
    	String fileName = getFileName( appWidgetId );
    	Bitmap ret = null;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Decodes at full resolution with pixels; the stored file already holds the sized image,
    	// so no sampling is applied.
    	options.inJustDecodeBounds = false;
		try {
			InputStream is = context.openFileInput( fileName );
			ret = BitmapFactory.decodeStream( is, null, options );
			if ( ret != null ) {
				AppUtils.debugLog( "build loaded thumbnail image:" + appWidgetId,  String.format( "(%d,%d)", ret.getWidth(), ret.getHeight() ) );
			}

			is.close();
    	} catch ( FileNotFoundException fnfe ) {
    		if ( AppUtils.isDebugEnabled() ) {
    			fnfe.printStackTrace();
    		}
		} catch ( IOException ioe ) {
    		if ( AppUtils.isDebugEnabled() ) {
				ioe.printStackTrace();
			}
			Toast.makeText( context,
					R.string.message_failed_read_image, Toast.LENGTH_SHORT ).show();
		}
		return ret;
    }
    private static Bitmap createWidgetBitmap(
    		Context context, int appWidgetId,
    		Uri imageUri, boolean antiAlias, boolean keepOrg, int length ) {
    	Bitmap ret = null;
    	try {
    		
			// Height cap for the fitted image: for length 100 this is 120.
			int gap = (int) ( 1.2f * length );
		    Bitmap bitmap = decodeSampledBitmap( context, imageUri );
		    if ( bitmap == null ) {
				Toast.makeText( context,
						R.string.message_failed_read_image, Toast.LENGTH_SHORT ).show();
		    	return null;
		    }
			while ( bitmap.getHeight() == -1 ) {
				Thread.sleep( 100 );
			}
			
			int stdSrcWidth = bitmap.getWidth();
			int stdSrcHeight = bitmap.getHeight();
			// dst size
			int dstWidth = stdSrcWidth;
			int dstHeight = stdSrcHeight;

			// With keepOrg the output keeps the decoded size, which may already be reduced by
			// sampling or swapped by rotation.
			if ( !keepOrg ) {
				// fit to the given width, limiting the height to 1.2 times of it
				float srcWidth = stdSrcWidth;
				float srcHeight = stdSrcHeight;
				float resizeWidth = 0.0f;
				float resizeHeight = 0.0f;
				float scaleFactor = length / srcWidth;
				resizeWidth = srcWidth * scaleFactor;
				resizeHeight = srcHeight * scaleFactor;
				// Example with length 100 and a 400x600 source: scale 0.25 gives 100x150, which is
				// over the cap of 120, so the scale becomes 120/600 = 0.2 and the result is
				// 80x120.
				if ( resizeHeight > gap ) {
					scaleFactor = gap / srcHeight;
					resizeWidth = srcWidth * scaleFactor;
					resizeHeight = srcHeight * scaleFactor;
				}
				dstWidth = (int) resizeWidth;
				dstHeight = (int) resizeHeight;
			}
			AppUtils.debugLog( "createWidgetBitmap resized:" + appWidgetId,
					String.format( "(%d,%d) -> (%d,%d)",
					bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight ) );
			// create Bitmap & scale
			ret = Bitmap.createBitmap( dstWidth, dstHeight, Bitmap.Config.ARGB_8888 );
		    Canvas canvas = new Canvas( ret );
		    Paint paint = new Paint();
		    paint.setAntiAlias( antiAlias );
		    paint.setFilterBitmap( antiAlias );

			Rect src = new Rect();
			Rect dst = new Rect();
			src.set( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
			dst.set( 0, 0, ret.getWidth(), ret.getHeight() );
			
			// Fits the source inside the new bitmap while keeping its aspect ratio; when the
			// target sizes came from the steps above the ratios already match, so the fitted
			// rectangle fills ret except for float truncation.
			float srcWidth = bitmap.getWidth();
			float srcHeight = bitmap.getHeight();
			float resizeWidth = ret.getWidth();
			float resizeHeight = ret.getHeight();

			float scaleFactor = resizeWidth / srcWidth;

			float actualWidth = srcWidth * scaleFactor;
			float actualHeight = srcHeight * scaleFactor;
			
			if ( actualHeight > resizeHeight ) {
				scaleFactor = resizeHeight / srcHeight;
				actualWidth = srcWidth * scaleFactor;
				actualHeight = srcHeight * scaleFactor;
			}
			// center the scaled image
			dst.set( (int) ( ( resizeWidth - actualWidth ) / 2 ),
					(int) ( ( resizeHeight - actualHeight ) / 2 ),
					(int) ( actualWidth + ( ( resizeWidth - actualWidth ) / 2 ) ),
					(int) ( actualHeight + ( ( resizeHeight - actualHeight ) / 2 ) ) );
		    canvas.drawBitmap( bitmap, src, dst, paint );
		    
    		// The decoded source is no longer needed once drawn; only ret goes back to the caller.
    		bitmap.recycle();
			
    	} catch ( InterruptedException ie ) {
			ie.printStackTrace();
		    Toast.makeText( context,
				R.string.message_failed_read_image, Toast.LENGTH_SHORT ).show();
		}
    	return ret;
    }
    private static Bitmap decodeSampledBitmap( Context context, Uri srcUri ) {
		// An empty URI string yields null, which createWidgetBitmap reports with a toast.
		if ( 0 == srcUri.toString().length() ) {
			return null;
		}
	    //対象のイメージを読み込む
    	Bitmap bitmap = null;
	    int sampleSize = 1;
    	// Tries sample sizes 1 to 4, where size n decodes about 1/n of the width and height; the
    	// loop repeats only while no bitmap was produced, which happens after an out-of-memory
    	// error.
    	while ( sampleSize < 5 && bitmap == null ) {
    		Bitmap decoded = null;
    		InputStream is = null;
    		try {
			    //inSampleSizeを設定
	    		BitmapFactory.Options options = new BitmapFactory.Options();
			    // Bounds-only pass: decodeStream returns null here and only fills outWidth and
			    // outHeight, which are logged below.
			    options.inJustDecodeBounds = true;
			    is = context.getContentResolver().openInputStream( srcUri );
			    bitmap = BitmapFactory.decodeStream( is, null, options );
			    is.close();
			    // The size is raised before decoding, so the log prints sampleSize - 1 for the one
			    // actually used.
			    options.inSampleSize = sampleSize;
			    sampleSize++;
			    options.inJustDecodeBounds = false;
			    is = context.getContentResolver().openInputStream( srcUri );
	    		decoded = BitmapFactory.decodeStream( is, null, options );
			    is.close();
			    // The angle comes from the media store or from EXIF; 0 keeps the decoded bitmap as
			    // it is.
			    float degree = getRotation( context, srcUri );
			    if ( degree != 0f ) {
				    android.graphics.Matrix matrix = new android.graphics.Matrix();
					matrix.postRotate( degree );
					Bitmap rotated = Bitmap.createBitmap( decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, false );
		    		decoded.recycle();
		    		bitmap = rotated;
			    } else {
			    	bitmap = decoded;
			    }
			    AppUtils.debugLog( "createWidgetBitmap",
			    		String.format( "inSampleSize : %d (%d x %d) - (%d, %d)",
			    		sampleSize - 1, bitmap.getWidth(), bitmap.getHeight(), options.outWidth, options.outHeight ) );
		    } catch ( FileNotFoundException fnfe ) {
	    		if ( AppUtils.isDebugEnabled() ) {
	    			fnfe.printStackTrace();
	    		}
	    		return null;
		    } catch ( OutOfMemoryError ofme ) {
		    	// keep the unrotated image when only the rotation ran out of memory
		    	if ( bitmap == null ) {
		    		bitmap = decoded;
		    	}
		    	// Closes the stream that the failed step left open before the next attempt.
		    	if ( is != null ) {
		    		try {
		    			is.close();
		    		} catch ( IOException ioe ) {
		    		}
		    	}
	    		if ( AppUtils.isDebugEnabled() ) {
	    			ofme.printStackTrace();
	    		}
		    } catch ( Exception e ) {
	    		if ( AppUtils.isDebugEnabled() ) {
	    			e.printStackTrace();
	    		}
	    		return null;
		    }
    	}
    	return bitmap;
    }

    /**
     * ウィジェットにイメージを表示する
     * @param context
     * @param imageUri
     * @param appWidgetId
     * @param view
     * @param antiAlias
     * @param keepOrg
     * @param length
     */
    public static void showWidgetImage(
    		Context context,
    		Uri imageUri,
    		int appWidgetId,
    		ImageView view,
    		boolean antiAlias,
    		boolean keepOrg,
    		int length ) {
    	String fileName = getFileName( appWidgetId );
		Bitmap targetBm = WidgetImages.createWidgetBitmap(
				context,
				appWidgetId, imageUri, antiAlias, keepOrg, length );
		if ( targetBm != null ) {
			// The view gets the bitmap before the save, so it is shown even if writing the file
			// fails.
			view.setImageBitmap( targetBm );
			FileOutputStream out;
			try {
				// One private file per widget id, replaced on each save; loadThumbnail reads the
				// same name back.
				out = context.openFileOutput( fileName, Context.MODE_PRIVATE );
				targetBm.compress( Bitmap.CompressFormat.PNG, 90, out );
				out.flush();
				out.close();

				ContentValues values = new ContentValues();
				Integer milliseconds = new Integer( (int) ( System.currentTimeMillis() ) );
				values.put( Media.TITLE, fileName );
				values.put( Media.DISPLAY_NAME, fileName );
				values.put( Media.MIME_TYPE, "image/png" );
				values.put( Media.DATA, fileName );
				values.put( Media.DATE_TAKEN, milliseconds );
				values.put( Media.DATE_ADDED, new Integer( ( milliseconds.intValue() / 1000 ) ) );
				values.put( Media.DATE_MODIFIED, new Integer( milliseconds.intValue() / 100 ) );
				values.put( Media.SIZE, new File( fileName ).length() );

			} catch ( OutOfMemoryError ae ) {
				ae.printStackTrace();
			} catch ( FileNotFoundException ae ) {
				ae.printStackTrace();
			} catch ( IOException ae ) {
				ae.printStackTrace();
			}
		}
    }

	private static float getRotation( Context context, Uri srcUri ) {
		float ret = 0.0f;
	    // Only content and file URIs are inspected; any other scheme yields 0.
	    if ( srcUri.getScheme().equals( "content" ) ) {
	        String[] orientationColumn = {
	        		Media.ORIENTATION };
	        Cursor cur = context.getContentResolver().query(
	        		srcUri, orientationColumn, null, null, null );
	        // With no row the angle stays 0; otherwise the column value is used directly as
	        // degrees.
	        if ( cur.moveToFirst() ) {
	            ret = cur.getInt( 0 );
	        }
	        cur.close();
	    } else if ( srcUri.getScheme().equals( "file" ) ) {
	    	try {
				ExifInterface exif = new ExifInterface( srcUri.getPath() );
				// A missing tag defaults to normal, which maps to 0 degrees like every value other
				// than 90, 180 and 270.
				int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
				float degree = 0;
				if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 ) {
					degree = 90.0f;
				} else if ( orientation == ExifInterface.ORIENTATION_ROTATE_180 ) {
					degree = 180.0f;
				} else if ( orientation == ExifInterface.ORIENTATION_ROTATE_270 ) {
					degree = 270.0f;
				} 
				ret = degree;
			} catch ( IOException ioe ) {
				AppUtils.debugLog( "getRotationImage",
						ioe.getLocalizedMessage() );
			}
	    }
		return ret;
	}
	private static String getFileName( int appWidgetId ) {
		// Pads ids to two digits: id 7 gives widget_image07.png, while id 123 gives
		// widget_image123.png.
		return String.format( "widget_image%02d.png", appWidgetId );
	}
	public static void deleteImage( Context context, int appWidgetId ) {
		// deleteFile returns false when no file existed; the result is only logged.
		boolean ret = context.deleteFile( getFileName( appWidgetId ) );
		AppUtils.debugLog( "deleteWidgetImage",
				"ret:" + ret );
	}
}
