/*
 * Builds paths under the external storage root and a fixed folder, and does file work there. It
 * copies one file over another through channels, appends lines to a CSV extract, finds or deletes
 * that extract, and saves a bitmap as a timestamped PNG that is also added to the media gallery.
 * The extract methods each rebuild the same path from the root, folder and CSV name, so changing
 * those constants moves the file for every caller. Writes only append, so a fresh export needs
 * deleteExtractFile first.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;

public class ExternalMemoryUtils {
    /**
     * Read once when the class loads, so every path below uses the storage root as it was at that
     * moment.
     */
    public static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String DB_EXTERNAL_FILE_NAME = "database";
    public static final String SHARE_CALENDAR_VIEW_PREFIX = "hbshared";
    public static final String SHARE_CALENDAR_VIEW_POSTFIX = ".png";
    public static final String FOLDER_NAME = "HabitBull";
    public static final String CSV_FILE_NAME = "HabitBullData.csv";

    /**
     * Replaces the whole content of destFile with sourceFile's bytes, creating destFile if it is
     * absent; opening a FileOutputStream without append empties any old content first.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            long count = 0;
            // transferFrom may move fewer bytes than asked, so the loop adds each result to count
            // and asks again from that offset for the rest; for example, a 10-byte source that
            // moves 6 is asked for 4 at offset 6. An empty source has size 0 and stops after one
            // call.
            long size = source.size();
            while ((count += destination.transferFrom(source, count, size - count)) < size) ;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public static boolean deleteExtractFile() {
        File extractFile = new File(EXTERNAL_ROOT + File.separator + FOLDER_NAME + File.separator + CSV_FILE_NAME);
        if(extractFile.exists()) extractFile.delete();
        // Returns true whether or not the file existed or the delete succeeded.
        return true;
    }

    public static File getExtractFile() {
        return new File(EXTERNAL_ROOT + File.separator + FOLDER_NAME + File.separator + CSV_FILE_NAME);
    }

    public static boolean writeLineToExtractFile(String dataToWrite) throws IOException {
        BufferedOutputStream buf = null;

        File folder = new File(EXTERNAL_ROOT + File.separator + FOLDER_NAME);
        if(!folder.exists()) {
            FileUtils.forceMkdir(folder);
        }

        File extractFile = new File(EXTERNAL_ROOT + File.separator + FOLDER_NAME + File.separator + CSV_FILE_NAME);

        try {
            // The true flag opens in append mode, so each call adds one line after the earlier
            // ones.
            buf = new BufferedOutputStream(new FileOutputStream(extractFile, true));
            buf.write(dataToWrite.getBytes());
            buf.write(System.getProperty("line.separator").getBytes());
            buf.flush();
            buf.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if(buf != null) buf.close();
        }
    }

    public static File saveBitmapInExternalStorage(Context context, Bitmap bmp) {

        // The millisecond timestamp keeps successive saves from overwriting each other.
        String imageFileName = SHARE_CALENDAR_VIEW_PREFIX + System.currentTimeMillis() + SHARE_CALENDAR_VIEW_POSTFIX;
        File file = new File(EXTERNAL_ROOT + File.separator + FOLDER_NAME, imageFileName);
        FileOutputStream fOut = null;

        try {
            fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, imageFileName, "HabitBull progress");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Any failure, including a missing folder, yields null instead of a file.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(fOut!=null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }

}
