/*
 * Keeps the device's saved login profiles and loose string settings in the app's default
 * SharedPreferences. The profile list lives as one Gson JSON array under KeyVariables.SAVED_USERS.
 * Every change reads it through getStoredUsers, edits it in memory and writes the whole array
 * back. updateSingleUser uses UtilsHelper to find an existing entry by id, and
 * removeSingleStoredUser also clears each removed user's pincode key through deleteFromPrefs.
 */
package dk.velberel.commonmodules.logincomponent.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.github.lzyzsd.randomcolor.RandomColor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.velberel.commonmodules.logincomponent.KeyVariables;
import dk.velberel.commonmodules.logincomponent.api.LoginApplicationContext;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;
import dk.velberel.commonmodules.logincomponent.utils.helpers.UtilsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LoginPrefUtils {

    /**
     * Uses commit, so the removal is written synchronously before returning; any exception is
     * swallowed, so callers get no signal of failure.
     */
    public static void deleteFromPrefs(Context ctx, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            prefs.edit().remove(key).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Falls back to defaultValue both when the key is absent and when reading throws, for example
     * if the key holds a non-string value.
     */
    public static String getFromPrefs(Context ctx, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Get all stored profiles
     * @return an array list of stored profiles
     */
    public static ArrayList<EmployeeProfile> getStoredUsers() {
        // Gson returns null for the empty default string, so this yields null, not an empty list,
        // when no profiles were ever saved; callers must check for that.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginApplicationContext.getAppContext());
        String jsonSavedUsers = pref.getString(KeyVariables.SAVED_USERS, "");

        Type type = new TypeToken<List<EmployeeProfile>>() {}.getType();
        return new Gson().fromJson(jsonSavedUsers, type);
    }

    /**
     * A match needs both username and display name to be equal; ids are not compared here.
     */
    public static boolean listContainsUser(ArrayList<EmployeeProfile> profileList, EmployeeProfile profile) {
        for (EmployeeProfile userProfile : profileList) {
            if (userProfile.getUsername().equals(profile.getUsername()) && userProfile.getName().equals(profile.getName())) return true;
        }
        return false;
    }

    /**
     * Removes every stored profile whose id equals userId, then persists the shortened list and
     * deletes each removed user's pincode key.
     */
    public static void removeSingleStoredUser(int userId) {
        ArrayList<EmployeeProfile> savedProfiles = getStoredUsers();
        if (savedProfiles == null) return; // nothing stored on this device yet
        ArrayList<EmployeeProfile> removedProfiles = new ArrayList<>();
        ArrayList<String> removedUsernames = new ArrayList<>();

        boolean somethingChanged = false;

        // Matches are collected first and removed afterwards, since removing from savedProfiles
        // inside this for-each loop would throw ConcurrentModificationException.
        for (EmployeeProfile ep : savedProfiles) {
            if (ep.getId() == userId) {
                somethingChanged = true;
                removedUsernames.add(ep.getUsername());
                removedProfiles.add(ep);
            }
        }

        if (somethingChanged) {
            for (EmployeeProfile profile : removedProfiles) {
                savedProfiles.remove(profile);
            }

            // Now store values again
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(LoginApplicationContext.getAppContext());
            SharedPreferences.Editor editor = app_preferences.edit();
            // Nothing is written back when no profile matched, so an unknown id leaves preferences
            // untouched.
            editor.putString(KeyVariables.SAVED_USERS, new Gson().toJson(savedProfiles));
            editor.apply();

            for (String username : removedUsernames) {
                // The key is the lowercased username plus a fixed suffix, for example "Anna" gives
                // "anna_instance_guid_post_pincode"; it must match how that key is built when it
                // is saved.
                String key = username.toLowerCase() + "_instance_guid_post_pincode";
                deleteFromPrefs(LoginApplicationContext.getAppContext(), key);
            }
        }
    }

    /**
     * Uses apply, so the value is visible to readers at once while the disk write happens in the
     * background.
     */
    public static void saveToPrefs(Context ctx, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores or updates a provided user on the device
     * @param profile the user's profile model
     * @return the profile object stored on the device
     */
    public static EmployeeProfile updateSingleUser(final EmployeeProfile profile) {
        ArrayList<EmployeeProfile> allProfiles = getStoredUsers();
        if (allProfiles == null || allProfiles.size() == 0) allProfiles = new ArrayList<>();

        if (profile.getProfileImageUrl() != null && !profile.getProfileImageUrl().equals("")) {
            ImageLoader loader = LoginVolleySingleton.getInstance().getImageLoader();
            // The request's result is ignored by both empty callbacks; it only makes the loader
            // fetch the image at 420 by 420 with centre crop, so it can serve it later.
            loader.get(profile.getProfileImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {}
                @Override
                public void onErrorResponse(VolleyError error) {}
            }, 420, 420, ImageView.ScaleType.CENTER_CROP);
        }

        // -1 means the profile is new and goes to the else branch; otherwise it replaces the old
        // entry at the same position so list order is kept.
        int savedProfileIndex = UtilsHelper.indexOfUserProfileInUserProfileList(allProfiles, profile.getId());

        if (savedProfileIndex != -1) {
            EmployeeProfile oldProfile = allProfiles.get(savedProfileIndex);

            // Keep the stored institution if the new profile has none
            if (oldProfile.getPreviouslySelectedInstitution() != null && profile.getPreviouslySelectedInstitution() == null) {
                profile.setPreviouslySelectedInstitutionId(oldProfile.getPreviouslySelectedInstitution().getInstitutionId());
            }

            // A stored non-zero colour always wins over the incoming one, so a user's avatar
            // colour stays fixed once assigned.
            if (oldProfile.getDefaultProfileImageColour() != 0) {
                profile.setDefaultProfileImageColour(oldProfile.getDefaultProfileImageColour());
            }

            allProfiles.remove(savedProfileIndex);
            allProfiles.add(savedProfileIndex, profile);
        } else {
            // Generate a random default colour, once and for all
            if (profile.getDefaultProfileImageColour() == 0) {
                RandomColor randomColor = new RandomColor();
                profile.setDefaultProfileImageColour(randomColor.randomColor());
            }
            allProfiles.add(profile);
        }

        // The whole list, including the updated or appended profile, replaces the previous JSON
        // array in one write.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginApplicationContext.getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KeyVariables.SAVED_USERS, new Gson().toJson(allProfiles));
        editor.apply();

        return profile;
    }

}
