/*
 * Serializable id-and-name record for a network type, with converters to and from org.json objects
 * and arrays. parseList reads elements through the lenient private constructor, parseItem reads
 * one object strictly, and toJSONObject writes through the getters. Every converter logs errors
 * instead of throwing.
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

public class AppNetworkType implements Serializable {
    private static final String TAG = "bittel_" + AppNetworkType.class.getSimpleName().toLowerCase();
    private static final String
            TAG_NETWORK_ID = "network_type_id",
            TAG_NETWORK_NAME = "network_name";
    @RawRes
    public static final int TAG_RAW = R.raw.get_all_network_type;


    private int networkID;
    private String networkName;

    /**
     * Lenient parse: a missing id becomes 0 and a missing name becomes the key text
     * "network_name". Invalid JSON leaves both fields at their defaults.
     */
    private AppNetworkType(@NonNull String data) {
        try {
            JSONObject object = new JSONObject(data);
            setNetworkID(object.optInt(TAG_NETWORK_ID));
            setNetworkName(object.optString(TAG_NETWORK_NAME, TAG_NETWORK_NAME));
        } catch (Exception e) {
            Log.e(TAG, "@AppNetworkType -> " + e.getMessage());
        }
    }

    public AppNetworkType(){ }

    /**
     * Each array element is reparsed from its string form. A failure partway through returns only
     * the earlier elements, and bad input yields an empty list, never null.
     */
    public static ArrayList<AppNetworkType> parseList(@NonNull String data) {
        ArrayList<AppNetworkType> networkTypes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                AppNetworkType networkType = new AppNetworkType(array.getString(i));
                networkTypes.add(networkType);
            }
        } catch (Exception e) {
            Log.e(TAG, "@parseList -> " + e.getMessage());
        }
        return networkTypes;
    }

    /**
     * Both keys are required. The object exists before they are read, so {"network_type_id":2}
     * returns id 2 with a null name, while unparseable text returns null.
     */
    public static AppNetworkType parseItem(String data) {
        AppNetworkType networkType = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            networkType = new AppNetworkType();
            networkType.setNetworkID(jsonObject.getInt(TAG_NETWORK_ID));
            networkType.setNetworkName(jsonObject.getString(TAG_NETWORK_NAME));
        } catch (Exception e) {
            Log.e(TAG, "@parseItem -> " + e.getMessage());
        }
        return networkType;
    }

    /**
     * Keeps the input order; an empty list gives an empty array.
     */
    @NonNull
    public static JSONArray toJSONArray(@NonNull ArrayList<AppNetworkType> networkTypes) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (AppNetworkType nt : networkTypes) {
                JSONObject object = toJSONObject(nt);
                jsonArray.put(object);
            }
        } catch (Exception e) {
            Log.e(TAG, "@toJSONArray -> " + e.getMessage());
        }
        return jsonArray;
    }

    @NonNull
    public static JSONObject toJSONObject(AppNetworkType nt) {
        JSONObject object = new JSONObject();
        try {
            object.put(TAG_NETWORK_ID, nt.getNetworkID());
            object.put(TAG_NETWORK_NAME, nt.getNetworkName());
        } catch (Exception e) {
            Log.e(TAG, "@toJSONObject -> " + e.getMessage());
        }
        return object;
    }

    public int getNetworkID() {
        return networkID;
    }

    /**
     * Returns "null" for an unset name, so toJSONObject always writes the name key and that text
     * round-trips as a string.
     */
    public String getNetworkName() {
        return networkName == null?"null":networkName;
    }


    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }
}
