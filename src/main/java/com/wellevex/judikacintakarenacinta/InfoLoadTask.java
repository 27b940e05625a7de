/*
 * Lets a screen hold whichever lookup is running under one type and stop it with a single call.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * A running track info lookup (AudioLoader, AssetMetadataTask or HtmlMetadataTask) as the screens
 * keep it: they only cancel it. AsyncTask.cancel(boolean) implements the method.
 */
interface InfoLoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
