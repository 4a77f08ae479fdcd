/*
 * Parses a dotted version string into integer parts and orders versions part by part, so
 * compareToServerVersion can check the server version saved in preferences against a required one
 * such as checkPointVersion.
 */
package com.zenlabex.neoface.watch.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

public class ServerVersion implements Comparable<ServerVersion> {

    public static final String checkPointVersion = "2.5.0";

    private String vesrion;
    int[] nums;

    /**
     * Splits on literal dots, and each part must be a plain integer or parseInt throws
     * NumberFormatException; "2.5.0" gives [2, 5, 0].
     */
    public ServerVersion(String vesrion) {

        this.vesrion = vesrion;
        String[] tokens = vesrion.split("\\.");
        nums = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            nums[i] = Integer.parseInt(tokens[i]);
        }
    }

    public String getVesrion() {
        return vesrion;
    }

    public int[] getVersionAsNumber() {
        return nums;
    }

    /**
     * Returns the first differing part's difference; if all shared parts match, the longer version
     * is greater, so "2.5" vs "2.5.0" gives -1 and "2.6" vs "2.5.9" gives 1.
     */
    @Override
    public int compareTo(final ServerVersion serverVersion) {
        int res;
        for (int i = 0; i < Math.min(nums.length, serverVersion.nums.length); i++) {
            res = nums[i] - serverVersion.nums[i];
            if (res != 0) return res;
        }
        return nums.length - serverVersion.nums.length;
    }

    /**
     * Returns -1 when no server version is stored yet, so an unknown server counts as older than
     * any requirement.
     */
    public static int compareToServerVersion(final Context context, final String compareVersion) {

        SharedPreferences pref = PreferenceUtil.getPreferences(context, true);
        String version = pref.getString("Global.ServerVersion", null);
        if (version == null) {
            return -1;
        } else {
            return new ServerVersion(version).compareTo(new ServerVersion(compareVersion));
        }
    }
}
