package com.valbero.app.data

/** Where a DownloadJob stands, from parsing the stream to the saved file. */
enum class DownloadPhase { Analyzing, Downloading, Merging, Saving, Done, Error, Cancelled }
