package com.allator.ui.utils;

import androidx.core.content.FileProvider;

/**
 * The app's own file provider (see the manifest); getUriForFile is FileProvider's.
 */
public class ContentUriProvider extends FileProvider {
}
