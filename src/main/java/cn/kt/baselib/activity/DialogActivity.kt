package cn.kt.baselib.activity

/**
 * A screen shown as a dialog: its manifest entry gives it a dialog theme, and callers size its
 * window themselves.
 */
abstract class DialogActivity : BaseActivity()
