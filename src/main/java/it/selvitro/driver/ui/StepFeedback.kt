package it.selvitro.driver.ui

/**
 * One-shot feedback after an action: either an error or a success message.
 */
sealed interface StepFeedback {
    /**
     * Both variants carry only text, so the type alone tells error from success.
     */
    val text: String

    @JvmInline
    value class Error(override val text: String) : StepFeedback

    @JvmInline
    value class Ok(override val text: String) : StepFeedback
}
