/*
 * Converts song-list data between the SDK's SongInfo, SongListResult and UserInfo objects and
 * org.json values. The readers take camelCase keys such as songId and requester. The writers emit
 * capitalized keys such as SongId and Requester. Song conversion hands its requester field to the
 * user converters, and list conversion calls the per-song converter once for each element. Every
 * method returns a new, non-null object, which is empty when the input is null, and parse failures
 * are logged instead of rethrown.
 */
package com.tencent.cloud.tuikit.engine.extension.internal;

import com.tencent.cloud.tuikit.engine.extension.TUISongListManager;
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine;
import com.tencent.liteav.base.util.LiteavLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongListParamsParse {
    private static final String TAG = "SongListParamsParse";

    public static TUISongListManager.SongInfo jsonToSongInfo(JSONObject songInfoJson) {
        TUISongListManager.SongInfo songInfo = new TUISongListManager.SongInfo();
        if (songInfoJson == null) {
            return songInfo;
        }

        try {
            // Fields are filled in order, and if a step throws, the fields assigned before it stay
            // set, so the partly filled object is still returned.
            songInfo.songId = songInfoJson.optString("songId", "");
            songInfo.songName = songInfoJson.optString("songName", "");
            songInfo.artistName = songInfoJson.optString("artistName", "");
            songInfo.duration = songInfoJson.optInt("duration", 0);
            songInfo.coverUrl = songInfoJson.optString("coverUrl", "");

            // A missing or non-object requester makes optJSONObject return null, and
            // jsonToUserInfo then returns a fresh UserInfo, so a present songInfoJson always
            // yields a non-null requester.
            JSONObject requesterJson = songInfoJson.optJSONObject("requester");
            songInfo.requester = jsonToUserInfo(requesterJson);
        } catch (Exception e) {
            LiteavLog.e(TAG, "parse jsonToSongInfo failed, error: " + e);
        }

        return songInfo;
    }

    /**
     * Null strings are written as empty strings, so all six keys (SongId, SongName, ArtistName,
     * Duration, CoverUrl, Requester) are present whenever songInfo is non-null.
     */
    public static JSONObject songInfoToJson(TUISongListManager.SongInfo songInfo) {
        JSONObject songInfoJson = new JSONObject();
        if (songInfo == null) {
            return songInfoJson;
        }

        try {
            songInfoJson.put("SongId", songInfo.songId != null ? songInfo.songId : "");
            songInfoJson.put("SongName", songInfo.songName != null ? songInfo.songName : "");
            songInfoJson.put("ArtistName", songInfo.artistName != null ? songInfo.artistName : "");
            songInfoJson.put("Duration", songInfo.duration);
            songInfoJson.put("CoverUrl", songInfo.coverUrl != null ? songInfo.coverUrl : "");
            // A null requester becomes the empty object {} rather than an absent key, because
            // userInfoToJson returns an empty object for null.
            songInfoJson.put("Requester", userInfoToJson(songInfo.requester));
        } catch (JSONException e) {
            LiteavLog.e(TAG, "parse songInfoToJson failed, error: " + e);
        }

        return songInfoJson;
    }

    public static TUISongListManager.SongListResult jsonToSongListResult(JSONObject songListResultJson) {
        TUISongListManager.SongListResult result = new TUISongListManager.SongListResult();
        if (songListResultJson == null) {
            return result;
        }

        try {
            // Missing cursor and totalCount default to an empty string and 0.
            result.cursor = songListResultJson.optString("cursor", "");
            result.totalCount = songListResultJson.optInt("totalCount", 0);

            JSONArray songListJson = songListResultJson.optJSONArray("songList");
            // songList is replaced by a new list whenever the input is non-null, so an absent or
            // empty songList array gives an empty list.
            result.songList = new ArrayList<>();
            if (songListJson != null) {
                for (int i = 0; i < songListJson.length(); i++) {
                    // getJSONObject throws when an element is not an object, and the catch then
                    // ends the loop. For [songA, "x", songC], songList keeps only songA, while
                    // cursor and totalCount are already set.
                    JSONObject songInfoJson = songListJson.getJSONObject(i);
                    TUISongListManager.SongInfo songInfo = jsonToSongInfo(songInfoJson);
                    result.songList.add(songInfo);
                }
            }
        } catch (Exception e) {
            LiteavLog.e(TAG, "parse jsonToSongListResult failed, error: " + e);
        }

        return result;
    }

    /**
     * Each element maps to one array entry in list order, and a null element becomes {} through
     * songInfoToJson. So [a, null] gives a two-element array and positions line up with the input.
     */
    public static JSONArray songListToJsonArray(List<TUISongListManager.SongInfo> songList) {
        JSONArray array = new JSONArray();
        if (songList == null) {
            return array;
        }

        try {
            for (TUISongListManager.SongInfo song : songList) {
                array.put(songInfoToJson(song));
            }
        } catch (Exception e) {
            LiteavLog.e(TAG, "parse songListToJsonArray failed, error: " + e);
        }

        return array;
    }

    /**
     * Null entries become empty strings instead of being skipped, so positions stay aligned:
     * ["s1", null] becomes ["s1",""]. No try block is needed because put(Object) declares no
     * checked exception.
     */
    public static JSONArray stringListToJsonArray(List<String> stringList) {
        JSONArray array = new JSONArray();
        if (stringList == null) {
            return array;
        }

        for (String str : stringList) {
            array.put(str != null ? str : "");
        }

        return array;
    }

    /**
     * Reads the camelCase keys userId, userName and avatarUrl, each defaulting to an empty string
     * when absent.
     */
    public static TUIRoomDefine.UserInfo jsonToUserInfo(JSONObject jsonObject) {
        TUIRoomDefine.UserInfo userInfo = new TUIRoomDefine.UserInfo();
        if (jsonObject == null) {
            return userInfo;
        }

        try {
            userInfo.userId = jsonObject.optString("userId", "");
            userInfo.userName = jsonObject.optString("userName", "");
            userInfo.avatarUrl = jsonObject.optString("avatarUrl", "");
        } catch (Exception e) {
            LiteavLog.e(TAG, "parse jsonToUserInfo failed, error: " + e);
        }

        return userInfo;
    }

    /**
     * Writes the capitalized keys UserId, UserName and AvatarUrl, replacing null fields with empty
     * strings; songInfoToJson embeds the result as the Requester value.
     */
    public static JSONObject userInfoToJson(TUIRoomDefine.UserInfo userInfo) {
        JSONObject jsonObject = new JSONObject();
        if (userInfo == null) {
            return jsonObject;
        }

        try {
            jsonObject.put("UserId", userInfo.userId != null ? userInfo.userId : "");
            jsonObject.put("UserName", userInfo.userName != null ? userInfo.userName : "");
            jsonObject.put("AvatarUrl", userInfo.avatarUrl != null ? userInfo.avatarUrl : "");
        } catch (JSONException e) {
            LiteavLog.e(TAG, "parse userInfoToJson failed, error: " + e);
        }

        return jsonObject;
    }
}
