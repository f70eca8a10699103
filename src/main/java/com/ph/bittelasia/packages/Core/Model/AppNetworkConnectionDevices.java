/*
 * Serializable model of a saved network connection entry (id, target, BSSID, capability, SSID,
 * password), with converters to and from org.json forms. parseList reads each element leniently
 * through the private constructor, parseItem reads one object strictly, and toJSONObject writes
 * through the getters, so null text fields come out as the string "null". Every converter logs and
 * swallows exceptions rather than throwing.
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

public final class AppNetworkConnectionDevices implements Serializable {
    private static final String TAG = "bittel_" + AppNetworkConnectionDevices.class.getSimpleName().toLowerCase();
    private static final String
            TAG_DEVICE_ID = "network_device_id",
            TAG_BSSID = "bssid",
            TAG_CAPABILITY = "capability",
            TAG_SSID = "ssid",
            TAG_PASSWORD = "password",
            TAG_CONNECT_TO = "connect_to";
    public static final String TAG_FILENAME = "connection_devices.txt";
    @RawRes
    public static final int TAG_RAW = R.raw.get_all_network_connection_devices;
    private int deviceID;
    private String
            connectTo,
            bssid,
            capability,
            password,
            ssid;

    /**
     * Lenient parse used by parseList. A missing id becomes 0, and each missing text key falls
     * back to the key name itself, so an object without "ssid" yields ssid "ssid". Invalid JSON is
     * only logged, which leaves every field at its default.
     */
    private AppNetworkConnectionDevices(@NonNull String data) {
        try {
            JSONObject object = new JSONObject(data);
            setDeviceID(object.optInt(TAG_DEVICE_ID));
            setConnectTo(object.optString(TAG_CONNECT_TO, TAG_CONNECT_TO));
            setBssid(object.optString(TAG_BSSID, TAG_BSSID));
            setCapability(object.optString(TAG_CAPABILITY, TAG_CAPABILITY));
            setSsid(object.optString(TAG_SSID, TAG_SSID));
            setPassword(object.optString(TAG_PASSWORD, TAG_PASSWORD));
        } catch (Exception e) {
            Log.e(TAG, "@AppNetworkConnectionDevices -> " + e.getMessage());
        }
    }

    public AppNetworkConnectionDevices() {

    }


    /**
     * Parses JSON array text by passing each element's string form to the lenient constructor. If
     * the text is not an array, or reading an element throws, the loop ends and the devices added
     * so far are returned. The result is never null.
     */
    public static ArrayList<AppNetworkConnectionDevices> parseList(@NonNull String data) {
        ArrayList<AppNetworkConnectionDevices> devices = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                AppNetworkConnectionDevices device = new AppNetworkConnectionDevices(array.getString(i));
                devices.add(device);
            }
        } catch (Exception e) {
            Log.e(TAG, "@parseList -> " + e.getMessage());
        }
        return devices;
    }

    /**
     * Strict parse: the object is created before the required keys are read, so a missing key
     * stops filling at that point but the object is still returned. For {"network_device_id":3}
     * the result has id 3 and null text fields; only unparseable JSON returns null.
     */
    public static AppNetworkConnectionDevices parseItem(String data) {
        AppNetworkConnectionDevices device = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            device = new AppNetworkConnectionDevices();
            device.setDeviceID(jsonObject.getInt(TAG_DEVICE_ID));
            device.setConnectTo(jsonObject.getString(TAG_CONNECT_TO));
            device.setBssid(jsonObject.getString(TAG_BSSID));
            device.setCapability(jsonObject.getString(TAG_CAPABILITY));
            device.setSsid( jsonObject.getString(TAG_SSID));
            device.setPassword(jsonObject.getString(TAG_PASSWORD));
        } catch (Exception e) {
            Log.e(TAG, "@parseItem -> " + e.getMessage());
        }
        return device;
    }

    /**
     * Converts each entry through toJSONObject and keeps the list order; an empty list gives an
     * empty array.
     */
    @NonNull
    public static JSONArray toJSONArray(@NonNull ArrayList<AppNetworkConnectionDevices> wireLessDevices) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (AppNetworkConnectionDevices wd : wireLessDevices) {
                JSONObject object = toJSONObject(wd);
                jsonArray.put(object);
            }
        } catch (Exception e) {
            Log.e(TAG, "@toJSONArray -> " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Writes all six keys. The getters replace null with "null", so an unset field is stored as
     * that text, and a later parse reads it back as the string "null" rather than as null.
     */
    @NonNull
    public static JSONObject toJSONObject(AppNetworkConnectionDevices wd) {
        JSONObject object = new JSONObject();
        try {
            object.put(TAG_DEVICE_ID, wd.getDeviceID());
            object.put(TAG_CONNECT_TO, wd.getConnectTo());
            object.put(TAG_BSSID, wd.getBssid());
            object.put(TAG_CAPABILITY, wd.getCapability());
            object.put(TAG_SSID, wd.getSsid());
            object.put(TAG_PASSWORD, wd.getPassword());
        } catch (Exception e) {
            Log.e(TAG, "@toJSONObject -> " + e.getMessage());
        }
        return object;
    }


    public int getDeviceID() {
        return deviceID;
    }

    /**
     * Each text getter returns the literal "null" instead of null, so callers and toJSONObject
     * never receive a null string.
     */
    public String getConnectTo() {
        return  connectTo == null?"null":connectTo;
    }

    public String getBssid() {
        return  bssid == null?"null":bssid;
    }

    public String getCapability() {
        return  capability == null?"null":capability;
    }

    public String getPassword() {
        return password == null?"null":password;
    }

    public String getSsid() {
        return ssid == null?"null":ssid;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public void setConnectTo(String connectTo) {
        this.connectTo = connectTo;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
