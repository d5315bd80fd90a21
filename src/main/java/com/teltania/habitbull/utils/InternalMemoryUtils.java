/*
 * Stores app data in private internal storage: per-habit tracking files in one directory and event
 * files in another, with each file's details carried entirely in its name, plus a JSON buffer of
 * raw events kept per caller-given suffix. The name builders return File objects without creating
 * files. The list methods return matching files sorted by name, and getEventTrackingInfo parses
 * the last of those names back into fields, so the builders and the parser must agree on the name
 * layout and the "_" separator. Each write to the collect buffer reads it, extends it and rewrites
 * it whole; callers then fetch or delete it using the same suffix.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.util.Log;

import com.teltania.habitbull.helpers.EventTrackingInfo;
import com.teltania.habitbull.helpers.User;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalMemoryUtils {

    private static final String TAG = "InternalMemoryUtils";

    /**
     * Passed to Context.getDir, which creates the directory on first use inside the app's private
     * storage.
     */
    public static final String DATA_TRACKING_INTERNAL_FOLDER_NAME = "data";
    public static final String EVENT_TRACKING_INTERNAL_FOLDER_NAME = "events";

    /**
     * Used both to join name parts and to split them in getEventTrackingInfo, so a part containing
     * this character shifts the parsed fields.
     */
    public static final String FILE_NAME_SEPARATOR = "_";
    public static final String DATA_TRACKING_FILE_PREFIX = "data";
    public static final String EVENT_TRACKING_FILE_PREFIX = "event";

    public static final String EVENT_EXTENSION = ".hbe";
    public static final String DATA_EXTENSION = ".hbs";

    /**
     * Only a base name: every use appends "_" and a caller-supplied suffix, so the stored name
     * does not end in .json and each suffix gets its own buffer.
     */
    private final static String EVENT_COLLECT_BUFFER_FILENAME = "event_collect_buffer.json";

    /**
     * Appends one line, encoded with the platform default charset and followed by the system line
     * separator, creating the file if it is absent. Write errors are printed and reported as
     * false; the declared IOException can come only from the close in the finally block.
     */
    public static boolean writeLineToFile(File file, String line) throws IOException {
        boolean status = false;

        BufferedOutputStream bufferedOutputStream = null;

        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file, true));
            bufferedOutputStream.write(line.getBytes());
            bufferedOutputStream.write(System.getProperty("line.separator").getBytes());
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            status = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedOutputStream != null)
                bufferedOutputStream.close();
        }

        return status;
    }

    public static File getDataTrackingFileName(Context context,
                                               String habitId,
                                               long dateTime,
                                               User user,
                                               UUID GUID) {
        File datatrackingFile;

        File directory = getDataTrackingDirectory(context);

        if (directory != null)
        {
            // Locale.US keeps the digits ASCII, and the zone is the device default, so epoch 0 in
            // UTC formats as 1970-01-01T00:00:00.000+0000.
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            String parsedDate = simpleDateFormat.format(new Date(dateTime));

            // Layout is data_<timestamp>_<user GUID>_<habitId>_<GUID>.hbs; putting the timestamp
            // right after the prefix makes name order follow time within one zone offset.
            datatrackingFile = new File(directory,
                    DATA_TRACKING_FILE_PREFIX + FILE_NAME_SEPARATOR +
                            parsedDate + FILE_NAME_SEPARATOR + user.getGUID() +
                            FILE_NAME_SEPARATOR + habitId + FILE_NAME_SEPARATOR +
                            GUID.toString() + DATA_EXTENSION);
        }
        else {
            datatrackingFile = null;
        }

        return datatrackingFile;
    }

    public static File getDataTrackingDirectory(Context context) {
        File directory;

        directory = context.getDir(DATA_TRACKING_INTERNAL_FOLDER_NAME, Context.MODE_PRIVATE);

        return directory;
    }

    /**
     * Keeps regular files whose names start with "data" and end in ".hbs"; Collections.sort orders
     * File by path text, which puts same-offset timestamps oldest first.
     */
    public static List<File> getDataTrackingListFiles(Context context) {
        File dataTrackingDirectory = getDataTrackingDirectory(context);
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = dataTrackingDirectory.listFiles();
        for (File file : files) {
            if (!file.isDirectory() && file.getName().startsWith(DATA_TRACKING_FILE_PREFIX)
                    && file.getName().endsWith(DATA_EXTENSION)) {
                inFiles.add(file);
            }
        }
        Collections.sort(inFiles);
        return inFiles;
    }

    public static File getEventTrackingFileName(Context context,
                                                long dateTime,
                                                String eventName,
                                                String event) {
        File event_tracking_file;

        File directory = getEventTrackingDirectory(context);

        if (directory != null) {

            // Layout is event_<millis>_<eventName>_<event>.hbe, so dateTime 1500 with "open" and
            // "42" gives event_1500_open_42.hbe.
            event_tracking_file = new File(directory,
                    EVENT_TRACKING_FILE_PREFIX + FILE_NAME_SEPARATOR +
                            String.valueOf(dateTime) + FILE_NAME_SEPARATOR +
                            eventName + FILE_NAME_SEPARATOR + event + EVENT_EXTENSION);
        }
        else {
            event_tracking_file = null;
        }

        return event_tracking_file;
    }

    public static File getEventTrackingDirectory(Context context) {
        File directory;

        directory = context.getDir(EVENT_TRACKING_INTERNAL_FOLDER_NAME, Context.MODE_PRIVATE);

        return directory;
    }

    public static List<File> getEventTrackingListFiles(Context context) {
        File eventTrackingDirectory = getEventTrackingDirectory(context);
        ArrayList<File> inFiles=new ArrayList<>();
        File[] files = eventTrackingDirectory.listFiles();
        for (File file : files) {
            if (!file.isDirectory() && file.getName().startsWith(EVENT_TRACKING_FILE_PREFIX)
                    && file.getName().endsWith(EVENT_EXTENSION)) {
                inFiles.add(file);
            }
        }
        // Text order matches time order only while the millisecond values have the same number of
        // digits.
        Collections.sort(inFiles);
        return inFiles;
    }

    /**
     * Summarises the newest event file: the count of all event files plus the id, name and time
     * parsed from the last name in sorted order, or null when no event file exists.
     */
    public static EventTrackingInfo getEventTrackingInfo(Context context) {
        EventTrackingInfo eventTrackingInfo = null;

        List<File> files = getEventTrackingListFiles(context);

        if (files.isEmpty()) {
            return null;
        }

        File latestEventFile = files.get(files.size()-1);

        String fileName = latestEventFile.getName();
        // For event_1500_open_42.hbe the split gives [event, 1500, open, 42.hbe]; these fixed
        // indexes hold only when eventName and event contain no underscore.
        String[] info = fileName.split(FILE_NAME_SEPARATOR);

        String eventId = info[3].replace(EVENT_EXTENSION, "");
        String eventName = info[2];
        String timeStamp = info[1];
        // Long.parseLong throws NumberFormatException if the second field is not a number.
        eventTrackingInfo = new EventTrackingInfo(files.size(), eventId, eventName, Long.parseLong(timeStamp));

        return eventTrackingInfo;
    }

    /**
     * Overwrites the whole file in the app's files directory; failures are logged and swallowed,
     * so callers cannot tell that a write failed.
     */
    private static void putJSONInFile(Context context, JSONObject json, String fileName) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(json.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "EXCEPTION in putJSONInFile(" + fileName + "): " + e, e);
        }
    }

    /**
     * Returns null for a missing file, unparsable JSON or a read error; the declared IOException
     * comes only from closing the stream.
     */
    private static JSONObject getJSONFromFile(Context context, String fileName) throws IOException {
        JSONObject jObject = null;
        FileInputStream fis = null;

        try {
            fis = context.openFileInput(fileName);
            StringBuffer fileContent = new StringBuffer("");

            int ch;
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            // Reads one char at a time through a UTF-8 decoder and collects them before parsing.
            while ((ch = reader.read()) != -1)
                fileContent.append((char) ch);

            String fileContentString = fileContent.toString();
            jObject = new JSONObject(fileContentString);
        }
        catch (FileNotFoundException e) {
            return null;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (fis != null)
                fis.close();
        }

        return jObject;
    }

    /**
     * With no readable buffer for this suffix, the whole rawEvent object becomes the buffer;
     * otherwise the first element of its "RawEvent" array is appended and the file is rewritten.
     */
    public static void writeToEventCollectBufferFile(Context context,
                                                     JSONObject rawEvent,
                                                     String baseURL) throws IOException {
        if (rawEvent != null) {
            JSONObject eventCollectBufferJSON;

            eventCollectBufferJSON = getJSONFromFile(context,
                    (EVENT_COLLECT_BUFFER_FILENAME + "_" + baseURL));

            try {
                if (eventCollectBufferJSON != null) {
                    // Throws JSONException, caught below, if the stored object lacks a "RawEvent"
                    // array, and then nothing is written.
                    JSONArray eventCollectArray = eventCollectBufferJSON.getJSONArray("RawEvent");

                    // the buffer holds at most 200 events
                    if (eventCollectArray.length() < 200) {
                        // Only element 0 is taken, so any further events in rawEvent's array are
                        // dropped; rawEvent must itself hold a non-empty "RawEvent" array.
                        eventCollectArray.put(rawEvent.getJSONArray("RawEvent").get(0));
                        JSONObject bufferContent = new JSONObject().put("RawEvent", eventCollectArray);
                        putJSONInFile(context, bufferContent, (EVENT_COLLECT_BUFFER_FILENAME + "_" + baseURL));
                    } else {
                        // A full buffer drops the new event rather than evicting an old one.
                        Log.v(TAG, "EventCollect buffer full. Cannot write to it.");
                    }
                } else {
                    putJSONInFile(context, rawEvent, (EVENT_COLLECT_BUFFER_FILENAME + "_" + baseURL));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * serviceName must equal the baseURL used when writing, since both form the same file name
     * suffix; returns null if no buffer exists or it cannot be parsed.
     */
    public static JSONObject getEventCollectBuffer(Context context, String serviceName) throws IOException {
        return getJSONFromFile(context, (EVENT_COLLECT_BUFFER_FILENAME + "_" + serviceName));
    }

    /**
     * The boolean result of Context.deleteFile is ignored, so deleting an absent buffer does
     * nothing.
     */
    public static void deleteEventCollectBuffer(Context context, String serviceName) {
        context.deleteFile((EVENT_COLLECT_BUFFER_FILENAME + "_" + serviceName));
    }

}
