/*
 * Keeps the Java-side observer list for a native song-list manager and passes native change events
 * on to each registered observer. The constructor registers this instance with native code only
 * when given a non-zero handle. After that, the change methods loop over the list, and the
 * waiting-list event first converts its integer reason to a SongListChangeReason. Static helpers
 * build UserInfo, SongInfo and lists, replacing null strings with empty strings.
 */
package com.tencent.cloud.tuikit.engine.extension.internal;

import com.tencent.cloud.tuikit.engine.extension.TUISongListManager;
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine;
import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@JNINamespace("tuikit::extension")
public class TUISongListManagerJni {
    /**
     * Copy-on-write, so dispatch loops iterate a snapshot, and observers can add or remove
     * themselves during a callback without a ConcurrentModificationException.
     */
    private final List<TUISongListManager.Observer> mObserverList = new CopyOnWriteArrayList<>();
    private       long           mNativeTUISongListManagerJni;

    public TUISongListManagerJni(long nativeTUISongListManagerJni) {
        mNativeTUISongListManagerJni = nativeTUISongListManagerJni;
        if (mNativeTUISongListManagerJni != 0) {
            nativeSetObserver(mNativeTUISongListManagerJni, this);
        }
    }

    // Observer management
    public void addObserver(TUISongListManager.Observer observer) {
        if (observer == null) {
            return;
        }
        // The contains check keeps each observer in the list at most once, so it is notified once
        // per event and a single remove takes it out.
        if (!mObserverList.contains(observer)) {
            mObserverList.add(observer);
        }
    }

    public void removeObserver(TUISongListManager.Observer observer) {
        if (observer == null) {
            return;
        }
        mObserverList.remove(observer);
    }

    public void onWaitingListChanged(int reason, List<TUISongListManager.SongInfo> songList) {
        // The reason is converted once, before the loop, and every observer receives the same
        // value and the same songList instance.
        TUISongListManager.SongListChangeReason changeReason = TUISongListManager.SongListChangeReason.fromInt(reason);
        for (TUISongListManager.Observer observer : mObserverList) {
            observer.onWaitingListChanged(changeReason, songList);
        }
    }

    public void onPlayedListChanged(List<TUISongListManager.SongInfo> songList) {
        for (TUISongListManager.Observer observer : mObserverList) {
            observer.onPlayedListChanged(songList);
        }
    }

    private static native void nativeSetObserver(long ptr, Object obj);

    // Helper methods for creating Java objects
    public static TUIRoomDefine.UserInfo createUserInfo(String userId, String userName, String avatarUrl) {
        TUIRoomDefine.UserInfo userInfo = new TUIRoomDefine.UserInfo();
        userInfo.userId = userId != null ? userId : "";
        userInfo.userName = userName != null ? userName : "";
        userInfo.avatarUrl = avatarUrl != null ? avatarUrl : "";
        return userInfo;
    }

    public static TUISongListManager.SongInfo createSongInfo(String songId, String songName, 
            String artistName, int duration, String coverUrl, TUIRoomDefine.UserInfo requester) {
        TUISongListManager.SongInfo songInfo = new TUISongListManager.SongInfo();
        songInfo.songId = songId != null ? songId : "";
        songInfo.songName = songName != null ? songName : "";
        songInfo.artistName = artistName != null ? artistName : "";
        songInfo.duration = duration;
        songInfo.coverUrl = coverUrl != null ? coverUrl : "";
        // A null requester is replaced by a new UserInfo, so the built song always carries a
        // requester object.
        songInfo.requester = requester != null ? requester : new TUIRoomDefine.UserInfo();
        return songInfo;
    }

    public static List<TUISongListManager.SongInfo> createArrayList() {
        return new ArrayList<>();
    }

    public static void addToList(List<TUISongListManager.SongInfo> list, TUISongListManager.SongInfo songInfo) {
        // A null list or a null song is ignored, so null is never inserted.
        if (list != null && songInfo != null) {
            list.add(songInfo);        
        }    
    }
}
