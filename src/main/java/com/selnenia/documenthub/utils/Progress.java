/*
 * Lets a task report float progress and check for cancellation.
 */
package com.selnenia.documenthub.utils;

public interface Progress {
    public void setProgress(float aCurrent);

    public boolean isCancelled();
}
