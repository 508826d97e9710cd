package com.ixvazo.pandasuitesdk.core.projects.download.callback;

/**
 * interface callback download
 */

@SuppressWarnings("UnusedDeclaration")
interface PSCDownloadCallback {
}
