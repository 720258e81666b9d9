package rus.ama.taxiclient.dialogs

import android.app.ProgressDialog
import android.content.Context

/**
 * Диалог ожидания с сообщением.
 */
@Suppress("DEPRECATION")
class dialogprogress_(ctx: Context) : ProgressDialog(ctx)
