/*
 * Static helpers that keep text and JSON files in an "Android" subfolder of either the external
 * storage root or the app's internal files directory, and that read raw resources as text. Writers
 * create the folder when needed and overwrite the whole file. Readers open a FileInputStream on
 * the chosen path and hand it to readFiles or readFile, which decode it as UTF-8 and then parse a
 * JSONArray or a JSONObject or keep plain text. Most failures are logged or sent to
 * AppReporting.bugReport and end in null or an empty string instead of an exception.
 */
package com.ph.bittelasia.packages.Core.Control;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.RawRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppTextFileConnection {

    public static enum file {
        RAW, INTERNAL, EXTERNAL;
    }

    private static final String TAG = "bittel_text";

    /**
     * isExternal picks the external storage root over getFilesDir, and either way the file goes to
     * that root's Android folder; failures while building the path are only logged.
     */
    public static void writeFromFileDir(Context context, String sFileName, String sBody, boolean isExternal) {
        File root;
        try {
            if (isExternal) {
                root = new File(Environment.getExternalStorageDirectory().getPath() + "/Android");
            } else {
                root = new File(context.getFilesDir().getPath() + "/Android");
            }
            AppTextFileConnection.writeFile(context, root, sBody, sFileName);
        } catch (Exception e) {
            Log.e(TAG, "@writeFromFileDir -> " + e.getMessage());
        }
    }


    /**
     * A file that cannot be opened yields null at once, and otherwise readFiles parses the whole
     * text as a JSON array.
     */
    public static JSONArray readFromFileDir(Context context, String filename, boolean isExternal) {
        FileInputStream fis;
        try {
            if (isExternal) {
                fis = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/Android/" + filename));
            } else {
                fis = new FileInputStream(new File(context.getFilesDir().getPath() + "/Android/" + filename));
            }
        } catch (Exception e) {
            return null;
        }
        return readFiles(context, fis);
    }

    /**
     * A resource id of 0 returns an empty string without touching resources, and any failure also
     * returns "".
     */
    public static String readFromRaw(Context context, @RawRes int resourceID) {
        StringBuilder resultFromRaw = new StringBuilder();
        try {
            if (resourceID != 0) {
                InputStream inputStream = context.getResources().openRawResource(resourceID);
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(inputStream));
                String newLine = "";

                // The first pass appends the initial empty string, and each line is then appended
                // without its line break, so lines "a" and "b" yield "ab".
                do {
                    resultFromRaw.append(newLine);
                    newLine = br.readLine();
                } while (newLine != null);
                br.close();

            }
        } catch (Exception e) {
            return "";
        }
        return resultFromRaw.toString();
    }


    /**
     * Same location rules as readFromFileDir, but the flag comes before the file name and the
     * content must be a single JSON object.
     */
    public static JSONObject readObjectFromFile(Context context, boolean isExternal, String filename) {
        FileInputStream fis;
        try {
            if (isExternal) {
                fis = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/Android/" + filename));
            } else {
                fis = new FileInputStream(new File(context.getFilesDir().getPath() + "/Android/" + filename));
            }
        } catch (Exception e) {
            return null;
        }
        return readFile(context, fis, true);
    }

    public static String readLog(Context context, String filename) {
        FileInputStream fis = null;
        try {
            // Always reads from external storage, and if opening fails the error is reported and
            // the null stream makes readFile return null.
            fis = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/Android/" + filename));
        } catch (Exception e) {
            AppReporting.bugReport(context, e, TAG, "@readLog");
        }
        return readFile(context, fis, false);
    }

    private static JSONArray readFiles(Context context, FileInputStream fis) {
        try {
            if (fis == null) {
                return null;
            }
            StringBuilder stringBuilder = new StringBuilder();

            InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
            int content;

            while ((content = reader.read()) != -1) {
                stringBuilder.append((char) content);
            }
            fis.close();

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(stringBuilder.toString());
            } catch (Exception e) {
                AppReporting.bugReport(context, e, TAG, "@readFiles");
            }
            // A parse failure is reported and null is returned, the same result as a missing file.
            return jsonArray;
        } catch (FileNotFoundException e) {
            AppReporting.bugReport(context, e, TAG, "@readFiles");
        } catch (IOException e) {
            AppReporting.bugReport(context, e, TAG, "@readFiles");
        }
        return null;
    }

    /**
     * The caller's expected type decides T through an unchecked cast: JSONObject when isJsonObject
     * is true, String otherwise, and a mismatch shows up as ClassCastException at the call site.
     * If reading fails partway in text mode, the text read so far is returned.
     */
    private static <T> T readFile(Context context, FileInputStream fis, boolean isJsonObject) {
        StringBuilder stringBuilder = null;
        JSONObject jsonObject = null;
        try {
            if (fis == null) {
                return null;
            }
            stringBuilder = new StringBuilder();

            InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
            int content;

            while ((content = reader.read()) != -1) {
                stringBuilder.append((char) content);
            }
            fis.close();

            if (isJsonObject)
                jsonObject = new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            AppReporting.bugReport(context, e, TAG, "@readFile");
        }
        return isJsonObject ? (T) jsonObject : (T) stringBuilder.toString();
    }

    /**
     * isInternal here selects getFilesDir, the reverse sense of the isExternal flags elsewhere,
     * and the result tells whether the file existed, not whether delete succeeded.
     */
    private static boolean deleteFile(Context context, String filename, boolean isInternal) {
        File root;
        if (isInternal) {
            root = new File(context.getFilesDir().getPath() + "/Android/" + filename);

        } else {
            root = new File(Environment.getExternalStorageDirectory() + "/Android/" + filename);
        }
        if (root.exists()) {
            root.delete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * FileWriter is opened without append, so any existing file of that name is replaced by sBody,
     * and IO errors go to AppReporting.bugReport.
     */
    public static void writeFile(Context context, File root, String sBody, String sFileName) {
        try {
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(sBody);
            writer.flush();
            writer.close();

        } catch (IOException e) {
            AppReporting.bugReport(context, e, TAG, "@writeFile");
        }

    }

}
