/*
 * Implements the song-list manager by sending each request to the room engine's pipeline bridge as
 * a named API call with JSON-array parameters, then adapting the bridge's code/message/result
 * reply to the caller's callback. Every public method, the constructor's setup included, goes
 * through runOnMainThread, so work runs on the main looper in submission order and no later call
 * touches the fields before setup has run. Observer registration is passed to the JNI wrapper,
 * which owns the observer list. List queries parse the reply into a SongListResult, while changes
 * report only success or error.
 */
package com.tencent.cloud.tuikit.engine.extension.internal;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.cloud.tuikit.engine.extension.TUISongListManager;
import com.tencent.cloud.tuikit.engine.impl.pipelinebridge.TUIPipelineBridgeDefine;
import com.tencent.cloud.tuikit.engine.impl.room.TUIRoomEngineJni;
import com.tencent.cloud.tuikit.engine.impl.utils.ParamsParse;
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TUISongListManagerImpl extends TUISongListManager {
    /**
     * Bound to the main looper; its queue orders all work in this class, and runOnMainThread
     * checks it for pending tasks.
     */
    private final Handler            mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only inside the constructor's main-thread task, so it stays null until that task
     * has run.
     */
    private       TUIRoomEngineJni   mRoomEngineJni;
    private       TUISongListManagerJni mTUISongListManagerJni;

    /**
     * The native handle is handed to TUISongListManagerJni, which registers itself with native
     * code only when the value is non-zero.
     */
    public TUISongListManagerImpl(TUIRoomEngineJni roomEngineJni, long nativeSongListManagerJni) {
        runOnMainThread(() -> {
            mTUISongListManagerJni = new TUISongListManagerJni(nativeSongListManagerJni);
            mRoomEngineJni = roomEngineJni;
        });
    }

    @Override
    public void addObserver(Observer observer) {
        runOnMainThread(() -> mTUISongListManagerJni.addObserver(observer));
    }

    @Override
    public void removeObserver(Observer observer) {
        runOnMainThread(() -> mTUISongListManagerJni.removeObserver(observer));
    }

    @Override
    public void getWaitingList(String cursor, int count, SongListCallback callback) {
        runOnMainThread(() -> {
            List<Object> params = new ArrayList<>();
            // Parameters serialize as [cursor, count], and a null cursor is sent as an empty
            // string, so cursor null with count 20 goes out as ["",20].
            params.add(cursor != null ? cursor : "");
            params.add(count);
            callAPI("getWaitingList", params,
                    (code, message, result) -> handleSongListResponse(callback, code, message, result));
        });
    }

    @Override
    public void getPlayedList(String cursor, int count, SongListCallback callback) {
        runOnMainThread(() -> {
            List<Object> params = new ArrayList<>();
            params.add(cursor != null ? cursor : "");
            params.add(count);
            callAPI("getPlayedList", params,
                    (code, message, result) -> handleSongListResponse(callback, code, message, result));
        });
    }

    @Override
    public void addSong(List<SongInfo> songInfoList, TUIRoomDefine.ActionCallback callback) {
        runOnMainThread(() -> {
            // A null list is replaced by an empty one, so the call still goes out, with an empty
            // song array. That array is the single parameter, giving a nested string such as
            // [[{...}]].
            JSONArray songInfoListJson = SongListParamsParse.songListToJsonArray(
                    songInfoList != null ? songInfoList : new ArrayList<>());
            List<Object> params = new ArrayList<>();
            params.add(songInfoListJson);
            callAPI("addSong", params,
                    (code, message, result) -> handleCallback(callback, code, message));
        });
    }

    @Override
    public void removeSong(List<String> songIdList, TUIRoomDefine.ActionCallback callback) {
        runOnMainThread(() -> {
            // Same shape as addSong: a null id list becomes an empty array, and null ids inside it
            // become empty strings.
            JSONArray songIdListJson = SongListParamsParse.stringListToJsonArray(
                    songIdList != null ? songIdList : new ArrayList<>());
            List<Object> params = new ArrayList<>();
            params.add(songIdListJson);
            callAPI("removeSong", params,
                    (code, message, result) -> handleCallback(callback, code, message));
        });
    }

    @Override
    public void setNextSong(String songId, TUIRoomDefine.ActionCallback callback) {
        runOnMainThread(() -> {
            List<Object> params = new ArrayList<>();
            params.add(songId != null ? songId : "");
            callAPI("setNextSong", params,
                    (code, message, result) -> handleCallback(callback, code, message));
        });
    }

    @Override
    public void playNextSong(TUIRoomDefine.ActionCallback callback) {
        runOnMainThread(() -> {
            List<Object> params = new ArrayList<>();
            // The call takes no arguments, so the bridge receives the string "[]".
            callAPI("playNextSong", params,
                    (code, message, result) -> handleCallback(callback, code, message));
        });
    }

    /**
     * Runs inline when already on the main looper and no task posted here is still waiting (posted
     * tasks carry what 0), so callers on the main thread get synchronous dispatch; otherwise the
     * task is queued behind them, such as a setup posted from another thread, and runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (mMainHandler.getLooper() == Looper.myLooper() && !mMainHandler.hasMessages(0)) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Wraps params in a JSONArray and passes its string form, with nested JSONArray elements kept
     * as arrays. It reads mRoomEngineJni, so it relies on running after the constructor's queued
     * setup.
     */
    private void callAPI(String apiName, List<Object> params,
            TUIPipelineBridgeDefine.APICallRespondCallback callback) {
        JSONArray paramsJsonArray = new JSONArray(params);
        mRoomEngineJni.getPipelineBridge().callAPI(apiName, paramsJsonArray.toString(), callback);
    }

    /**
     * A non-success code is passed straight through with its message. On success, the result
     * string is parsed as a JSON array whose element 0 is the song-list object, and any exception
     * while parsing is reported as Error.FAILED with the exception message. A null callback drops
     * the reply.
     */
    private void handleSongListResponse(SongListCallback callback,
            TUICommonDefine.Error code, String message, String result) {
        if (callback == null) {
            return;
        }

        if (code != TUICommonDefine.Error.SUCCESS) {
            callback.onError(code, message);
            return;
        }

        try {
            JSONArray jsonArray = ParamsParse.StringToJSONArray(result);
            JSONObject songListJson = ParamsParse.getParamFromJSONArray(jsonArray, 0, JSONObject.class);
            callback.onSuccess(SongListParamsParse.jsonToSongListResult(songListJson));
        } catch (Exception e) {
            callback.onError(TUICommonDefine.Error.FAILED, "parse response failed: " + e.getMessage());
        }
    }

    /**
     * The result payload is ignored; only code and message reach the callback.
     */
    private void handleCallback(TUIRoomDefine.ActionCallback callback,
            TUICommonDefine.Error code, String message) {
        if (callback == null) {
            return;
        }

        if (code == TUICommonDefine.Error.SUCCESS) {
            callback.onSuccess();
        } else {
            callback.onError(code, message);
        }
    }
}
