// Stand-in for the engine's native pipeline bridge (not served here): a small in-memory song queue
// of the room that answers the song-list APIs; other APIs fail.
package com.tencent.cloud.tuikit.engine.impl.pipelinebridge

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TUIPipelineBridge {
    private val waitingList = mutableListOf<JSONObject>()
    private val playedList = mutableListOf<JSONObject>()

    /**
     * Params come as a JSON array with upper-camel song keys; the answer is a JSON array whose first
     * element is the result object, with lower-camel keys.
     */
    @Synchronized
    fun callAPI(apiName: String, paramsJson: String, callback: TUIPipelineBridgeDefine.APICallRespondCallback?) {
        val result = JSONArray()
        val error: String? = try {
            val params = JSONArray(paramsJson)
            when (apiName) {
                "getWaitingList" -> { result.put(page(waitingList, params.optString(0), params.optInt(1))); null }
                "getPlayedList" -> { result.put(page(playedList, params.optString(0), params.optInt(1))); null }
                "addSong" -> {
                    val songs = params.getJSONArray(0)
                    for (i in 0 until songs.length()) {
                        val song = toSong(songs.getJSONObject(i))
                        if (indexOf(song.optString("songId")) < 0) waitingList.add(song)
                    }
                    null
                }
                "removeSong" -> {
                    val ids = params.getJSONArray(0)
                    for (i in 0 until ids.length()) indexOf(ids.getString(i)).takeIf { it >= 0 }?.let { waitingList.removeAt(it) }
                    null
                }
                "setNextSong" -> {
                    val index = indexOf(params.getString(0))
                    if (index < 0) "song not in waiting list" else { waitingList.add(0, waitingList.removeAt(index)); null }
                }
                "playNextSong" -> if (waitingList.isEmpty()) "waiting list is empty" else { playedList.add(waitingList.removeAt(0)); null }
                else -> "unsupported api: $apiName"
            }
        } catch (e: JSONException) {
            "invalid params: ${e.message}"
        }
        if (error == null) {
            callback?.onRespond(TUICommonDefine.Error.SUCCESS, "", result.toString())
        } else {
            callback?.onRespond(TUICommonDefine.Error.FAILED, error, "[]")
        }
    }

    private fun indexOf(songId: String) = waitingList.indexOfFirst { it.optString("songId") == songId }

    // The cursor is the offset of the page; an empty cursor starts at 0 and an empty next cursor ends.
    private fun page(list: List<JSONObject>, cursor: String, count: Int): JSONObject {
        val from = cursor.toIntOrNull()?.coerceIn(0, list.size) ?: 0
        val to = if (count > 0) minOf(list.size, from + count) else list.size
        return JSONObject()
            .put("cursor", if (to < list.size) to.toString() else "")
            .put("totalCount", list.size)
            .put("songList", JSONArray(list.subList(from, to)))
    }

    private fun toSong(json: JSONObject): JSONObject {
        val requester = json.optJSONObject("Requester") ?: JSONObject()
        return JSONObject()
            .put("songId", json.optString("SongId"))
            .put("songName", json.optString("SongName"))
            .put("artistName", json.optString("ArtistName"))
            .put("duration", json.optInt("Duration"))
            .put("coverUrl", json.optString("CoverUrl"))
            .put("requester", JSONObject()
                .put("userId", requester.optString("UserId"))
                .put("userName", requester.optString("UserName"))
                .put("avatarUrl", requester.optString("AvatarUrl")))
    }
}
