// Replacement for com.andrognito.patternlockview.utils.PatternLockUtils (PatternLockView library,
// not served here): a pattern as the string of its dots' ids, e.g. "0125" (id = row * 3 + column).
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder s = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) s.append(dot.getId());
        return s.toString();
    }
}
