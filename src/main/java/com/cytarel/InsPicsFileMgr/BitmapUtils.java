/*
 * Shrinks image files on disk and writes JPEG thumbnails from them. decodeSampledBitmap reads only
 * the image bounds first, gets a scale from calculateInSampleSize, and then decodes at that scale.
 * shrinkImageFile uses it to rewrite a file in place when the file is larger than 800 pixels in
 * both dimensions. Each thumbnail method decodes the source at about 240 pixels, writes that as
 * the thumbnail, and then shrinks the source.
 */
package com.cytarel.InsPicsFileMgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class BitmapUtils {
    /**
     * Steps the scale through odd values 1, 3, 5 and stops at the first one that brings either
     * dimension down to the request. Example: for 3000x2000 and 800x800, scale 1 gives 3000x2000,
     * which is over in both, so it moves to 3, which gives 1000x666; 666 fits, so it returns 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int scale = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight && width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((height / scale) > reqHeight && (width / scale) > reqWidth) {
                scale = scale + 2;
            }
        }
        return scale;
    }

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight in options.
        BitmapFactory.decodeFile(pathName, options);


        // Calculate inSampleSize

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;

        try {
            // If the field is missing, the exception is printed and decoding goes on without it.
            Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
            f.setBoolean(options, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Decode bitmap with inSampleSize set; null when no downsampling is needed
        if (options.inSampleSize == 1) {
            return null;
        } else {
            return BitmapFactory.decodeFile(pathName, options);
        }

    }

    public static void shrinkImageFile(String filePath) throws IOException {
        File file = new File(filePath);
        if(file.exists()) {
            // A null result means at least one side is already within 800, so the file is left as
            // it is.
            Bitmap bitmap = decodeSampledBitmap(filePath, 800,800);
            if (bitmap != null) {
                // The same path is deleted and rewritten as a JPEG at quality 100.
                file.delete();
                OutputStream fout = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
                fout.close();
                bitmap.recycle();
            }
        }
    }


    public static void saveThumbnail(String path, Bitmap bitmap, String bitmapFileName, int quality, float dpiRatio) throws IOException {

        String pathWithSlash=(path.lastIndexOf("/")==-1)? (path+"/"):path;

        File file = new File(pathWithSlash + bitmapFileName);

        OutputStream fout = new FileOutputStream(file);


        // The thumbnail is written under its own name, and the source is named without the first 7
        // characters, e.g. "/Resize_a.jpg" reads from path+"/_a.jpg".
        if(bitmapFileName.startsWith("/Resize")) {
            bitmapFileName=bitmapFileName.substring(7);
        }
        Bitmap scaled=decodeSampledBitmap(path+"/"+bitmapFileName,240,240);
        // Small sources give null from the sampled decode, so they are decoded at full size.
        if(scaled==null)
            scaled=BitmapFactory.decodeFile(path+"/"+bitmapFileName);

        scaled.compress(Bitmap.CompressFormat.JPEG, quality, fout);
        fout.flush();
        fout.close();
        scaled.recycle();
        // The source is shrunk only after the thumbnail has been taken from it.
        shrinkImageFile(path+"/"+bitmapFileName);
        System.gc();
    }

    public static void saveThumbnailReplacingResize(String path, Bitmap bitmap, String bitmapFileName, int quality, float dpiRatio) throws IOException {

        String pathWithSlash=(path.lastIndexOf("/")==-1)? (path+"/"):path;

        File file = new File(pathWithSlash + bitmapFileName);

        OutputStream fout = new FileOutputStream(file);


        // Removes every "Resize" anywhere in the name, e.g. "Resize_a.jpg" reads the source
        // "_a.jpg".
        if(bitmapFileName.contains("Resize")) {
            bitmapFileName=bitmapFileName.replace("Resize","");
        }
        Bitmap scaled=decodeSampledBitmap(path+"/"+bitmapFileName,240,240);
        if(scaled==null)
            scaled=BitmapFactory.decodeFile(path+"/"+bitmapFileName);

        scaled.compress(Bitmap.CompressFormat.JPEG, quality, fout);
        fout.flush();
        fout.close();
        scaled.recycle();
        shrinkImageFile(path+"/"+bitmapFileName);
    }

}
