/*
 * Packs a list of files into one zip archive. compressFiles stores the inputs in static fields and
 * then calls zipFiles, which reads those fields. zipFiles therefore depends on them being set
 * first, and every call shares them.
 */
package com.cytarel.InsPicsFileMgr;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper {

    private static String[] filePaths;
    private static String zipPath;


    public static void zipFiles() {
        try {
            Log.i("Taylor","準備Zip()：");
            Log.i("Taylor","準備ZipPath："+zipPath);
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            // One 2 KB buffer is reused for copying every file.
            byte[] buffer = new byte[2*1024];

            for(int i=0;i<filePaths.length;i++){
                Log.v("Compress", "Adding: " + filePaths[i]);

                FileInputStream fis = new FileInputStream(filePaths[i]);
                BufferedInputStream bis = new BufferedInputStream(fis, buffer.length);
                // The entry name is the text after the last "/", e.g. "/sdcard/x/a.jpg" becomes
                // "a.jpg". Two inputs with the same name make putNextEntry throw, which ends in
                // the catch below.
                String entryName=filePaths[i].substring(filePaths[i].lastIndexOf("/")+1);
                zos.putNextEntry(new ZipEntry(entryName));
                int count;
                while((count = bis.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, count);
                }
                bis.close();
            }

            //close zip out stream
            zos.close();

        } catch(Exception e) {
            // Any failure is printed and leaves no archive, not a truncated one; callers get no
            // result and no exception, and their upload finds no zip.
            e.printStackTrace();
            new File(zipPath).delete();
        }

    }

    /**
     * Runs synchronously on the caller's thread.
     */
    public static void compressFiles(String[] files, String zipPathAndName) {
        filePaths=files;
        zipPath=zipPathAndName;
        Log.i("Taylor","準備CompressZip()：");

        zipFiles();
    }
}
