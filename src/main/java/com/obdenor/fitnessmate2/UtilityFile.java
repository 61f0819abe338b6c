/*
 * Handles the app's file work on external storage: it saves a snapshot of a view as a PNG in the
 * Pictures/Receipt folder, and it manages whichever comma-separated file initFile names under the
 * FitnessMate folder. initFile must run first, because it sets the directory, filename and file
 * fields that rescan, the readers, the writer and deleteLastLine all use. Writing is a sequence of
 * openWriteFile, any number of writeToFile calls, then closeWriteFile, all sharing the filewriter
 * field. Log records are a "start" header line followed by sample lines. readFromFile groups them
 * into DataModel objects, and deleteLastSample strips them off the end again.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UtilityFile {
    /**
     * Empty until initFile sets it together with filename, so every path built from these two
     * fields depends on that call having been made.
     */
    private String directory = "";
    private String filename = "";
    private File file;
    private File dir;
    /**
     * Opened in append mode by openWriteFile and shared by writeToFile and closeWriteFile; null
     * until the first open.
     */
    private FileWriter filewriter;

    public String getFileName() {
        return filename;
    }

    /**
     * Rebuilds the path from the directory and filename fields and broadcasts a media-scanner
     * request for it, so the system media index picks up the file; it does not check that the file
     * exists.
     */
    public void rescan(Context context) {
        File dir = new File(directory);
        File file = new File(dir, filename);

        Uri uri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Renders the view over a white background and saves it as a PNG, returning a file Uri or
     * null. Both bitmaps are the view's size. Each first tries ARGB_8888, then, after an
     * out-of-memory error and a System.gc() request, tries ARGB_4444, and returns null if that
     * fails too.
     */
    public Uri getUriFromView(View v){
        Bitmap bgImg;
        Bitmap originalImg;

        // fall back to a smaller pixel format when memory is short
        try {
            bgImg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            try {
                bgImg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
            } catch (OutOfMemoryError e1) {
                return null;
            }
        }

        try {
            originalImg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            try {
                originalImg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
            } catch (OutOfMemoryError e1) {
                return null;
            }
        }

        Canvas cv1 = new Canvas(originalImg);   //construct a canvas on the bitmap
        v.draw(cv1);

        Canvas cv2 = new Canvas(bgImg);
        // Fills bgImg with opaque white; drawing the view's bitmap over it at the origin turns any
        // transparent pixels of the view white in the saved PNG.
        cv2.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);

        cv2.drawBitmap(originalImg, 0, 0, null);

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File imageF = null;

        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Receipt");
        // Tries to delete each entry already in the folder, so after a successful save the folder
        // holds just the newest image.
        if (albumF.exists())
        {
            String[] children = albumF.list();
            int i;
            for (i = 0; i < children.length; i++)
            {
                new File(albumF, children[i]).delete();
            }
        }

        Uri uri = null;
        // mkdirs returns false when the folder already exists, so the exists check is what lets an
        // existing folder through.
        if (albumF != null && (albumF.mkdirs() || albumF.exists())) {
            try {
                // createTempFile adds a generated unique part after the "IMG_<timestamp>_" prefix,
                // so two saves within the same second still get distinct names.
                imageF = File.createTempFile(imageFileName, ".png", albumF);

                FileOutputStream ostream = new FileOutputStream(imageF);
                bgImg.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
                ostream.close();

                uri = Uri.fromFile(imageF);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return uri;
    }

    /**
     * Variant for content taller than the visible view. The height is fitnessCount *
     * defaultHeight, e.g. 5 rows of 120 px give 600 px. The drawn copy is 98% of the view width,
     * truncated, so 1080 px gives 1058 and the rightmost 22 px stay white. There is no
     * out-of-memory fallback here, and Bitmap.createBitmap throws IllegalArgumentException if
     * either size is zero or less.
     */
    public Uri getUriFromView(View v, int fitnessCount, int defaultHeight){
        Bitmap bgImg = Bitmap.createBitmap(v.getWidth(), fitnessCount*defaultHeight,
                Bitmap.Config.ARGB_8888);
        Bitmap originalImg = Bitmap.createBitmap((int) (v.getWidth()*0.98f),
                fitnessCount*defaultHeight, Bitmap.Config.ARGB_8888);

        Canvas cv1 = new Canvas(originalImg);   //construct a canvas on the bitmap
        v.draw(cv1);

        Canvas cv2 = new Canvas(bgImg);
        cv2.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);

        cv2.drawBitmap(originalImg, 0, 0, null);

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File imageF = null;

        // Same folder and cleanup as the one-argument version, so each overload deletes the
        // other's earlier images.
        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Receipt");
        if (albumF.exists())
        {
            String[] children = albumF.list();
            int i;
            for (i = 0; i < children.length; i++)
            {
                new File(albumF, children[i]).delete();
            }
        }

        Uri uri = null;
        if (albumF != null && (albumF.mkdirs() || albumF.exists())) {
            try {
                imageF = File.createTempFile(imageFileName, ".png", albumF);

                FileOutputStream ostream = new FileOutputStream(imageF);
                bgImg.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
                ostream.close();

                uri = Uri.fromFile(imageF);
            } catch (IOException e) {
                // On an IOException the error is printed and uri stays null, so the method still
                // returns null.
                e.printStackTrace();
            }
        }

        return uri;
    }

    // keep file means adding data log to some file
    public void initFile(String filenameIn, boolean keepFile)  {
        // The folder is FitnessMate at the root of external storage and is created if missing;
        // dir, file and filename are kept for all later calls.
        directory = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/FitnessMate";
        filename = filenameIn;
        dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        file = new File(dir, filename);

        // With keepFile the old contents stay and later writes append after them; otherwise any
        // old file is deleted and an empty one is created. Creation errors are only printed.
        if(keepFile) {
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses CSV lines in which a line whose field 0 is "start" opens a new DataModel, and each
     * following line adds one three-float sample to it. For example, "start,4,7,abc,2.5,30" builds
     * DataModel("abc", 7, 4, 2.5f, 30), and a next line "0.1,0.2,0.3" calls addSample(0.1f, 0.2f,
     * 0.3f) on it. An IOException ends reading and returns the models built so far. Number-format
     * errors are not caught and reach the caller.
     */
    public List<DataModel> readFromAssetFile(InputStream is) {
        List<DataModel> modelList = new ArrayList<DataModel>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            DataModel model = null;
            while ((line = br.readLine()) != null)

            {
                String[] items = line.split(",");

                if(items[0].equalsIgnoreCase("start")) {
                    model = new DataModel(items[3], Integer.parseInt(items[2]),
                                                   Integer.parseInt(items[1]),
                                                   Float.parseFloat(items[4]),
                                                   Integer.parseInt(items[5]));
                    modelList.add(model);
                }
                else
                    model.addSample(Float.parseFloat(items[0]),
                                    Float.parseFloat(items[1]),
                                    Float.parseFloat(items[2]));
            }

            br.close();

        }
        catch (IOException e)
        {
        }

        return modelList;
    }

    /**
     * Reads the file set by initFile, one Location per line with the fields time in ms, accuracy,
     * latitude, longitude and altitude, each tagged with the "gps" provider. A missing file raises
     * FileNotFoundException, an IOException, so the result is then an empty list.
     */
    public List<Location> readLocFile() {
        List<Location> modelList = new ArrayList<Location>();
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));

            String line;
            while ((line = br.readLine()) != null)
            {
                String[] items = line.split(",");
                Location loc = new Location("gps");
                loc.setTime(Long.parseLong(items[0]));
                loc.setAccuracy(Float.parseFloat(items[1]));
                loc.setLatitude(Double.parseDouble(items[2]));
                loc.setLongitude(Double.parseDouble(items[3]));
                loc.setAltitude(Double.parseDouble(items[4]));
                modelList.add(loc);
            }

            br.close();

        }
        catch (IOException e)
        {
        }
        return modelList;
    }

    /**
     * Same record format as readFromAssetFile, but read from the file set by initFile, with two
     * additions: each header's line number is stored on its model, and an optional field 6 is read
     * as a long date.
     */
    public List<DataModel> readFromFile() {
        List<DataModel> modelList = new ArrayList<DataModel>();
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));

            String line;
            DataModel model = null;
            int lineNum = 0;

            while ((line = br.readLine()) != null)
            {
                String[] items = line.split(",");
                lineNum++;

                if(items[0].equalsIgnoreCase("start")) {
                    model = new DataModel(items[3], Integer.parseInt(items[2]),
                                          Integer.parseInt(items[1]),
                                          Float.parseFloat(items[4]),
                                          Integer.parseInt(items[5]));
                    model.setLineNum(lineNum);
                    if(items.length > 6)
                        model.setDate(Long.parseLong(items[6]));
                    modelList.add(model);
                }
                else
                    model.addSample(Float.parseFloat(items[0]),
                                    Float.parseFloat(items[1]),
                                    Float.parseFloat(items[2]));
            }

            br.close();

        }
        catch (IOException e)
        {
        }
        return modelList;
    }

    /**
     * Appends after existing contents. Must follow initFile and come before writeToFile, which
     * would otherwise find filewriter null.
     */
    public void openWriteFile(){
        try {
            filewriter = new FileWriter(file, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeToFile(String s){
        try {
            // Each call adds one line, which the FileWriter may buffer until closeWriteFile
            // flushes it.
            filewriter.write(s + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeWriteFile() {
        try {
            // The null check lets this run even if openWriteFile never succeeded.
            if(filewriter != null) {
                filewriter.flush();
                filewriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes lines from the end up to and including the last "start" header, i.e. the whole last
     * record, and returns that header's field 3. It returns null once deleteLastLine yields null,
     * i.e. once the file is empty.
     */
    public String deleteLastSample() {
        String line;

        while (true) {
            line = deleteLastLine();
            if (line == null)
                return null;
            String[] items = line.split(",");

            if (items[0].equalsIgnoreCase("start"))
                return items[3];
        }
    }

    /**
     * Removes the last line of the file at directory/filename and returns it without its newline,
     * or returns null on any error. The scan begins one byte before the last byte, so the file is
     * expected to end with a newline. For "a,b\nc,d\n" (8 bytes), it reads d, ',', c and then the
     * newline at index 3. It truncates the file to 4 bytes, leaving "a,b\n", and returns "c,d".
     * The file is reopened by path, separately from filewriter.
     */
    public String deleteLastLine() {
        String filePath = directory + "/" + filename;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            byte b;
            // For an empty file this is -1, and the first seek goes to -2, which throws an
            // IOException, so the result is null.
            long length = randomAccessFile.length() - 1;
            int counter = 0;
            // Collects the line's bytes in reverse order, including the newline where one is
            // found; a line needing more than 1000 bytes raises an index exception, which the
            // catch turns into null.
            byte []lineTemp = new byte[1000];
            // read backwards from the end until the previous newline
            do {
                length -= 1;
                randomAccessFile.seek(length);
                b = randomAccessFile.readByte();
                lineTemp[counter++] = b;
            } while (b != 10 && length != 0);
            if (length != 0) {
                // Keeps the newline at index length, so the line before stays terminated.
                randomAccessFile.setLength(length + 1);
                // counter - 1 drops the newline, the last byte collected; copying from
                // lineTemp[counter - 2] back to lineTemp[0] restores file order.
                byte[] line = new byte[counter - 1];
                for (int i = 0; i < line.length; i++)
                    line[i] = lineTemp[counter - i - 2];
                randomAccessFile.close();
                return new String(line);
            } else {
                // Reaching the first byte clears the whole file and returns its only line, which
                // here ends at the first byte.
                randomAccessFile.setLength(0);
                byte[] line = new byte[counter];
                for (int i = 0; i < line.length; i++)
                    line[i] = lineTemp[counter - i - 1];
                randomAccessFile.close();
                return new String(line);
            }
        }
        catch (Exception localException) {
            // Closes the file if it was opened, then falls through to return null for every
            // failure, including seek and index errors.
            try {
                if (randomAccessFile != null) randomAccessFile.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
