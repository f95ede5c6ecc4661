package com.elvalio.itelmobiledialer.customview;

/**
 * Companion of SwipeRevealLayout for list adapters. The adapters create one but bind no rows
 * through it; each row's SwipeRevealLayout keeps its own open or closed state.
 */
public class ViewBinderHelper {
}
