/*
 * Extends FileProvider with no added behaviour, as a separate provider class.
 */
package com.galbetra.FrasesDeLluvia;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
