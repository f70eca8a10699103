/*
 * Serializable package load setting: network type, network device and GIF ids, a no-internet
 * counter and a package name, converted to and from org.json form. Lists go through the lenient
 * private constructor, single items through the strict parseItem, and arrays through the private
 * toJSONObject. Every converter logs failures instead of throwing, and the package-name getter
 * passes null through unchanged.
 */
package com.ph.bittelasia.packages.Core.Model;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import com.ph.bittelasia.packages.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppPackageLoadSetting implements Serializable {
    private static final String TAG = "bittel_" + AppPackageLoadSetting.class.getSimpleName().toLowerCase();

    private static final String
            TAG_NETWORK_TYPE_ID = "network_type_id",
            TAG_NETWORK_DEVICE_ID = "network_device_id",
            TAG_GIF_ID = "gif_to_load_id",
            TAG_NO_INTERNET_COUNTER = "no_internet_counter",
            TAG_PACKAGE = "package_name";
    public static final String TAG_FILENAME = "load_setting.txt";
    @RawRes
    public static final int TAG_RAW = R.raw.get_package_load_setting;

    private int typeID, deviceID, gifID, noInternet;
    private String package_name;

    /**
     * Lenient parse: missing ids and the counter become 0, and a missing package name becomes the
     * key text "package_name". Invalid JSON leaves all fields unset.
     */
    private AppPackageLoadSetting(@NonNull String data) {
        try {
            JSONObject object = new JSONObject(data);
            setTypeID(object.optInt(TAG_NETWORK_TYPE_ID));
            setDeviceID(object.optInt(TAG_NETWORK_DEVICE_ID));
            setGifID(object.optInt(TAG_GIF_ID));
            setNoInternet(object.optInt(TAG_NO_INTERNET_COUNTER));
            setPackage_name(object.optString(TAG_PACKAGE, TAG_PACKAGE));
        } catch (Exception e) {
            Log.e(TAG, "@AppPackageLoadSetting -> " + e.getMessage());
        }
    }
    public AppPackageLoadSetting() {

    }

    /**
     * Reparses each element from its string form. An exception ends the loop and returns what was
     * added so far, so the result is never null.
     */
    public static ArrayList<AppPackageLoadSetting> parseList(@NonNull String data) {
        ArrayList<AppPackageLoadSetting> settings = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                AppPackageLoadSetting setting = new AppPackageLoadSetting(array.getString(i));
                settings.add(setting);
            }
        } catch (Exception e) {
            Log.e(TAG, "@parseList -> " + e.getMessage());
        }
        return settings;
    }

    /**
     * All five keys are required and are read in order after the object is created. For example,
     * text lacking "no_internet_counter" returns a setting with the three ids filled, noInternet 0
     * and a null package name. Only unparseable JSON returns null.
     */
    public static AppPackageLoadSetting parseItem(String data) {
        AppPackageLoadSetting setting = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            setting = new AppPackageLoadSetting();
            setting.setTypeID(jsonObject.getInt(TAG_NETWORK_TYPE_ID));
            setting.setDeviceID(jsonObject.getInt(TAG_NETWORK_DEVICE_ID));
            setting.setGifID(jsonObject.getInt(TAG_GIF_ID));
            setting.setNoInternet(jsonObject.getInt(TAG_NO_INTERNET_COUNTER));
            setting.setPackage_name(jsonObject.getString(TAG_PACKAGE));
        } catch (Exception e) {
            Log.e(TAG, "@parseItem -> " + e.getMessage());
        }
        return setting;
    }

    /**
     * Converts in list order; an empty list gives an empty array.
     */
    @NonNull
    public static JSONArray toJSONArray(@NonNull ArrayList<AppPackageLoadSetting> settings) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (AppPackageLoadSetting setting : settings) {
                JSONObject object = toJSONObject(setting);
                jsonArray.put(object);
            }
        } catch (Exception e) {
            Log.e(TAG, "@toJSONArray -> " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Private, so single settings are serialized only through toJSONArray. With org.json, putting
     * a null value removes the key, so a setting without a package name is written without
     * "package_name", and parseItem would then leave that field null.
     */
    @NonNull
    private static JSONObject toJSONObject(AppPackageLoadSetting setting) {
        JSONObject object = new JSONObject();
        try {
            object.put(TAG_NETWORK_TYPE_ID, setting.getTypeID());
            object.put(TAG_NETWORK_DEVICE_ID, setting.getDeviceID());
            object.put(TAG_GIF_ID, setting.getGifID());
            object.put(TAG_NO_INTERNET_COUNTER, setting.getNoInternet());
            object.put(TAG_PACKAGE, setting.getPackage_name());
        } catch (Exception e) {
            Log.e(TAG, "@toJSONObject -> " + e.getMessage());
        }
        return object;
    }

    public int getTypeID() {
        return typeID;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public int getGifID() {
        return gifID;
    }

    public int getNoInternet() {
        return noInternet;
    }

    /**
     * May return null when the name was never set or when parseItem stopped before reading the
     * package key.
     */
    public String getPackage_name() {
        return package_name;
    }

    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setGifID(int gifID) {
        this.gifID = gifID;
    }

    public void setNoInternet(int noInternet) {
        this.noInternet = noInternet;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

}
