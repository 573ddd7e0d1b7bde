package com.tencent.cloud.tuikit.engine.extension;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine;

import java.util.ArrayList;
import java.util.List;

/**
 * Room song queue API. There is a waiting list and a played list, fetched page by page with a
 * cursor, and changes are pushed to observers.
 */
public abstract class TUISongListManager {

    /**
     * Retrieve a list of played songs in the room.
     *
     * @param cursor   Pagination cursor for fetching the next page.
     * @param count    The number of songs to retrieve per page.
     * @param callback Callback for the result of the retrieval operation.
     */
    public abstract void getPlayedList(String cursor, int count, SongListCallback callback);

    /**
     * Retrieve a list of waiting songs in the room.
     *
     * @param cursor   Pagination cursor for fetching the next page.
     * @param count    The number of songs to retrieve per page.
     * @param callback Callback for the result of the retrieval operation.
     */
    public abstract void getWaitingList(String cursor, int count, SongListCallback callback);

    /**
     * Add a song to the waiting list of the room.
     *
     * @param songInfoList Information about the song to be added to the waiting list.
     * @param callback     Callback for the result of the operation.
     */
    public abstract void addSong(List<SongInfo> songInfoList, TUIRoomDefine.ActionCallback callback);

    /**
     * Remove a song from the waiting list of the room.
     *
     * @param songIdList List of song IDs.
     * @param callback   Callback for the result of the operation.
     */
    public abstract void removeSong(List<String> songIdList, TUIRoomDefine.ActionCallback callback);

    /**
     * Start playing the next song.
     *
     * @param callback Callback for the result of the operation.
     */
    public abstract void playNextSong(TUIRoomDefine.ActionCallback callback);

    /**
     * Reorder the next song to be played.
     *
     * @param songId   The song ID of the next song to be reordered to the front of the waiting list.
     * @param callback Callback for the result of the operation.
     */
    public abstract void setNextSong(String songId, TUIRoomDefine.ActionCallback callback);

    public abstract void addObserver(Observer observer);

    public abstract void removeObserver(Observer observer);

    /**
     * Abstract class with empty defaults, so subclasses override only the notifications they need.
     */
    public static abstract class Observer {
        /**
         * Notification callback for changes in the waiting list.
         *
         * @param changeReason Reason for the waiting list change.
         * @param songList List of songs.
         */
        public void onWaitingListChanged(SongListChangeReason changeReason, List<SongInfo> songList) {}

        /**
         * Notification callback for changes in the played list.
         *
         * @param songList List of songs.
         */
        public void onPlayedListChanged(List<SongInfo> songList) {}
    }

    public interface SongListCallback {
        void onSuccess(SongListResult result);

        void onError(TUICommonDefine.Error error, String message);
    }

    public enum SongListChangeReason {
        UNKNOWN(0),
        ADD(1),
        REMOVE(2),
        ORDER_CHANGED(3);

        private final int mValue;

        SongListChangeReason(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Values not listed, e.g. 7, map to UNKNOWN instead of throwing. New reasons from the
         * other side stay readable.
         */
        public static SongListChangeReason fromInt(int value) {
            for (SongListChangeReason reason : values()) {
                if (reason.mValue == value) {
                    return reason;
                }
            }
            return UNKNOWN;
        }
    }

    public static class SongListResult {
        /**
         * Cursor for the next page, passed back as the cursor argument of getPlayedList or
         * getWaitingList. Starts empty.
         */
        public String cursor = "";
        public int totalCount = 0;
        public List<SongInfo> songList = new ArrayList<>();
    }

    public static class SongInfo {
        /**
         * All fields start non-null, with empty strings, 0 and an empty UserInfo, so readers need
         * no null checks on a default instance.
         */
        public String songId = "";
        public String songName = "";
        public String artistName = "";
        public String coverUrl = "";
        /**
         * The unit is not given by this code. 0 is only the default.
         */
        public int duration = 0;
        public TUIRoomDefine.UserInfo requester = new TUIRoomDefine.UserInfo();
    }
}
