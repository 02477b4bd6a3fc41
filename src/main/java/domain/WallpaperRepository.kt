/*
 * Stores the wallpaper catalogue in one SQLite table: insertWallpaper adds a row per name,
 * updateFavorite and updateDownload change one row by id, and getWallpapers reads rows back in id
 * order, with the favorite column returned as Wallpaper.type.
 */
package domain

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import model.Wallpaper
import model.WallpaperItem

class WallpaperRepository(context: Context) : SQLiteOpenHelper(context, "wallpaper.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file is first created; the UNIQUE name is what lets a
        // repeated insert be dropped.
        db.execSQL(
            "CREATE TABLE wallpaper (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, " +
                "url TEXT NOT NULL, thumbnail_url TEXT, date_added INTEGER, asset_name TEXT, " +
                "favorite INTEGER NOT NULL DEFAULT 0, download_path TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** A name that is already stored keeps its row, with its favourite flag and download path. */
    fun insertWallpaper(item: WallpaperItem) {
        val values = ContentValues().apply {
            put("name", item.wallpaperName)
            put("url", item.wallpaperUrl)
            put("thumbnail_url", item.thumbnailUrl)
            put("date_added", item.dateAdded)
            put("asset_name", item.assetImageName)
        }
        // CONFLICT_IGNORE drops an insert with a known name instead of failing, so inserting the
        // catalogue again leaves ids as they were.
        writableDatabase.insertWithOnConflict("wallpaper", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun updateFavorite(id: Long, isFavorite: Int) {
        update(id, ContentValues().apply { put("favorite", isFavorite) })
    }

    fun updateDownload(id: Long, path: String) {
        update(id, ContentValues().apply { put("download_path", path) })
    }

    private fun update(id: Long, values: ContentValues) {
        // The id is bound as a string argument; an id with no row updates nothing.
        writableDatabase.update("wallpaper", values, "id = ?", arrayOf(id.toString()))
    }

    fun getWallpapers(): List<Wallpaper> =
        readableDatabase.query("wallpaper", arrayOf("id", "favorite", "url", "name"), null, null, null, null, "id")
            .use { cursor ->
                generateSequence {
                    // Indexes follow the projection order: 0 id, 1 favorite, 2 url, 3 name;
                    // returning null after the last row ends the sequence.
                    if (cursor.moveToNext())
                        Wallpaper(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3))
                    else null
                }.toList()
            }
}
