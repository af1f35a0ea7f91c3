package com.fenredor.ktimer.ui;

/**
 * @deprecated Don't use.
 */
@Deprecated
public enum ThemeStyle {STANDARD, CURRENT_THEME, TABLECLOTH}
