/*
 * Adapts a plain Kotlin function to a Play services task success listener.
 */
package it.selvitro.driver.ui

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListener(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
