/*
 * The two kinds of media track, video and audio.
 */
package elnetia

enum class TrackType {
    VIDEO,
    AUDIO
}
