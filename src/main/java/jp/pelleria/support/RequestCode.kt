/*
 * A source-only IntDef that limits annotated Int values to InputFile, whose value is 101.
 */
package jp.pelleria.support

import androidx.annotation.IntDef

@IntDef(
    RequestCode.InputFile
)
@Retention(AnnotationRetention.SOURCE)
annotation class RequestCode {
    companion object {
        const val InputFile = 101
    }
}
