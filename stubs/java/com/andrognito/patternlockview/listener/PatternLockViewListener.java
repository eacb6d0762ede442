// Replacement for com.andrognito.patternlockview.listener.PatternLockViewListener (PatternLockView
// library, not served here): told when a drawing starts, grows, completes and is cleared.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
