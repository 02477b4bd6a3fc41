package android.app.wallpaper

// Robolectric 4.18.1 shadows WallpaperManager with a class of API 36 that SDK 35 lacks.
class WallpaperDescription
