/*
 * Reads photos and videos from the device's shared media store and turns each row into an
 * AlbumMediaModel. loadMedia runs on the Default dispatcher and switches to IO only for each
 * ContentResolver query. It hands each cursor to parseCursor, merges the image and video lists,
 * and sorts them with MediaDateComparator. parseCursor drops rows that lack a positive width and
 * height or a readable id. It tags HEIC/HEIF images as live photos and offsets video ids so they
 * stay apart from image ids. Any failure becomes an empty list instead of an exception.
 */
package elnetia

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 相册媒体加载器。
 *
 * 从 Android 系统的 MediaStore 加载照片和视频，返回统一的数据模型。
 *
 * 支持功能：
 * - 加载照片（返回 [io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType.PHOTO]）
 * - 加载视频（返回 [io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType.VIDEO]）
 * - 加载 Live Photo（HEIC/HEIF 格式，返回 [io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType.LIVE_PHOTO]）
 * - Android 8.0+ 使用 bundle 查询方式，更低版本使用 SQL 排序语句
 * - 自动跳过宽高为 0 的无效媒体
 * - 使用 [MediaDateComparator] 按日期排序
 *
 * 线程：加载和解析在 [kotlinx.coroutines.Dispatchers.Default] 上执行，查询在 [kotlinx.coroutines.Dispatchers.IO] 上执行
 *
 * @param context Android 上下文，用于获取 ContentResolver
 */
class MediaLoader(private val context: Context) {

    /**
     * 图片的 MediaStore URI。
     */
    private val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * 视频的 MediaStore URI。
     */
    private val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * 图片查询投影（需要的列）。
     */
    private val imageProjection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT
    )

    /**
     * 视频查询投影（需要的列）。
     */
    private val videoProjection = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.WIDTH,
        MediaStore.Video.Media.HEIGHT,
        MediaStore.Video.Media.DURATION,
    )

    /**
     * 加载媒体文件。
     *
     * 根据 [includeVideos] 和 [includeImages] 标志加载相应的媒体类型。
     *
     * 加载流程：
     * 1. 创建结果容器
     * 2. 如果需要加载图片，查询图片并附加到结果中
     * 3. 如果需要加载视频，查询视频并附加到结果中
     * 4. 按日期排序
     *
     * @param includeVideos 是否加载视频
     * @param includeImages 是否加载照片
     * @return 按日期排序的媒体列表，如果加载失败则返回空列表
     */
    suspend fun loadMedia(includeVideos: Boolean, includeImages: Boolean): List<AlbumMediaModel> =
        withContext(Dispatchers.Default) {
        // Image rows go in first and video rows after them, but this order only lasts until the
        // final sort reorders the merged list.
        val data = ArrayList<AlbumMediaModel>()

        // Any exception thrown while querying, parsing or sorting reaches the catch below. That
        // catch yields null, so the caller gets an empty list rather than an error.
        try {
            // 加载图片
            if (includeImages) {
                // 查询所有图片数据
                val imageCursor = withContext(Dispatchers.IO) {
                    val resolver = context.contentResolver
                    // On API 26 and above the sort is passed as Bundle query arguments. Older
                    // releases only take a raw SQL sort-order string, so the else branch builds
                    // one. Both branches ask for the newest modification date first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0+ 使用 bundle 查询方式
                        val queryArgs = android.os.Bundle()
                        queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION,
                            android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                        if (-1 > 0) {
                            queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, -1)
                            queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_OFFSET, 0)
                        }
                        // DATE_MODIFIED is also in the projection, so the database ordering and
                        // the date stored in each model come from the same column.
                        val sortCols = arrayOf(MediaStore.Images.Media.DATE_MODIFIED)
                        queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, sortCols)
                        try {
                            resolver.query(
                                imageUri,
                                imageProjection,
                                queryArgs,
                                null
                            )
                        } catch (se: Throwable) {
                            // A failing query is logged and turned into a null cursor instead of
                            // propagating, so the null check after this block decides what happens
                            // next.
                            Log.e("AlbumMediaLoader", "SecurityException querying $imageUri: ${se.message}")
                            null
                        }
                    } else {
                        // Android 8.0 以下使用传统 SQL 查询方式
                        val sortOrder = if (-1 > 0)
                            "${MediaStore.Images.Media.DATE_MODIFIED} DESC limit $-1 offset 0"
                        else
                            "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
                        try {
                            resolver.query(
                                imageUri,
                                imageProjection,
                                null,
                                null,
                                sortOrder
                            )
                        } catch (se: Throwable) {
                            Log.e("AlbumMediaLoader", "SecurityException querying $imageUri: ${se.message}")
                            null
                        }
                    }
                }

                // A null image cursor ends the whole load with null, which becomes an empty list.
                // Videos are then not loaded either, even when includeVideos is true.
                if (imageCursor == null) return@withContext null
                data.addAll(parseCursor(imageCursor, true))
                // The cursor is closed only after parseCursor has walked all of its rows, because
                // the parser reads directly from it with moveToNext.
                imageCursor.close()
            }

            // 加载视频
            if (includeVideos) {
                // 查询所有视频数据
                val videoCursor = withContext(Dispatchers.IO) {
                    val resolver = context.contentResolver
                    // This is the same query shape as the image branch, but it targets the video
                    // URI and uses the projection that adds DURATION.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0+ 使用 bundle 查询方式
                        val queryArgs = android.os.Bundle()
                        queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION,
                            android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                        if (-1 > 0) {
                            queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, -1)
                            queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_OFFSET, 0)
                        }
                        val sortCols = arrayOf(MediaStore.Video.Media.DATE_MODIFIED)
                        queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, sortCols)
                        try {
                            resolver.query(
                                videoUri,
                                videoProjection,
                                queryArgs,
                                null
                            )
                        } catch (se: Throwable) {
                            Log.e("AlbumMediaLoader", "SecurityException querying $videoUri: ${se.message}")
                            null
                        }
                    } else {
                        // Android 8.0 以下使用传统 SQL 查询方式
                        val sortOrder = if (-1 > 0)
                            "${MediaStore.Video.Media.DATE_MODIFIED} DESC limit $-1 offset 0"
                        else
                            "${MediaStore.Video.Media.DATE_MODIFIED} DESC"
                        try {
                            resolver.query(
                                videoUri,
                                videoProjection,
                                null,
                                null,
                                sortOrder
                            )
                        } catch (se: Throwable) {
                            Log.e("AlbumMediaLoader", "SecurityException querying $videoUri: ${se.message}")
                            null
                        }
                    }
                }
                // As with images, a null video cursor throws away any images already collected,
                // and the method returns an empty list.
                if (videoCursor == null) return@withContext null
                data.addAll(parseCursor(videoCursor, false))
                videoCursor.close()
            }

            // sortedWith returns a new list, and that list is the block's result. The final order
            // is set by MediaDateComparator, not by the database sort, because image and video
            // rows are merged here.
            data.sortedWith(MediaDateComparator())
        } catch (e: Throwable) {
            // 发生异常时返回 null
            Log.e("AlbumMediaLoader", "load media failed: ${e.message}")
            // This null, like the early returns above, is mapped to emptyList() by the elvis
            // operator after withContext.
            null
        }
        } ?: emptyList()

    /**
     * 解析媒体 Cursor，提取媒体数据。
     *
     * 从 Cursor 中提取媒体的各项信息，包括 ID、位置、文件名、大小、尺寸等。
     * 自动跳过宽高为 0 或 ID 无效的媒体。对于 HEIC/HEIF 格式，标记为 Live Photo。
     *
     * 列索引说明（如果列不存在，返回 -1）：
     * - _ID：文件 ID
     * - DATE_MODIFIED：修改时间（Unix 时间戳）
     * - DISPLAY_NAME：文件名
     * - BUCKET_DISPLAY_NAME：相册名
     * - SIZE：文件大小（字节）
     * - MIME_TYPE：MIME 类型
     * - WIDTH、HEIGHT：宽高
     * - DURATION：视频时长（毫秒）
     *
     * @param cursor MediaStore 查询的 Cursor
     * @param isImage 是否为图片（true 为图片，false 为视频）
     * @return 解析出的媒体列表
     */
    private fun parseCursor(cursor: Cursor, isImage: Boolean): List<AlbumMediaModel> {
        // 获取媒体列的索引。
        // 如果列不存在，索引为 -1。
        val idIndex =
            cursor.getColumnIndex(MediaStore.Images.Media._ID)
        // The Images column constants are used for both cursors because they are the shared
        // media-column names, so they also match the video projection. A column missing from the
        // cursor gives -1, and each read below then falls back to a default.
        val dateIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
        val nameIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
        val albumIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val sizeIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
        val mimeTypeIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
        val widthIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
        val heightIndex =
            cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
        // DURATION is looked up only for video cursors. For images it stays -1 and is never read.
        var durationIndex = -1
        if (!isImage) {
            durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
        }

        // 根据是否为图片选择基础 URI。
        val baseUri = if (isImage) imageUri else videoUri

        val data = ArrayList<AlbumMediaModel>()

        // 遍历 Cursor 中的每一行。
        while (cursor.moveToNext()) {
            // 跳过宽高无效的媒体。
            val width =
                if (widthIndex != -1) cursor.getInt(widthIndex) else -1
            val height =
                if (heightIndex != -1) cursor.getInt(heightIndex) else -1
            // Rows whose width or height is zero, negative or unreadable are skipped. A missing
            // width or height column yields -1, so in that case every row of the cursor is
            // dropped.
            if (width <= 0 || height <= 0) {
                continue
            }

            // 获取媒体 ID，可能是图片 ID 或视频 ID。
            // 如果无法读取 ID（为 -1），跳过该媒体。
            val id = if (idIndex != -1) cursor.getInt(idIndex) else -1
            // An id of -1, whether from a missing column or a stored value, skips the row because
            // both the content URI and the model id are built from it.
            if (id == -1) {
                continue
            }
            // The id string is appended to the collection URI. For example, id 42 on the image URI
            // gives the per-item URI ending in /42, which the model carries.
            val idString = id.toString()

            // 获取媒体的 URI。
            val contentUri = Uri.withAppendedPath(baseUri, idString)

            // 获取媒体的 MIME 类型。
            val mimeType = if (mimeTypeIndex != -1) {
                // A null MIME type becomes an empty string, so such an image is always classed as
                // a plain photo.
                cursor.getString(mimeTypeIndex) ?: "" // 获取媒体的 MIME 类型，可能是图片或视频。
            } else {
                ""
            }

            // 获取媒体的显示名称。
            val name =
                if (nameIndex != -1) cursor.getString(nameIndex) ?: "" else ""

            // 获取媒体的相册名称。
            val album = if (albumIndex != -1) {
                // A missing column, a null bucket name or an empty bucket name is each replaced by
                // "0".
                cursor.getString(albumIndex)
            } else {
                ""
            }.takeIf { !it.isNullOrEmpty() } ?: "0"

            // 获取媒体的修改日期。
            val date =
                if (dateIndex != -1) cursor.getLong(dateIndex) else 0L

            // 获取媒体的大小。
            val size =
                if (sizeIndex != -1) cursor.getLong(sizeIndex) else 0L

            // 获取媒体类型和时长。
            // 如果是图片，则时长为 0；如果是视频，则获取时长。
            val type: ElneTiaMediaType
            val duration: Int
            if (isImage) {
                // MIME 类型包含 heic 或 heif 的图片视为 Live Photo。
                if (mimeType.contains("heic", true) ||
                    mimeType.contains("heif", true)
                ) {
                    // The match is a case-insensitive substring test. So "image/heic",
                    // "image/HEIF" and "image/heic-sequence" all become LIVE_PHOTO.
                    type = ElneTiaMediaType.LIVE_PHOTO
                } else {
                    type = ElneTiaMediaType.PHOTO
                }
                // Images always carry duration 0. Videos carry the DURATION value, or -1 when that
                // column is absent.
                duration = 0
            } else {
                type = ElneTiaMediaType.VIDEO
                duration =
                    if (durationIndex != -1) cursor.getInt(durationIndex) else -1
            }
            // 视频 ID 加上偏移量，避免与图片 ID 冲突。
            val mediaId =
                if (isImage) idString else (10000000000L + id).toString()

            // Video ids are offset by 10000000000. For example, video id 42 becomes "10000000042"
            // while image id 42 stays "42". Because id is an Int, no offset video id can equal an
            // image id.
            val item = AlbumMediaModel(
                id = mediaId,
                uri = contentUri,
                mediaName = name,
                albumName = album,
                dateModified = date,
                size = size,
                type = type,
                duration = duration
            )
            data.add(item)
        }

        // The rows come back in cursor order, and loadMedia sorts them only after both lists are
        // merged.
        return data
    }
}
