package it.selvitro.driver.ui

import com.google.android.gms.tasks.OnSuccessListener

/** Adatta la lambda [onSuccess] a un [OnSuccessListener]. */
private class SuccessListenerAdapter(
    private val onSuccess: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    /**
     * The result, null included, is passed unchanged to the lambda.
     */
    override fun onSuccess(result: Any?) = onSuccess.invoke(result)
}
